/*
 * Runs the RCPP2AIR command-line tool on C++ translation units and writes one .air file per source
 * under the project's air working directory. Before any run, loadSettings rebuilds two files in
 * the tools directory. One holds the predefined macros from the active CDT configuration's
 * language settings providers. The other is an ini with C++ include paths and frontend options.
 * Each command passes the tool that directory, an absolute output path that mirrors the source's
 * project-relative path, and the source location. install copies the executable and then writes
 * the same settings files.
 */
package ch.hsr.ifs.repara.air.tools.rcpp2air;

import ch.hsr.ifs.repara.air.tools.Activator;
import ch.hsr.ifs.repara.air.tools.AirConsoleManager;
import ch.hsr.ifs.repara.air.tools.CliCommand;
import ch.hsr.ifs.repara.air.tools.CliToolBase;
import ch.hsr.ifs.repara.air.tools.CommandLineTool;
import ch.hsr.ifs.repara.air.tools.ProjectFinder;
import ch.hsr.ifs.repara.air.tools.ReparaToolsConfig;
import ch.hsr.ifs.repara.air.tools.prereqs.IsInstalledInProject;
import ch.hsr.ifs.repara.air.tools.prereqs.Prerequisite;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.cdt.core.language.settings.providers.ILanguageSettingsProvider;
import org.eclipse.cdt.core.language.settings.providers.ILanguageSettingsProvidersKeeper;
import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.IIncludeReference;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICMacroEntry;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.ui.console.MessageConsole;

public class RCPP2AIR extends CliToolBase implements CommandLineTool {

	private static final String RCPP2AIR_PATH_IN_ARCHIVE = "tools/RCPP2AIR";
	private static final String RCPP2AIR_EXECUTABLE_NAME = "RCPP2AIR";
	private static final String AIR_CONFIG_FILE = "RCPP2AIR.ini";
	private static final String PREDEFINED_MACROS_FILE = "predefined_macros.txt";

	/**
	 * Project-relative, like the two directories below: each is resolved through project.getFile
	 * before use.
	 */
	public static final String WORKING_DIRECTORY_AIR = toolDirectory() + "/air";
	/**
	 * Executable and configuration share one directory, so the ini and macros file sit next to the
	 * binary.
	 */
	private final String executableDirectory = toolDirectory() + "/tools";
	private final String configurationDirectory = toolDirectory() + "/tools";

	/**
	 * Fields are introducer, name and value; a g++ macro NDEBUG with value 1 becomes the line "gpp
	 * no NDEBUG 1".
	 */
	private final String macroPattern = "%s no %s %s\n";
	// Macros that are never written to the predefined macros file
	private final Collection<String> macroExclusions = Arrays.asList(
			"__cplusplus",
			"__GNUC_MINOR__",
			"__GNUC__",
			"__GNUG__",
			"__VERSION__",
			"__STDC_HOSTED__",
			"__STDC__",
			"__GNUC_PATCHLEVEL__",
			"__GXX_RTTI",
			"__GNUC_GNU_INLINE__",
			"__GNUC_STDC_INLINE__",
			"__CHAR16_TYPE__",
			"__CHAR32_TYPE__",
			"__has_include(STR)",
			"__has_include_next(STR)",
			"__EXCEPTIONS",
			"__cpp_constexpr"
	);

	/**
	 * A TreeMap iterates "gnu" before "gpp", so a macro that both languages define is written
	 * once, with the gnu introducer.
	 */
	private static final Map<String, String> languageIds = new TreeMap<>();
	static {
		languageIds.put("gnu", "org.eclipse.cdt.core.gcc");
		languageIds.put("gpp", "org.eclipse.cdt.core.g++");
	}

	@Override
	public void execute(IProject project, IProgressMonitor monitor) {
		List<ITranslationUnit> selectedCppFiles = ProjectFinder.getSelectedCppFiles();
		execute(project, monitor, selectedCppFiles);
	}

	public void execute(IProject project, IProgressMonitor monitor, List<ITranslationUnit> selectedCppFiles) {
		// Two ticks per file: one for creating its output directory and one for running the tool.
		SubMonitor subMonitor = SubMonitor.convert(monitor, selectedCppFiles.size() * 2);
		// Settings are regenerated once for the whole batch, not per file.
		loadSettings(project);
		MessageConsole console = AirConsoleManager.getConsole();
		for(ITranslationUnit selectedFile : selectedCppFiles) {
			subMonitor.setTaskName("Generating AIR for " + selectedFile.getPath());
			createOutputDirectory(selectedFile, subMonitor.newChild(1));
			CliCommand airCommand = createCommand(project, selectedFile);
			airCommand.execute(project, subMonitor.newChild(1), console);
			// Cancellation is checked only after a file's command has finished, so the current
			// file always completes.
			if(subMonitor.isCanceled()) {
				return;
			}
		}
	}

