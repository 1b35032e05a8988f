/*
 * Prerequisite that holds while a given workspace file exists. Its one fix creates the file empty
 * if it is missing, refreshes the project, and opens the file in an editor.
 */
package ch.hsr.ifs.repara.air.tools.prereqs;

import ch.hsr.ifs.repara.air.tools.Activator;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

public class FilePresent extends Prerequisite {

	private final IFile file;
	private final IProject project;

	public FilePresent(IFile file, IProject project) {
		this.file = file;
		this.project = project;
		addCondition(file::exists);
	}

	@Override
	public String getHelp() {
		return "create file " + file.getName();
	}

	@Override
	public String getName() {
		return file.getName() + " must be present";
	}

	@Override
	public List<Fix> getFixes() {
		return Arrays.asList(() -> {
			try {
				if (!file.exists()) {
					// The file is created from an empty stream with force set.
					file.create(new ByteArrayInputStream(new byte[0]), true, new NullProgressMonitor());
					// The whole project is refreshed so the workspace sees the new resource.
					project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
				}
				// The editor opens even when the file already existed. A CoreException from any
				// step is logged, and the fix simply stops.
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				IDE.openEditor(page, file);
			} catch (CoreException e) {
				Activator.log(e);
			}
		});
	}
}
