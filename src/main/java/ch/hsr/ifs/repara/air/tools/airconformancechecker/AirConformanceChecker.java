/*
 * Installs the conformance checker executable into the project's tools folder and prepares a log
 * folder beside it, both under toolDirectory(). It declares no prerequisites, and its display name
 * differs from the executable's file name.
 */
package ch.hsr.ifs.repara.air.tools.airconformancechecker;

import ch.hsr.ifs.repara.air.tools.CliToolBase;
import ch.hsr.ifs.repara.air.tools.CommandLineTool;
import ch.hsr.ifs.repara.air.tools.prereqs.Prerequisite;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;

public class AirConformanceChecker extends CliToolBase implements CommandLineTool {

	private static final String AIR_CONFORMANCE_CHECKER_PATH_IN_ARCHIVE = "tools/AIRConformanceChecker";
	private static final String AIR_CONFORMANCE_CHECKER_EXECUTABLE_NAME = "AIRConformanceChecker";
	private final String executableDirectory;
	private final String logDirectory;

	public AirConformanceChecker() {
		this.executableDirectory = toolDirectory() + "/tools";
		this.logDirectory = toolDirectory() + "/log";
	}

	@Override
	public void execute(IProject project, IProgressMonitor monitor) {
				
	}

	@Override
	public void install(IProject project, IProgressMonitor monitor) {
		createDirectory(project, executableDirectory, monitor);
		createDirectory(project, logDirectory, monitor);
		// The executable is copied from the archive entry tools/AIRConformanceChecker into the
		// tools folder created just above, so the directory steps must come first.
		copyExecutable(project, executableDirectory, AIR_CONFORMANCE_CHECKER_EXECUTABLE_NAME, AIR_CONFORMANCE_CHECKER_PATH_IN_ARCHIVE);
		loadSettings();
	}
	
	private void loadSettings() {
	}

	@Override
	public Collection<Prerequisite> getPrerequisites(IProject project) {
		// The same empty list is returned for every project.
		return Collections.emptyList();
	}
	
	@Override
	public String getName() {
		return "RC++ Conformance Checker";
	}

}
