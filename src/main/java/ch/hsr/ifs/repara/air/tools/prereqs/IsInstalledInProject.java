/*
 * Prerequisite that holds when the extracted path exists inside the project. A plain file is
 * enough. A directory must contain every entry found under the archive path in this plugin's
 * bundle, and extra files are allowed. The only fix asks the tool to install itself into the
 * project.
 */
package ch.hsr.ifs.repara.air.tools.prereqs;

import ch.hsr.ifs.repara.air.tools.Activator;
import ch.hsr.ifs.repara.air.tools.CommandLineTool;
import ch.hsr.ifs.repara.air.tools.ProjectFinder;

import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.osgi.framework.Bundle;

public class IsInstalledInProject extends Prerequisite {

	private final IProject project;
	private final String archive;
	private final String extracted;
	private final CommandLineTool tool;

	public IsInstalledInProject(CommandLineTool tool, IProject project, String archive, String extracted) {
		this.tool = tool;
		this.project = project;
		this.archive = archive;
		this.extracted = extracted;
	}

	@Override
	public boolean isSatisfied() {
		Path destinationPath = Paths.get(project.getFile(extracted).getLocation().toOSString());
		if (!destinationPath.toFile().exists()) {
			return false;
		}
		if (destinationPath.toFile().isFile()) {
			return true;
		} else {
			return compareDirectoryContents(archive, destinationPath);
		}
	}

	private boolean compareDirectoryContents(String archive, Path destinationPath) {
		final Bundle bundle = Activator.getDefault().getBundle();
		URL packedRootURL = bundle.getEntry(archive);
		final List<String> fileList = new ArrayList<>();
		for (URL entry : getArchiveContents(archive)) {
			fileList.add(getNormalizedFileName(packedRootURL, entry));
		}
		// containsAll accepts extra files on disk. Every bundle entry, including directories, must
		// match a name from getAllFilesIn.
		return ProjectFinder.getAllFilesIn(destinationPath).containsAll(fileList);
	}

	private List<URL> getArchiveContents(String path) {
		final List<URL> files = new ArrayList<>();
		// The search is recursive and matches every name. When the archive path is absent it
		// yields null and the list stays empty, so any existing directory passes.
		final Enumeration<URL> entries = Activator.getDefault().getBundle().findEntries(path, "*", true);
		if (entries != null) {
			files.addAll(Collections.list(entries));
		}
		return files;
	}

	private String getNormalizedFileName(URL packedRootURL, URL element) {
		// The bundle root prefix is stripped and a directory's trailing slash is dropped. Example:
		// root "/tools/x/" and entry "/tools/x/bin/" give "bin/", then "bin".
		final String substring = element.getFile().substring(packedRootURL.getFile().length());
		if (substring.endsWith("/")) {
			return substring.substring(0, substring.length() - 1);
		} else
			return substring;
	}

	@Override
	public String getHelp() {
		return tool.getName() + " must be installed in the current project";
	}

	@Override
	public String getName() {
		return tool.getName();
	}

	@Override
	public List<Fix> getFixes() {
		return Arrays.asList(() -> { tool.install(project, null); });
	}
}
