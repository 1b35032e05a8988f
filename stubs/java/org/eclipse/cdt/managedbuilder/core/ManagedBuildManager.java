// Stand-in for CDT managed build (org.eclipse.cdt.managedbuilder.core), which no registry serves.
// A project folder has one configuration holding the GNU C++ compiler tool with its debugging
// options; their values live in memory per project and saveBuildInfo keeps them in the project's
// .cproject.properties (option id = true/false).
package org.eclipse.cdt.managedbuilder.core;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.resources.IProject;

public class ManagedBuildManager {

   public static final String SETTINGS_FILE = ".cproject.properties";
   private static final String GNU_CPP_COMPILER = "cdt.managedbuild.tool.gnu.cpp.compiler";
   private static final List<String> GNU_CPP_COMPILER_OPTIONS = Arrays.asList(
         "gnu.cpp.compiler.option.debugging.codecov",
         "gnu.cpp.compiler.option.debugging.gprof",
         "gnu.cpp.compiler.option.debugging.prof");
   private static final Map<File, Properties> values = new HashMap<>();

   public static boolean canGetBuildInfo(IProject project) {
      return settingsFile(project).getParentFile().isDirectory();
   }

   public static IManagedBuildInfo getBuildInfo(IProject project) {
      Properties settings = values.computeIfAbsent(settingsFile(project), ManagedBuildManager::load);
      ITool compiler = id -> !GNU_CPP_COMPILER_OPTIONS.contains(id) ? null : new IOption() {
         @Override
         public boolean getBooleanValue() {
            return Boolean.parseBoolean(settings.getProperty(id));
         }

         @Override
         public void setValue(boolean value) {
            settings.setProperty(id, String.valueOf(value));
         }
      };
      IConfiguration debug = id -> GNU_CPP_COMPILER.equals(id) ? new ITool[] { compiler } : new ITool[0];
      return () -> () -> new IConfiguration[] { debug };
   }

   /**
    * The force argument is ignored: every call rewrites the settings file, whether or not any
    * value changed.
    */
   public static boolean saveBuildInfo(IProject project, boolean force) {
      File file = settingsFile(project);
      try (Writer writer = new FileWriter(file)) {
         values.computeIfAbsent(file, ManagedBuildManager::load).store(writer, "project settings");
         return true;
      } catch (IOException e) {
         return false;
      }
   }

   private static File settingsFile(IProject project) {
      return new File(project.getLocation().toFile(), SETTINGS_FILE);
   }

   private static Properties load(File file) {
      Properties settings = new Properties();
      if (file.isFile()) {
         try (Reader reader = new FileReader(file)) {
            settings.load(reader);
         } catch (IOException e) {
            // an unreadable file holds no values
         }
      }
      return settings;
   }
}
