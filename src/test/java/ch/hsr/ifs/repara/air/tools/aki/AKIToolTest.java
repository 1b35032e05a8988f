package ch.hsr.ifs.repara.air.tools.aki;

import static ch.hsr.ifs.repara.air.tools.TestHost.COMMAND;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.when;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.jupiter.api.Test;

import ch.hsr.ifs.repara.air.tools.Activator;
import ch.hsr.ifs.repara.air.tools.ReparaToolsConfig;
import ch.hsr.ifs.repara.air.tools.SelectionFinder;
import ch.hsr.ifs.repara.air.tools.TestHost;
import ch.hsr.ifs.repara.air.tools.prereqs.CompilerFlags;
import host.EclipseHost;

/**
 * Tests the AKI tool command and the parts it relies on: running it on a built binary, the
 * CompilerFlags prerequisite and its fix, and AKIToolArguments. The arguments draw on the selected
 * binary's project, on .cproject.properties and on the plug-in preferences. Tests that change
 * preferences reset them in finally, because every test shares the one preference store of the
 * single host.
 */
class AKIToolTest {

   @Test
   void runsAkiOnTheSelectedBinary() throws Exception {
      EclipseHost host = TestHost.host();
      Path project = TestHost.akiProject("aki");
      // An extra source marked as excluded and no execfile.aki, so the first run has no program
      // arguments.
      Files.writeString(project.resolve("src/old.cpp"), "int old() { return 0; }\n");
      Files.writeString(project.resolve(".cproject.properties"), "excluded=src/old.cpp\n");
      Files.delete(project.resolve("execfile.aki"));
      host.open(project, "Debug/app");
      assertTrue(host.run(COMMAND + "runAKITool"));
      host.finish();
      // The first run leaves an empty execfile.aki behind; without arguments the program prints
      // its usage line to stderr, which must show in the AKI console.
      assertEquals("", TestHost.read(project.resolve("execfile.aki")));
      String errors = host.console(AKITool.AKI_CONSOLE);
      assertTrue(errors.contains("usage: app rounds size\n"), errors);
      // That run also turned on the gprof compiler option in .cproject.properties.
      assertTrue(TestHost.read(project.resolve(".cproject.properties")).contains("gnu.cpp.compiler.option.debugging.gprof=true"));

      // With 30 rounds of 2000000 iterations the profile is dominated by inner, so the innermost
      // kernel is its mangled name _Z5inneri.
      Files.writeString(project.resolve("execfile.aki"), "30 2000000\n");
      assertTrue(host.run(COMMAND + "runAKITool"));
      host.finish();
      String output = host.console(AKITool.AKI_CONSOLE);
      assertTrue(output.contains("running " + project.resolve("Debug/app") + " 30 2000000 in " + project), output);
      // The excluded source is reported by its absolute path.
      assertTrue(output.contains("excluded sources " + project.resolve("src/old.cpp") + ", EXCLUDEPATHS /"), output);
      assertTrue(output.contains("Kernel (innermost): _Z5inneri in " + project.resolve("src/main.cpp")), output);
      // gmon.out lands in the project folder, the working directory named in the output above.
      assertTrue(Files.exists(project.resolve("gmon.out")));
   }

   @Test
   void compilerFlagsAreSetByTheirFix() throws Exception {
      EclipseHost host = TestHost.host();
      // This project has no .cproject.properties yet, so none of the debugging options is set.
      Path project = TestHost.project("flags", "src/a.cpp", "int main() { return 0; }\n");
      host.open(project);
      IProject iProject = (IProject) SelectionFinder.getSelection().get(0);
      assertFalse(new CompilerFlags(iProject).isSatisfied());
      new CompilerFlags(iProject).getFixes().forEach(fix -> fix.apply());
      assertTrue(new CompilerFlags(iProject).isSatisfied());
      String saved = TestHost.read(project.resolve(".cproject.properties"));
      // The fix must set all three debugging options: codecov, gprof and prof.
      for (String option : Arrays.asList("codecov", "gprof", "prof")) {
         assertTrue(saved.contains("gnu.cpp.compiler.option.debugging." + option + "=true"), saved);
      }
   }

   @Test
   void argumentsComeFromTheSelectionTheProjectAndThePreferences() throws Exception {
      EclipseHost host = TestHost.host();
      Path project = TestHost.project("arguments", "src/a.cpp", "", "src/gen/b.cpp", "", "src/c.cpp", "",
            ".cproject.properties", "excluded=src/gen/b.cpp src/c.cpp\n", "Debug/app", "");
      // Debug/app is an empty file that only needs to be executable to count as the binary.
      project.resolve("Debug/app").toFile().setExecutable(true);
      IPreferenceStore store = Activator.getDefault().getPreferenceStore();
      store.setValue(ReparaToolsConfig.AKI_TOOL_KERNEL_ANNOTATION_ID, "outermost");
      store.setValue(ReparaToolsConfig.AKI_TOOL_SPEXSIM_PATH_ID, "/opt/spexsim");
      try {
         host.open(project, "Debug/app");
         IProject iProject = ((IBinary) SelectionFinder.getSelection().get(0)).getCProject().getProject();
         // The project lies outside the workspace folder, as an imported one does.
         when(iProject.getParent().getLocation()).thenReturn(IPath.fromOSString("/elsewhere"));
         // The defaults are derived from the project folder: binary folder and makefile in Debug,
         // sources in src, and gmon.out and execfile.aki at the project root, even though the
         // parent's location now points elsewhere.
         AKIToolArguments args = AKIToolArguments.getDefaultArgs(iProject);
         assertEquals(project.resolve("Debug"), args.getBinaryFolder());
         assertEquals(project.resolve("Debug/makefile"), args.getMakefile());
         assertEquals(project.resolve("src"), args.getSourcePath());
         assertEquals(project.resolve("gmon.out"), args.getGmonfile());
         assertEquals(project.resolve("execfile.aki"), args.getExecfile());
         assertEquals("outermost", args.getAnnotation());
         assertEquals(Path.of("/opt/spexsim"), args.getSpexsim());
         assertEquals(Arrays.asList(project.resolve("src/c.cpp"), project.resolve("src/gen/b.cpp")),
               args.getExcludedSources().stream().sorted().toList());
         // The excludes must hold at least the system include folder.
         assertTrue(args.getExcludes().contains(Path.of("/usr/include")), args.getExcludes().toString());
      } finally {
         store.setToDefault(ReparaToolsConfig.AKI_TOOL_KERNEL_ANNOTATION_ID);
         store.setToDefault(ReparaToolsConfig.AKI_TOOL_SPEXSIM_PATH_ID);
      }
   }
}
