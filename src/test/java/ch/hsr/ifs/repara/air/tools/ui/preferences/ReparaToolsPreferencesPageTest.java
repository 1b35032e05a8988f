package ch.hsr.ifs.repara.air.tools.ui.preferences;

import static ch.hsr.ifs.repara.air.tools.TestHost.COMMAND;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ch.hsr.ifs.repara.air.tools.Activator;
import ch.hsr.ifs.repara.air.tools.ReparaToolsConfig;
import ch.hsr.ifs.repara.air.tools.TestHost;
import host.EclipseHost;

/**
 * Opens the plug-in's preference page without blocking and changes its fields through the SWT
 * widgets. One test checks that applied values reach the RCPP2AIR ini of the next run, the other
 * that the threshold field follows its checkbox. After each test the dialog is closed and every
 * preference is reset, since all tests share one store.
 */
class ReparaToolsPreferencesPageTest {

   private PreferenceDialog dialog;

   @AfterEach
   void restoreDefaults() {
      // getShell is null once the dialog has closed, as after Apply and Close.
      if (dialog.getShell() != null) {
         dialog.close();
      }
      // The cast holds because the host serves a PreferenceStore; preferenceNames lists the keys
      // that hold a value of their own.
      for (String key : ((PreferenceStore) Activator.getDefault().getPreferenceStore()).preferenceNames()) {
         Activator.getDefault().getPreferenceStore().setToDefault(key);
      }
   }

   @Test
   void appliedValuesReachTheNextRcpp2AirRun() throws Exception {
      EclipseHost host = TestHost.host();
      Path project = TestHost.cppProject("preferences");
      open(host);
      // Sets GCC version 120200, turns template parsing off, turns the threshold on with 7 and
      // picks the second kernel strategy from the first Combo in the dialog.
      text(Messages.AIR_Tools_GCC_VERSION_NAME).setText("120200");
      click(button(Messages.AIR_Tools_PARSE_TEMPLATES_IN_AIR_NAME));
      click(button(Messages.AIR_Tools_ERROR_THRESHOLD_FOR_AIR_NAME));
      text(Messages.AIR_Tools_ERROR_THRESHOLD_NUMBER_FOR_AIR_NAME).setText("7");
      Combo kernels = TestHost.find(dialog.getShell(), Combo.class, c -> true);
      kernels.select(1);
      kernels.notifyListeners(SWT.Selection, new Event());
      click(button("Apply and Close"));
      // Index 1 of the combo is the outermost strategy.
      assertEquals("outermost", ReparaToolsConfig.getKernelAnnotation());

      host.open(project, "src/a.cpp");
      host.run(COMMAND + "executeRCPP2AIR");
      host.finish();
      String ini = TestHost.read(project.resolve(".checkair/tools/RCPP2AIR.ini"));
      assertTrue(ini.contains("common_params=--gnu_version 120200 -w\n"), ini);
      // The --parse_templates flag is gone and -e 7 is appended, so the line ends with the
      // threshold.
      assertTrue(ini.endsWith("cpp_params=--g++ --c++11 -tnone -e 7"), ini);
   }

   @Test
   void thresholdNumberIsEditableOnlyWhileItsBoxIsTicked() throws Exception {
      open(TestHost.host());
      Text threshold = text(Messages.AIR_Tools_ERROR_THRESHOLD_NUMBER_FOR_AIR_NAME);
      // The threshold defaults to 5000 and stays disabled while its box is unticked.
      assertEquals("5000", threshold.getText());
      assertFalse(threshold.isEnabled());
      click(button(Messages.AIR_Tools_ERROR_THRESHOLD_FOR_AIR_NAME));
      assertTrue(threshold.isEnabled());
      click(button(Messages.AIR_Tools_ERROR_THRESHOLD_FOR_AIR_NAME));
      assertFalse(threshold.isEnabled());
   }

   private void open(EclipseHost host) throws Exception {
      dialog = host.preferences();
      dialog.setBlockOnOpen(false);
      dialog.open();
   }

   private Button button(String label) {
      return TestHost.find(dialog.getShell(), Button.class, b -> b.getText().equals(label));
   }

   private Text text(String label) {
      Label name = TestHost.find(dialog.getShell(), Label.class, l -> l.getText().equals(label));
      // The Text is searched below the label's parent, so each field must share a composite with
      // its label.
      return TestHost.find(name.getParent(), Text.class, t -> true);
   }

   private static void click(Button button) {
      // A checkbox flips, while any other button gets true: a ticked checkbox gives !true ||
      // false, which is false. notifyListeners then fires the Selection event, which setSelection
      // alone does not fire.
      button.setSelection(!button.getSelection() || (button.getStyle() & SWT.CHECK) == 0);
      button.notifyListeners(SWT.Selection, new Event());
   }
}
