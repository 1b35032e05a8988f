/*
 * Base handler for commands that act on the project selected in the workbench, and is enabled only
 * while such a project exists. verifyAndExecute walks a tool's prerequisites, applies each unmet
 * one's fixes once, and re-checks it. If every prerequisite then holds, the tool runs. Otherwise a
 * dialog lists each prerequisite as OK, with a Fix button, or as needing manual work. Its Retry
 * button closes the dialog and starts verifyAndExecute again, so a fresh dialog appears while
 * anything still fails.
 */
package ch.hsr.ifs.repara.air.tools.commands;

import ch.hsr.ifs.repara.air.tools.CommandLineTool;
import ch.hsr.ifs.repara.air.tools.ProjectFinder;
import ch.hsr.ifs.repara.air.tools.prereqs.Fix;
import ch.hsr.ifs.repara.air.tools.prereqs.Prerequisite;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public abstract class ProjectBasedCommand extends AbstractHandler {

	/**
	 * Runs the tool on the selected project with no prerequisite check.
	 */
	protected void runWithSelectedProject(CommandLineTool tool) {
		ProjectFinder.getSelectedProject().ifPresent(p -> tool.execute(p, null));
	}

	protected void verifyAndExecute(CommandLineTool tool) {
		ProjectFinder.getSelectedProject().ifPresent(project -> {
			boolean allSatisfied = true;
			for (Prerequisite prereq : tool.getPrerequisites(project)) {
				if (!prereq.isSatisfied())
					prereq.getFixes().forEach(Fix::apply);
				// The prerequisite is re-evaluated after its fixes. &= does not short-circuit, so
				// later prerequisites are still checked and fixed after an earlier one fails.
				allSatisfied &= prereq.isSatisfied();
			}
			if (allSatisfied)
				tool.execute(project, null);
			else
				openShell(tool, project);
		});
	}

	private void openShell(CommandLineTool tool, IProject project) {
		Display display = PlatformUI.getWorkbench().getDisplay();
		// No modal style is set and open() returns at once, so the command finishes while the
		// dialog stays up.
		Shell s = new Shell(display, SWT.TITLE | SWT.CLOSE);
		RowLayout rowLayout = new RowLayout(SWT.VERTICAL);
		rowLayout.marginWidth = 10;
		rowLayout.marginHeight = 10;
		s.setLayout(rowLayout);
		s.setText("Prerequisites");
		
		Composite composite = new Composite(s, s.getStyle());
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);

		// The prerequisites are fetched and evaluated again, so each row shows the state left
		// after the automatic fixes.
		for (Prerequisite prerequisite : tool.getPrerequisites(project)) {
			// Trailing spaces widen the name column of the two-column grid.
			createLabel(composite, prerequisite.getName() + "            ", "");
			if (prerequisite.isSatisfied())
				createLabel(composite, "OK", prerequisite.getHelp());
			else {
				List<Fix> fixes = prerequisite.getFixes();
				if (!fixes.isEmpty()) {
					Button fixButton = new Button(composite, SWT.PUSH);
					fixButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
					fixButton.setText("Fix");
					fixButton.setToolTipText(prerequisite.getHelp());
					fixButton.pack();
					// Clicking applies the fixes and disables the button. The row's status is not
					// re-checked until Retry.
					fixButton.addMouseListener(new MouseAdapter() {
						@Override
						public void mouseDown(MouseEvent e) {
							fixes.forEach(Fix::apply);
							fixButton.setEnabled(false);
							fixButton.setText("Done");
							fixButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
							fixButton.pack();
							super.mouseDown(e);
						}
					});
				} else
					createLabel(composite, "Manual Fix Required", prerequisite.getHelp());
			}
			composite.pack();
		}
		
		Button retryButton = new Button(composite, SWT.CENTER | SWT.PUSH);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.horizontalSpan = 2;
		retryButton.setLayoutData(gridData);
		retryButton.setText("Retry");
		retryButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				s.close();
				// asyncExec defers re-verification until the mouse event has finished and the
				// shell has closed.
				Display.getCurrent().asyncExec(() -> { verifyAndExecute(tool); });

			}
		});
		
		s.pack();
		s.open();
	}

	/**
	 * A read-only StyledText on the widget background colour serves as a label, and its tooltip
	 * carries the prerequisite's help.
	 */
	private void createLabel(Composite composite, String text, String toolTip) {
		StyledText label = new StyledText(composite, SWT.CENTER);
		Display display = PlatformUI.getWorkbench().getDisplay();
		Color backgroundColor = display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
		label.setBackground(backgroundColor);
		label.setText(text);
		label.setEditable(false);
		label.setEnabled(true);
		label.setToolTipText(toolTip);
	}

	@Override
	public boolean isEnabled() {
		return ProjectFinder.getSelectedProject().isPresent();
	}
}
