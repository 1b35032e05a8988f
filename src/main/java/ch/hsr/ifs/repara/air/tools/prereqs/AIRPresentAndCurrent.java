/*
 * Prerequisite that holds when the RCPP2AIR tool's own prerequisites hold and each selected C++
 * file has a matching .air file that is not older than the source. Its fixes come in a fixed
 * order: the first applies RCPP2AIR's prerequisite fixes, the second runs RCPP2AIR to regenerate
 * the files. A fix is offered only for a part that currently fails.
 */
package ch.hsr.ifs.repara.air.tools.prereqs;

import ch.hsr.ifs.repara.air.tools.CommandLineTool;
import ch.hsr.ifs.repara.air.tools.ProjectFinder;
import ch.hsr.ifs.repara.air.tools.rcpp2air.RCPP2AIR;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;

public class AIRPresentAndCurrent extends Prerequisite {

	private final IProject project;

	public AIRPresentAndCurrent(IProject project) {
		this.project = project;
		// The conditions run in this order, and isSatisfied short-circuits, so the file scan is
		// skipped when RCPP2AIR itself is not ready.
		addCondition(() -> areRCPP2AIRPrereqsSatisfied(project));
		addCondition(() -> areAIRFilesCurrent(project));
	}

	private boolean areRCPP2AIRPrereqsSatisfied(IProject project) {
		return new RCPP2AIR().getPrerequisites(project).stream()
				.map(Prerequisite::isSatisfied)
				.reduce((a, b) -> a && b)
				.orElse(true);
	}

	@Override
	public List<Fix> getFixes() {
		CommandLineTool rcpp2air = new RCPP2AIR();
		List<Fix> fixes = new ArrayList<>();
		if (!areRCPP2AIRPrereqsSatisfied(project)) {
			fixes.add(() -> {
				rcpp2air.getPrerequisites(project).forEach(p -> {
					if (!p.isSatisfied()) {
						p.getFixes().forEach(Fix::apply);
					}
				});
			});
		}
		if (!areAIRFilesCurrent(project)) {
			fixes.add(() -> rcpp2air.execute(project, null));
		}
		return fixes;
	}

	private boolean areAIRFilesCurrent(IProject project) {
		Path projectRoot = Paths.get(project.getLocationURI());
		Path airDir = projectRoot.resolve(Paths.get(RCPP2AIR.WORKING_DIRECTORY_AIR));
		if (!airDir.toFile().exists()) {
			return false;
		}
		// Only the files selected in the workbench are checked. With none selected, the result is
		// true once the AIR directory exists.
		List<Path> cppFiles = ProjectFinder.getSelectedCppFiles().stream()
				.map(file -> Paths.get(file.getLocationURI()))
				.collect(Collectors.toList());
		boolean airFilesCurrent = true;
		for (Path cppFile : cppFiles) {
			Path projectRelativeFilePath = projectRoot.relativize(cppFile);
			// Example: root /p and source /p/src/a.cpp give the relative path src/a.cpp, and the
			// expected file is <airDir>/src/a.cpp.air.
			File expectedAirFile = Paths.get(airDir.resolve(projectRelativeFilePath).toString() + ".air").toFile(); 
			airFilesCurrent = airFilesCurrent && expectedAirFile.exists() &&
					expectedAirFile.isFile() && 
					expectedAirFile.lastModified() >= cppFile.toFile().lastModified();
		}
		return airFilesCurrent;
	}
	
	@Override
	public String getHelp() {
		return "RCPP2AIR must be installed, *.cpp.air files must be present and up to date.";
	}

	@Override
	public String getName() {
		return "AIR files should be present";
	}
}
