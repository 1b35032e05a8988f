/*
 * Builds a workbench preference page that edits the AIR and AKI tool settings stored in the
 * plugin's preference store. Field editors created in createFieldEditors are registered with
 * addField, so the base page loads, stores and validates them. The error threshold number editor
 * starts enabled from the saved setting and is then kept in step with its checkbox through
 * propertyChange. The AKI kernel annotation is a plain combo rather than a field editor, and its
 * listener writes each selection straight into the same store.
 */
package ch.hsr.ifs.repara.air.tools.ui.preferences;

import ch.hsr.ifs.repara.air.tools.Activator;
import ch.hsr.ifs.repara.air.tools.ReparaToolsConfig;
import ch.hsr.ifs.repara.air.tools.aki.AKIToolArguments;

import org.apache.commons.lang3.SystemUtils;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class ReparaToolsPreferencesPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
    /**
     * Kept as fields so propertyChange can match the checkbox event and toggle the number editor
     * inside its own parent.
     */
    private BooleanFieldEditor useErrorThresholdFieldEditor;
    private IntegerFieldEditor thresholdNumberEditor;
    private Composite          thresholdNumberEditorParent;

    public ReparaToolsPreferencesPage() {
        super();
    }

    public ReparaToolsPreferencesPage(int style) {
        super(style);
    }

    public ReparaToolsPreferencesPage(String title, int style) {
        super(title, style);
    }

    public ReparaToolsPreferencesPage(String title, ImageDescriptor image, int style) {
        super(title, image, style);
    }

    @Override
    public void init(IWorkbench workbench) {
        // Binds every field editor on this page to the plugin's preference store; this must happen
        // before the editors load their values.
        setPreferenceStore(Activator.getDefault().getPreferenceStore());
    }

    @Override
    protected void createFieldEditors() {
        Composite useIdEditorParent = getFieldEditorParent();
        BooleanFieldEditor useIdEditor = new BooleanFieldEditor(ReparaToolsConfig.USE_AIR_FOR_KERNEL_ID_ID, Messages.AIR_Tools_USE_AIR_FOR_KERNEL_NAME,
                                                                useIdEditorParent);
        addField(useIdEditor);
        useIdEditorParent.setToolTipText(Messages.AIR_Tools_USE_AIR_ONLY_ON_LINUX_TOOLTIP);
        useIdEditor.getDescriptionControl(useIdEditorParent).setToolTipText(Messages.AIR_Tools_USE_AIR_ONLY_ON_LINUX_TOOLTIP);
        // The kernel option can only be changed on Linux; elsewhere the checkbox stays disabled
        // and shows whatever value is stored.
        useIdEditor.setEnabled(SystemUtils.IS_OS_LINUX, useIdEditorParent);

        addField(new StringFieldEditor(ReparaToolsConfig.AIR_TOOLS_DIRECTORY_ID, Messages.AIR_Tools_INSTALLATION_DIRECTORY_NAME, getFieldEditorParent()));

        addField(new BooleanFieldEditor(ReparaToolsConfig.PARSE_TEMPLATES_IN_AIR_ID, Messages.AIR_Tools_PARSE_TEMPLATES_IN_AIR_NAME,
                                        getFieldEditorParent()));

        useErrorThresholdFieldEditor = new BooleanFieldEditor(ReparaToolsConfig.ERROR_THRESHOLD_FOR_AIR_ID,
                                                              Messages.AIR_Tools_ERROR_THRESHOLD_FOR_AIR_NAME, getFieldEditorParent());
        addField(useErrorThresholdFieldEditor);

        // The parent is stored because setEnabled needs the same composite the editor was created
        // in, both here and in propertyChange.
        thresholdNumberEditorParent = getFieldEditorParent();
        thresholdNumberEditor = new IntegerFieldEditor(ReparaToolsConfig.ERROR_THRESHOLD_NUMBER_FOR_AIR_ID,
                                                       Messages.AIR_Tools_ERROR_THRESHOLD_NUMBER_FOR_AIR_NAME, thresholdNumberEditorParent);
        addField(thresholdNumberEditor);
        // The initial state comes from the saved configuration, not from the checkbox, since no
        // user change has happened yet.
        thresholdNumberEditor.setEnabled(ReparaToolsConfig.useErrorThresholdForAir(), thresholdNumberEditorParent);

        Composite gccVersionEditorParent = getFieldEditorParent();
        IntegerFieldEditor gccVersionEditor = new IntegerFieldEditor(ReparaToolsConfig.GCC_VERSION_ID, Messages.AIR_Tools_GCC_VERSION_NAME,
                                                                     gccVersionEditorParent);
        addField(gccVersionEditor);
        // The tooltip is set on the parent, the text box and the label so it appears wherever the
        // pointer rests on this row.
        gccVersionEditorParent.setToolTipText(Messages.AIR_Tools_GCC_VERSION_PATTERN);
        gccVersionEditor.getTextControl(gccVersionEditorParent).setToolTipText(Messages.AIR_Tools_GCC_VERSION_PATTERN);
        gccVersionEditor.getLabelControl(gccVersionEditorParent).setToolTipText(Messages.AIR_Tools_GCC_VERSION_PATTERN);

        // * Configuration for "AKI-Tool"
        
        // Adding a separator
        Composite separatorParent = getFieldEditorParent();
        // A fill layout lets the horizontal separator label stretch across the parent's width.
        separatorParent.setLayout(new FillLayout());
        new Label(separatorParent, SWT.SEPARATOR | SWT.HORIZONTAL);
        
        addField(new IntegerFieldEditor(ReparaToolsConfig.AKI_TOOL_THRESHOLD_ID, "AKI Kernel Threshold", getFieldEditorParent()));
        addField(new StringFieldEditor(ReparaToolsConfig.AKI_TOOL_SPEXSIM_PATH_ID, "SpexSim Path", getFieldEditorParent()));

        Composite parent = getFieldEditorParent();
        parent.setLayout(new FillLayout());
        Composite comboComposite = new Composite(parent, 1);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        comboComposite.setLayout(gridLayout);
        
        // A read-only StyledText with the normal widget background acts as the label for the
        // combo.
        StyledText kernelSelectionLabel = new StyledText(comboComposite, SWT.LEFT);
        Display display = PlatformUI.getWorkbench().getDisplay();
        Color backgroundColor = display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
        kernelSelectionLabel.setBackground(backgroundColor);
        kernelSelectionLabel.setText("AKI Kernel Selection");
        kernelSelectionLabel.setEditable(false);
        kernelSelectionLabel.setEnabled(true);
        
        // Read-only, so only the enum names listed below can be chosen.
        final Combo combo = new Combo(comboComposite, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.RIGHT);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        combo.setLayoutData(gridData);

        final AKIToolArguments.Annotation[] values = AKIToolArguments.Annotation.values();
        String selectedValue = ReparaToolsConfig.getKernelAnnotation();

        // Items are added in enum order, so index i in the combo matches values[i]; if no name
        // equals the stored annotation, nothing is preselected.
        for (int i = 0; i < values.length; i++) {
            String value = values[i].toString();
            combo.add(value);
            if (value.equals(selectedValue)) {
                combo.select(i);
            }
        }

        combo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The choice is saved to the preference store as soon as it is made, not when the
                // page's OK button runs performOk, and restoring defaults does not reset this
                // combo.
                Activator.getDefault().getPreferenceStore().setValue(ReparaToolsConfig.AKI_TOOL_KERNEL_ANNOTATION_ID, combo.getText());
            }
        });

        comboComposite.setVisible(true);
        comboComposite.pack();

    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Only events from the threshold checkbox matter; getBooleanValue gives its current
        // on-screen state, which may not have been saved yet.
        if (useErrorThresholdFieldEditor == event.getSource()) {
            thresholdNumberEditor.setEnabled(useErrorThresholdFieldEditor.getBooleanValue(), thresholdNumberEditorParent);
        }
        // Passing the event on keeps the base page's validity and message handling for all
        // editors.
        super.propertyChange(event);
    }
}