	public boolean execute(ITranslationUnit translationUnit, IProgressMonitor monitor) {
		IProject project = translationUnit.getCProject().getProject();
		loadSettings(project);
		CliCommand airCommand = createCommand(project, translationUnit);
		MessageConsole console = AirConsoleManager.getConsole();
		// Success needs both a true result from the command and an existing output file.
		// createOutPath also creates the file's parent directories as a side effect.
		if(airCommand.execute(project, monitor, console)) {
			String outPath = createOutPath(project, translationUnit);
			return Files.exists(Paths.get(outPath));
		}
		return false;
	}

	private void createOutputDirectory(ITranslationUnit translationUnit, IProgressMonitor monitor) {
		IPath projectRelativePath = translationUnit.getResource().getProjectRelativePath();
		// Dropping the file name mirrors the source folder, e.g. src/a/b.cpp gives air/src/a.
		IPath projectRelativeDirectory = projectRelativePath.removeLastSegments(1);
		IProject project = translationUnit.getCProject().getProject();
		createDirectory(project, WORKING_DIRECTORY_AIR + "/" + projectRelativeDirectory.toOSString(), monitor);
	}

	private CliCommand createCommand(IProject project, ITranslationUnit selectedFile) {
		IFile executablePath = project.getFile(executableDirectory + "/" + RCPP2AIR_EXECUTABLE_NAME);
		CliCommand airCommand = new CliCommand(executablePath.getLocation());

		String configPath = absolutePath(project, configurationDirectory);
		// Points the tool at the directory that holds the regenerated RCPP2AIR.ini and
		// predefined_macros.txt.
		airCommand.addArgument("-feconfigdir:" + configPath);
		airCommand.addArgument("-checklineinfo");

		// For src/main.cpp this is the absolute location of <tool directory>/air/src/main.cpp.air.
		String outputPath = createOutPath(project, selectedFile);
		airCommand.addArgument("-out:" + outputPath);

		String inputPath = selectedFile.getLocation().toOSString();
		airCommand.addArgument(inputPath);

		return airCommand;
	}

	public String createOutPath(IProject project, ITranslationUnit selectedFile) {
		IPath projectRelativePath = selectedFile.getResource().getProjectRelativePath();
		// ".air" is appended to the full relative path, so the source extension is kept.
		String absoluteAirFile = absolutePath(project, WORKING_DIRECTORY_AIR + "/" + projectRelativePath + ".air");
		Path absoluteAirFilePath = Paths.get(absoluteAirFile);
		try {
			// If this fails, the error is only logged and the path is still returned, so callers
			// may then write into a missing directory.
			Files.createDirectories(absoluteAirFilePath.getParent());
		}
		catch (IOException e) {
			Activator.log(e);
		}
		return absoluteAirFile;
	}

	/**
	 * Resolves a project-relative path to its file-system location through an IFile handle; the
	 * file itself need not exist.
	 */
	private String absolutePath(IProject project, String projectRelativePath) {
		IFile file = project.getFile(projectRelativePath);
		return file.getLocation().toOSString();
	}

	@Override
	public void install(IProject project, IProgressMonitor monitor) {
		// Four units are declared; done() completes whatever the three worked(1) calls leave.
		SubMonitor subMonitor = SubMonitor.convert(monitor, 4);
		//copy executable
		createDirectory(project, executableDirectory, monitor);
		subMonitor.worked(1);
		copyExecutable(project, executableDirectory, RCPP2AIR_EXECUTABLE_NAME, RCPP2AIR_PATH_IN_ARCHIVE);
		subMonitor.worked(1);
		//create directory for AIR configuration
		createDirectory(project, configurationDirectory, subMonitor);
		subMonitor.worked(1);
		// Writes the macros and ini files into the configuration directory created just above.
		loadSettings(project);
		subMonitor.done();
	}


	@Override
	public Collection<Prerequisite> getPrerequisites(IProject project) {
		// A single prerequisite: the executable from the archive path must be present at its
		// install location in this project.
		return Arrays.asList(new IsInstalledInProject(this, project, RCPP2AIR_PATH_IN_ARCHIVE, Paths.get(executableDirectory, RCPP2AIR_EXECUTABLE_NAME).toString()));
	}

	/**
	 * Both files are rebuilt on every call, so they follow the project's current CDT settings and
	 * tool configuration.
	 */
	private void loadSettings(IProject project){
		updatePredefinedMacros(project);
		updateRcpp2AirIni(project);
	}

