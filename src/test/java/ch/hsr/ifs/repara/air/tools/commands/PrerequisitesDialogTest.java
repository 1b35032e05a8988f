package ch.hsr.ifs.repara.air.tools.commands;

import static ch.hsr.ifs.repara.air.tools.TestHost.COMMAND;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import ch.hsr.ifs.repara.air.tools.Activator;
import ch.hsr.ifs.repara.air.tools.ReparaToolsConfig;
import ch.hsr.ifs.repara.air.tools.TestHost;
import ch.hsr.ifs.repara.air.tools.aki.AKITool;
import host.EclipseHost;

/**
 * Runs the AKI command with spexsim chosen as the kernel strategy but with no spexsim executable,
 * then reads the rows of the Prerequisites dialog. It then creates the executable and presses
 * Retry, expecting the dialog to close and the analysis to run with the spexsim annotation.
 * Preferences set here are reset in finally so that later tests see the defaults.
 */
class PrerequisitesDialogTest {

   @Test
   void listsTheUnmetPrerequisiteAndRetriesOnceItIsMet() throws Exception {
      EclipseHost host = TestHost.host();
      Path project = TestHost.akiProject("dialog");
      Path spexsim = project.resolve("spexsim");
      IPreferenceStore store = Activator.getDefault().getPreferenceStore();
      store.setValue(ReparaToolsConfig.AKI_TOOL_KERNEL_ANNOTATION_ID, "spexsim");
      store.setValue(ReparaToolsConfig.AKI_TOOL_SPEXSIM_PATH_ID, spexsim.toString());
      try {
         host.open(project, "Debug/app");
         // run returns before the dialog is answered, and the dialog is then found among the
         // display's shells by its title.
         assertTrue(host.run(COMMAND + "runAKITool"));
         Shell dialog = Arrays.stream(Display.getDefault().getShells()).filter(s -> s.getText().equals("Prerequisites"))
               .findFirst().orElseThrow();
         Composite rows = (Composite) dialog.getChildren()[0];
         // The rows form one flat sequence of cells: name then status for each prerequisite, with
         // the Retry button last.
         List<String> cells = Arrays.stream(rows.getChildren()).map(PrerequisitesDialogTest::text).collect(Collectors.toList());
         assertEquals(Arrays.asList("GCC", "OK", "Python 2.7", "OK", "Compiler Flags", "OK", "AKI Tool", "OK",
               "Platform: Linux", "OK", "Spexsim", "Manual Fix Required", "execfile.aki must be present", "OK", "Retry"), cells);
         // The status cell of the failing prerequisite carries the prerequisite's description as
         // its tooltip.
         StyledText manual = TestHost.find(rows, StyledText.class, t -> t.getText().equals("Manual Fix Required"));
         assertEquals("Spexsim must bi installed IFF it is chosen as kernel selection strategy", manual.getToolTipText());

         // A script that exits with 0 is enough to satisfy the Spexsim prerequisite.
         Files.writeString(spexsim, "#!/bin/sh\nexit 0\n");
         spexsim.toFile().setExecutable(true);
         // notifyListeners with MouseDown reaches only listeners for that event, so Retry must
         // react to a mouse press, not to a selection event.
         TestHost.find(rows, Button.class, b -> b.getText().equals("Retry")).notifyListeners(SWT.MouseDown, new Event());
         host.finish();
         // finish dispatches events until no shell or job is left, and by then the dialog must be
         // disposed.
         assertTrue(dialog.isDisposed());
         String output = host.console(AKITool.AKI_CONSOLE);
         assertTrue(output.contains("Kernel (spexsim): _Z5inneri"), output);
      } finally {
         store.setToDefault(ReparaToolsConfig.AKI_TOOL_KERNEL_ANNOTATION_ID);
         store.setToDefault(ReparaToolsConfig.AKI_TOOL_SPEXSIM_PATH_ID);
      }
   }

   /**
    * Every cell is either a StyledText or a Button, and anything else fails the cast; trim drops
    * padding around the text.
    */
   private static String text(Control cell) {
      return (cell instanceof StyledText ? ((StyledText) cell).getText() : ((Button) cell).getText()).trim();
   }
}
