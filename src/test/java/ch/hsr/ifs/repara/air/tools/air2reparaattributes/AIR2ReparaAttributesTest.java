/*
 * Checks the AIR2ReparaAttributes command end to end and the AIRPresentAndCurrent prerequisite.
 * The first test selects two sources and expects their .air files to be made before the .attr.json
 * files are written. The second installs and runs RCPP2AIR by hand and watches the prerequisite
 * follow the age of the .air file against its source.
 */
package ch.hsr.ifs.repara.air.tools.air2reparaattributes;

import static ch.hsr.ifs.repara.air.tools.TestHost.COMMAND;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;

import ch.hsr.ifs.repara.air.tools.AirConsoleManager;
import ch.hsr.ifs.repara.air.tools.SelectionFinder;
import ch.hsr.ifs.repara.air.tools.TestHost;
import ch.hsr.ifs.repara.air.tools.prereqs.AIRPresentAndCurrent;
import ch.hsr.ifs.repara.air.tools.rcpp2air.RCPP2AIR;
import host.EclipseHost;

class AIR2ReparaAttributesTest {

   @Test
   void generatesAirFirstThenTheAttributes() throws Exception {
      EclipseHost host = TestHost.host();
      Path project = TestHost.cppProject("attributes");
      host.open(project, "src/a.cpp", "src/b.cpp");
      assertTrue(host.run(COMMAND + "executeAIR2ReparaAttributes"));
      host.finish();
      // b.cpp.air must exist although only the attributes command ran, which shows the AIR is
      // generated first.
      assertTrue(TestHost.read(project.resolve(".checkair/air/src/b.cpp.air")).contains("function main line 3"));
      String attributes = TestHost.read(project.resolve(".checkair/air/src/a.cpp.attr.json"));
      assertTrue(attributes.contains("{\"function\": \"twice\", \"line\": 1}"), attributes);
      assertTrue(TestHost.read(project.resolve(".checkair/air/src/b.cpp.attr.json")).contains("\"main\""));
      assertTrue(host.console(AirConsoleManager.AIR_CONSOLE).contains("AIR2ReparaAttributes -out:" + project.resolve(".checkair/air/src/a.cpp.attr.json")));
   }

   @Test
   void airOlderThanItsSourceIsStale() throws Exception {
      EclipseHost host = TestHost.host();
      Path project = TestHost.cppProject("stale");
      host.open(project, "src/a.cpp");
      // The selection is read through SelectionFinder, as the plug-in reads it, to reach the
      // IProject of the selected translation unit.
      IProject iProject = ((ITranslationUnit) SelectionFinder.getSelection().get(0)).getCProject().getProject();
      AIRPresentAndCurrent airPresent = new AIRPresentAndCurrent(iProject);
      assertFalse(airPresent.isSatisfied());
      new RCPP2AIR().install(iProject, null);
      new RCPP2AIR().execute(iProject, null);
      assertTrue(airPresent.isSatisfied());
      // Backdating the .air file by five seconds makes it older than a.cpp, which must count as
      // stale.
      project.resolve(".checkair/air/src/a.cpp.air").toFile().setLastModified(System.currentTimeMillis() - 5000);
      assertFalse(airPresent.isSatisfied());
      // Applying every fix the prerequisite offers must make it hold again.
      airPresent.getFixes().forEach(fix -> fix.apply());
      assertTrue(airPresent.isSatisfied());
   }
}