	/**
	 * Recreates the RCPP2AIR configuration file with the following sections:
	 * <ul>
	 *     <li>IncludePath_c</li>
	 *     <li>IncludePath_cpp</li>
	 *     <li>Frontend</li>
	 * </ul>
	 */
	private void updateRcpp2AirIni(IProject project) {
		String configPath = absolutePath(project, configurationDirectory + "/" + AIR_CONFIG_FILE);
		Path airConfigFilePath = Paths.get(configPath);
		try {
			// Deleting first is needed because Files.createFile throws if the file already exists.
			Files.deleteIfExists(airConfigFilePath);
			Path configFile = Files.createFile(airConfigFilePath);
			try (FileWriter writer = new FileWriter(configFile.toFile())) {
				writeCIncludes(writer, project);
				writeCppIncludes(writer, project);
				writeFrontendSection(writer);
				writer.flush();
			}
		} catch (IOException e) {
			Activator.log(e);
		}
	}

	private void writeCIncludes(OutputStreamWriter writer, IProject project) throws IOException {
		// only the section header, no C include paths are written
		writer.write("[IncludePath_c]\n");
	}

	private void writeCppIncludes(OutputStreamWriter writer, IProject project) throws IOException {
		writer.write("[IncludePath_cpp]\n");
		ICProject cProject = ProjectFinder.getCProject(project);
		try {
			int pathIndex = 1;
			for (IIncludeReference include : cProject.getIncludeReferences()) {
				// Entries are numbered from 1, e.g. path1=/usr/include, path2=....
				writer.write("path" + (pathIndex++) + "=" + include.getPath().toOSString() + "\n");
			}
		} catch (CModelException e) {
			Activator.log(e);
		}
	}

	private void writeFrontendSection(OutputStreamWriter writer) throws IOException {
		writer.write("[Frontend]\n");
		writer.write("common_params=--gnu_version " + ReparaToolsConfig.gccVersion() + " -w\n");
		writer.write("c_params=--gcc\n");
		// Optional flags are appended on this same line. With both options on and a threshold of
		// 10, the line reads "cpp_params=--g++ --c++11 -tnone --parse_templates -e 10".
		writer.write("cpp_params=--g++ --c++11 -tnone ");
		if(ReparaToolsConfig.parseTemplatesInAir()){
			writer.write("--parse_templates ");
		}
		if(ReparaToolsConfig.useErrorThresholdForAir()){
			writer.write("-e "+ReparaToolsConfig.numberOfErrorsBeforeFail());
		}
	}

	private void updatePredefinedMacros(IProject project) {
		String macrosPath = absolutePath(project, configurationDirectory + "/" + PREDEFINED_MACROS_FILE);
		Path macrosFilePath = Paths.get(macrosPath);
		try {
			// Same delete-then-create step as the ini, so stale macros never survive a run.
			Files.deleteIfExists(macrosFilePath);
			Path macrosFile = Files.createFile(macrosFilePath);
			try (FileWriter writer = new FileWriter(macrosFile.toFile())) {
				writePredefinedMacros(writer, project);
				writer.flush();
			}
		} catch (IOException e) {
			Activator.log(e);
		}
	}

	private void writePredefinedMacros(FileWriter writer, IProject project) throws IOException {
		ICProjectDescription projectDescription = CoreModel.getDefault().getProjectDescription(project);
		ICConfigurationDescription activeConfig = projectDescription.getActiveConfiguration();
		// Macros can only be read when the active configuration exposes language settings
		// providers; otherwise the file stays empty.
		if (activeConfig instanceof ILanguageSettingsProvidersKeeper) {
			ILanguageSettingsProvidersKeeper languageSettingsProviderKeeper = (ILanguageSettingsProvidersKeeper) activeConfig;
			List<ILanguageSettingsProvider> languageSettingsProviders = languageSettingsProviderKeeper.getLanguageSettingProviders();
			// Seeded with the exclusions, so add() fails for excluded names and for names already
			// written. The first provider and language that define a macro win.
			Set<String> writtenMacros = new TreeSet<>(macroExclusions);
			for (ILanguageSettingsProvider provider : languageSettingsProviders) {
				for (Map.Entry<String, String> language : languageIds.entrySet()) {
					String macroIntroducer = language.getKey();
					String languageId = language.getValue();
					List<ICLanguageSettingEntry> settingEntries = provider.getSettingEntries(activeConfig, null, languageId);
					// Providers with no entries for a language return null here; that language is
					// skipped.
					if (settingEntries != null) {
						for (ICLanguageSettingEntry entry : settingEntries) {
							// Only macro entries are used; include paths and other entry kinds are
							// ignored here.
							if (entry instanceof ICMacroEntry) {
								ICMacroEntry macroEntry = (ICMacroEntry) entry;
								String name = macroEntry.getName();
								if(writtenMacros.add(name)) {
									writer.write(String.format(macroPattern, macroIntroducer, name, macroEntry.getValue()));
								}
							}
						}
					}
				}
			}
		}
	}
	
	@Override
	public String getName() {
		return "RCPP2AIR";
	}

}
