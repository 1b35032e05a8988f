/*
 * Tests RCPP2AIR in three ways. It runs the executeRCPP2AIR command on two selected sources and
 * checks the ini, the macros and the AIR it leaves. It calls execute on a single translation unit,
 * which reports whether AIR was made. It also checks the predefined_macros.txt written at install
 * from the active configuration's language settings providers. The last test swaps in mocked
 * providers, and the helpers build providers that answer per language id, along with lists of
 * macro entries from name, value pairs.
 */
package ch.hsr.ifs.repara.air.tools.rcpp2air;

import static ch.hsr.ifs.repara.air.tools.TestHost.COMMAND;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.core.language.settings.providers.ILanguageSettingsProvider;
import org.eclipse.cdt.core.language.settings.providers.ILanguageSettingsProvidersKeeper;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.cdt.core.settings.model.CMacroEntry;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;

import ch.hsr.ifs.repara.air.tools.AirConsoleManager;
import ch.hsr.ifs.repara.air.tools.TestHost;
import host.EclipseHost;
import host.Workspace;

class RCPP2AIRTest {

   @Test
   void generatesAirForTheSelectedFiles() throws Exception {
      EclipseHost host = TestHost.host();
      Path project = TestHost.cppProject("rcpp2air");
      host.open(project, "src/a.cpp", "src/b.cpp");
      assertTrue(host.run(COMMAND + "executeRCPP2AIR"));
      host.finish();
      String ini = TestHost.read(project.resolve(".checkair/tools/RCPP2AIR.ini"));
      // The ini must begin with an empty C include section and a C++ section with two absolute
      // paths; (?s) lets .* cross line breaks.
      assertTrue(ini.matches("(?s)\\[IncludePath_c\\]\n\\[IncludePath_cpp\\]\npath1=/.*\npath2=/.*"), ini);
      // The default frontend settings are GCC version 60000 with warnings off.
      assertTrue(ini.contains("[Frontend]\ncommon_params=--gnu_version 60000 -w\n"), ini);
      // By default templates are parsed and no error threshold is appended, so the line ends in a
      // space.
      assertTrue(ini.endsWith("cpp_params=--g++ --c++11 -tnone --parse_templates "), ini);
      String macros = TestHost.read(project.resolve(".checkair/tools/predefined_macros.txt"));
      // The macros come from the host compiler, so either architecture's define is accepted, while
      // __cplusplus must not be written.
      assertTrue(macros.contains("gnu no __x86_64__ 1\n") || macros.contains("gnu no __aarch64__ 1\n"), macros);
      assertFalse(macros.contains(" __cplusplus "), macros);
      assertTrue(TestHost.read(project.resolve(".checkair/air/src/a.cpp.air")).contains("function twice line 1"));
      assertTrue(TestHost.read(project.resolve(".checkair/air/src/b.cpp.air")).contains("function main line 3"));
      String console = host.console(AirConsoleManager.AIR_CONSOLE);
      // The console echoes each tool call together with its configuration folder and output file.
      assertTrue(console.contains("RCPP2AIR -feconfigdir:" + project.resolve(".checkair/tools")), console);
      assertTrue(console.contains("-out:" + project.resolve(".checkair/air/src/b.cpp.air")), console);
   }

   @Test
   void perFileCallFailsWhenTheToolMakesNoAir() throws Exception {
      TestHost.host();
      Path project = TestHost.cppProject("rcpp2air-per-file");
      // Workspace gives the C model element directly, with no selection needed.
      ITranslationUnit unit = (ITranslationUnit) new Workspace(project).element("src/a.cpp");
      new RCPP2AIR().install(unit.getCProject().getProject(), null);
      assertTrue(new RCPP2AIR().execute(unit, null));
      // Both the source and its earlier .air are deleted, so the second run cannot produce AIR and
      // must return false instead of finding the old file.
      Files.delete(project.resolve("src/a.cpp"));
      Files.delete(project.resolve(".checkair/air/src/a.cpp.air"));
      assertFalse(new RCPP2AIR().execute(unit, null));
   }

   @Test
   void writesEachMacroOnceWithoutExclusionsGnuFirst() throws Exception {
      TestHost.host();
      Path project = TestHost.cppProject("rcpp2air-macros");
      IProject iProject = ((ITranslationUnit) new Workspace(project).element("src/a.cpp")).getCProject().getProject();
      // extraInterfaces lets one mock serve both as the configuration and as the keeper of its
      // providers.
      ICConfigurationDescription configuration = mock(ICConfigurationDescription.class,
            withSettings().extraInterfaces(ILanguageSettingsProvidersKeeper.class));
      ILanguageSettingsProvider first = provider(configuration, macros("A", "1", "__GNUC__", "12"), macros("A", "2", "B", "3"));
      ILanguageSettingsProvider second = provider(configuration, macros("B", "4", "C", "5"), null);
      when(((ILanguageSettingsProvidersKeeper) configuration).getLanguageSettingProviders()).thenReturn(Arrays.asList(first, second));
      ICProjectDescription description = mock(ICProjectDescription.class);
      when(description.getActiveConfiguration()).thenReturn(configuration);
      // CoreModel.getDefault() answers a mock in this setup, which is why its project description
      // can be stubbed.
      when(CoreModel.getDefault().getProjectDescription(iProject)).thenReturn(description);
      new RCPP2AIR().install(iProject, null);
      // Trace: the first provider gives A=1 and __GNUC__ for gcc and then A=2 and B=3 for g++; the
      // second gives B=4 and C=5 for gcc and null for g++. A is kept once with its first value 1,
      // __GNUC__ is left out, B=3 wins over the later B=4, and C=5 follows.
      assertEquals("gnu no A 1\ngpp no B 3\ngnu no C 5\n", TestHost.read(project.resolve(".checkair/tools/predefined_macros.txt")));
   }

   private static ILanguageSettingsProvider provider(ICConfigurationDescription configuration,
         List<ICLanguageSettingEntry> gcc, List<ICLanguageSettingEntry> gpp) {
      ILanguageSettingsProvider provider = mock(ILanguageSettingsProvider.class);
      // any() matches the resource argument and the language id picks the list; an id that is not
      // stubbed gets Mockito's default answer.
      when(provider.getSettingEntries(eq(configuration), any(), eq("org.eclipse.cdt.core.gcc"))).thenReturn(gcc);
      when(provider.getSettingEntries(eq(configuration), any(), eq("org.eclipse.cdt.core.g++"))).thenReturn(gpp);
      return provider;
   }

   private static List<ICLanguageSettingEntry> macros(String... namesAndValues) {
      // Names and values are read in pairs, so a trailing name without a value is dropped by the
      // integer division.
      ICLanguageSettingEntry[] entries = new ICLanguageSettingEntry[namesAndValues.length / 2];
      for (int i = 0; i < entries.length; i++) {
         entries[i] = new CMacroEntry(namesAndValues[2 * i], namesAndValues[2 * i + 1], 0);
      }
      return Arrays.asList(entries);
   }
}
