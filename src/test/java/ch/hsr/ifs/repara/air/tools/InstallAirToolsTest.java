/*
 * Drives the plug-in's commands through the shared EclipseHost. One test runs the install command
 * on a fresh C++ project and checks the files it leaves under .checkair and .aki-tool. The other
 * checks which of three commands the popup menu offers for a series of selections. Each test
 * builds its own project folder in the shared workspace, so neither sees the other's files.
 */
package ch.hsr.ifs.repara.air.tools;

import static ch.hsr.ifs.repara.air.tools.TestHost.COMMAND;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.EclipseHost;

class InstallAirToolsTest {

   @Test
   void installsTheToolsIntoTheSelectedProject() throws Exception {
      EclipseHost host = TestHost.host();
      Path project = TestHost.cppProject("install");
      host.open(project);
      // run returns false when the command is not offered, so this also checks that installing is
      // offered with only the project selected; finish then waits for the command's jobs before
      // any file is checked.
      assertTrue(host.run(COMMAND + "installAirTools"));
      host.finish();
      for (String tool : Arrays.asList("RCPP2AIR", "AIRConformanceChecker", "AIR2ReparaAttributes")) {
         // The tool name is the assertion message, so a failure names the executable that is
         // missing.
         assertTrue(Files.isExecutable(project.resolve(".checkair/tools/" + tool)), tool);
      }
      assertTrue(TestHost.read(project.resolve(".checkair/tools/RCPP2AIR.ini")).contains("[Frontend]"));
      assertTrue(Files.exists(project.resolve(".checkair/tools/predefined_macros.txt")));
      assertTrue(Files.isDirectory(project.resolve(".checkair/air")));
      assertTrue(Files.isDirectory(project.resolve(".checkair/log")));
      assertTrue(Files.isExecutable(project.resolve(".aki-tool/aki-tool.py")));
   }

   @Test
   void offersCommandsForTheSelectionOnly() throws Exception {
      EclipseHost host = TestHost.host();
      Path project = TestHost.cppProject("offering");
      for (String binary : Arrays.asList("Debug/app", "Debug/other")) {
         // Two executable scripts make Debug/app and Debug/other look like binaries;
         // createDirectories does nothing on the second pass.
         Files.createDirectories(project.resolve("Debug"));
         Files.writeString(project.resolve(binary), "#!/bin/sh\n");
         project.resolve(binary).toFile().setExecutable(true);
      }
      List<String> commands = Arrays.asList("runAKITool", "executeRCPP2AIR", "executeAIR2ReparaAttributes");
      List<Boolean> none = Arrays.asList(false, false, false);
      host.open(project, "src/b.h");
      // Expected offerings: a header alone gives none, two binaries give none, an empty selection
      // gives none, one binary gives only runAKITool, and a source gives the two AIR commands.
      assertEquals(none, offered(host, commands));
      host.open(project, "Debug/app", "Debug/other");
      assertEquals(none, offered(host, commands));
      host.selectElements();
      assertEquals(none, offered(host, commands));
      host.open(project, "Debug/app");
      assertEquals(Arrays.asList(true, false, false), offered(host, commands));
      host.open(project, "src/a.cpp");
      assertEquals(Arrays.asList(false, true, true), offered(host, commands));
   }

   /**
    * Maps each command to whether it is offered, in the list's order; the checked exception is
    * wrapped because the stream lambda cannot throw it.
    */
   private static List<Boolean> offered(EclipseHost host, List<String> commands) throws Exception {
      return commands.stream().map(command -> {
         try {
            return host.offered(COMMAND + command);
         } catch (Exception e) {
            throw new IllegalStateException(e);
         }
      }).collect(Collectors.toList());
   }
}
