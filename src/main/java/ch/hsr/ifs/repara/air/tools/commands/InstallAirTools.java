/*
 * Installs the AIR command-line tools into the selected project without consulting any
 * prerequisite, and does nothing when no project is selected.
 */
package ch.hsr.ifs.repara.air.tools.commands;

import ch.hsr.ifs.repara.air.tools.CommandLineTool;
import ch.hsr.ifs.repara.air.tools.ProjectFinder;
import ch.hsr.ifs.repara.air.tools.air2reparaattributes.AIR2ReparaAttributes;
import ch.hsr.ifs.repara.air.tools.airconformancechecker.AirConformanceChecker;
import ch.hsr.ifs.repara.air.tools.aki.AKITool;
import ch.hsr.ifs.repara.air.tools.rcpp2air.RCPP2AIR;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;

public class InstallAirTools extends ProjectBasedCommand {

	@Override
	public Object execute(ExecutionEvent event) {
		ProjectFinder.getSelectedProject().ifPresent(project -> {
			// List order sets install order: RCPP2AIR, the conformance checker,
			// AIR2ReparaAttributes, then AKI.
			List<CommandLineTool> tools = Arrays.asList(
					new RCPP2AIR(),
					new AirConformanceChecker(),
					new AIR2ReparaAttributes(),
					new AKITool());
			// Each install gets a null second argument, and each tool installs even if an earlier
			// one failed.
			tools.forEach(tool -> tool.install(project, null));
		});
		return null;
	}
}
