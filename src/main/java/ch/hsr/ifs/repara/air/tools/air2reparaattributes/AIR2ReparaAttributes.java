/*
 * Builds and runs the AIR2ReparaAttributes executable, which turns a C++ file's .air file into an
 * .attr.json file, and installs that executable into the project. All paths live under
 * toolDirectory(). The executable sits in its tools subfolder. The input and output sit in its air
 * subfolder, mirroring the source file's project-relative path. createCommand and createOutPath
 * must compute the same output path, because the boolean execute checks for that file afterwards.
 * install has to run before execute, since the command points at the copied executable.
 */
package ch.hsr.ifs.repara.air.tools.air2reparaattributes;

import ch.hsr.ifs.repara.air.tools.AirConsoleManager;
import ch.hsr.ifs.repara.air.tools.CliCommand;
import ch.hsr.ifs.repara.air.tools.CliToolBase;
import ch.hsr.ifs.repara.air.tools.CommandLineTool;
import ch.hsr.ifs.repara.air.tools.ProjectFinder;
import ch.hsr.ifs.repara.air.tools.prereqs.AIRPresentAndCurrent;
import ch.hsr.ifs.repara.air.tools.prereqs.IsInstalledInProject;
import ch.hsr.ifs.repara.air.tools.prereqs.Prerequisite;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.console.MessageConsole;

public class AIR2ReparaAttributes extends CliToolBase implements CommandLineTool {

	private static final String AIR2REPARA_ATTRIBUTES_PATH_IN_ARCHIVE = "tools/AIR2ReparaAttributes";
	private static final String AIR2REPARA_ATTRIBUTES_EXECUTABLE_NAME = "AIR2ReparaAttributes";
	/**
	 * Both directories are project-relative and fixed at construction from toolDirectory().
	 */
	private final String executableDirectory;
	private final String workingAirDirectory;

	public AIR2ReparaAttributes() {
		this.executableDirectory = toolDirectory() + "/tools";
		this.workingAirDirectory = toolDirectory() + "/air";
	}

	/**
	 * Runs one command per selected translation unit, in order. The result of each run is not
	 * checked, so a failure on one file does not stop the rest.
	 */
	@Override
	public void execute(IProject project, IProgressMonitor monitor) {
		MessageConsole console = AirConsoleManager.getConsole();
		List<ITranslationUnit> selectedCppFiles = ProjectFinder.getSelectedCppFiles();
		for (ITranslationUnit selectedFile : selectedCppFiles) {
			CliCommand airCommand = createCommand(project, selectedFile);
			airCommand.execute(project, monitor, console);
		}
	}
	
	/**
	 * Returns true only when the command reports success and the expected .attr.json file exists
	 * once it has finished.
	 */
	public boolean execute(ITranslationUnit translationUnit, IProgressMonitor monitor) {
		IProject project = translationUnit.getCProject().getProject();
		CliCommand airCommand = createCommand(project, translationUnit);
		MessageConsole console = AirConsoleManager.getConsole();
		boolean success = airCommand.execute(project, monitor, console);
		if (success) {
			String outPath = createOutPath(project, translationUnit);
			return Files.exists(Paths.get(outPath));
		} else {
			return false;
		}
	} 

	/**
	 * Produces the argument "-out:<output>" followed by the input path. For src/main.cpp the input
	 * is <toolDirectory()>/air/src/main.cpp.air and the output is
	 * <toolDirectory()>/air/src/main.cpp.attr.json, both turned into absolute OS paths.
	 */
	private CliCommand createCommand(IProject project, ITranslationUnit selectedFile) {
		IFile executablePath = project.getFile(executableDirectory + "/" + AIR2REPARA_ATTRIBUTES_EXECUTABLE_NAME);
		CliCommand airCommand = new CliCommand(executablePath.getLocation());
		String outputPath = createOutPath(project, selectedFile);
		airCommand.addArgument("-out:" + outputPath);
		String inputPath = absolutePath(project, workingAirDirectory + "/" + selectedFile.getResource().getProjectRelativePath() + ".air");
		airCommand.addArgument(inputPath);
		return airCommand;
	}
	
	private String createOutPath(IProject project, ITranslationUnit selectedFile) {
		return absolutePath(project, workingAirDirectory + "/" + selectedFile.getResource().getProjectRelativePath()
				+ ".attr.json");
	}

	/**
	 * Resolves a project-relative path to its file-system location in the platform's separator
	 * form; the file does not need to exist yet.
	 */
	private String absolutePath(IProject project, String projectRelativePath) {
		IFile file = project.getFile(projectRelativePath);
		return file.getLocation().toOSString();
	}

	@Override
	public void install(IProject project, IProgressMonitor monitor) {
		// Directories are created first, because the executable is copied into
		// executableDirectory.
		createDirectory(project, executableDirectory, monitor);
		createDirectory(project, workingAirDirectory, monitor);
		copyExecutable(project, executableDirectory, AIR2REPARA_ATTRIBUTES_EXECUTABLE_NAME, AIR2REPARA_ATTRIBUTES_PATH_IN_ARCHIVE);
	}

	@Override
	public Collection<Prerequisite> getPrerequisites(IProject project) {		
		// Paths.get joins with the OS separator, giving the project-relative location that
		// IsInstalledInProject compares against the archive entry.
		String executablePathInProject = Paths.get(executableDirectory, AIR2REPARA_ATTRIBUTES_EXECUTABLE_NAME).toString();
		return Arrays.asList(
				new IsInstalledInProject(this, project, AIR2REPARA_ATTRIBUTES_PATH_IN_ARCHIVE, executablePathInProject),
				new AIRPresentAndCurrent(project)
				);
	}

	@Override
	public String getName() {
		return AIR2REPARA_ATTRIBUTES_EXECUTABLE_NAME;
	}

}
