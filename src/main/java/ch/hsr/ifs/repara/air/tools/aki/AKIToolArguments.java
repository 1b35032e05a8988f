/*
 * Collects the values that the AKI command line and environment need into an object whose getters
 * AKITool reads. The values come from the current selection, the project's CDT settings and
 * ReparaToolsConfig. getDefaultArgs derives file locations from the selected binary, the source
 * path from the project's first source root, library exclusions from include references, and
 * source exclusions from the active build configuration. Every field is final and set once by the
 * constructor.
 */
package ch.hsr.ifs.repara.air.tools.aki;

import ch.hsr.ifs.repara.air.tools.Activator;
import ch.hsr.ifs.repara.air.tools.ProjectFinder;
import ch.hsr.ifs.repara.air.tools.ReparaToolsConfig;
import ch.hsr.ifs.repara.air.tools.SelectionFinder;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.ISourceRoot;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICFileDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public class AKIToolArguments {
    /**
     * Annotation mode names; toString yields the lower-case word, so INNERMOST gives "innermost".
     */
    public enum Annotation {
        INNERMOST("innermost"), OUTERMOST("outermost"), SPEXSIM("spexsim");

        private final String cmd;

        Annotation(final String cmd) {
            this.cmd = cmd;
        }

        @Override
        public String toString() {
            return cmd;
        }

    }

    private final Path binaryFolder;
    private final Path sourcePath;
    private final Path binary;
    private final Path makefile;
    private final Path execfile;
    /**
     * excludes holds include-reference directories, while excludedSources holds files excluded
     * from the active build. AKITool passes the first as an environment variable and the second
     * after -E.
     */
    private final List<Path> excludes;
    private final Path gmonfile;
    /**
     * Kept as the string from ReparaToolsConfig, which AKITool passes unchanged after -k.
     */
    private final String annotation;
	private final Path spexsim;
	private final List<Path> excludedSources;

    public AKIToolArguments(final Path binaryFolder, final Path sourcePath, final Path binary, final Path makefile,
            final Path gmonfile, final Path execfile,
			final Path spexsim, final List<Path> excludes, final String annotation, final List<Path> excludedSources) {
        this.binaryFolder = binaryFolder;
        this.sourcePath = sourcePath;
        this.binary = binary;
        this.makefile = makefile;
        this.gmonfile = gmonfile;
        this.execfile = execfile;
		this.spexsim = spexsim;
        this.excludes = excludes;
        this.annotation = annotation;
        this.excludedSources = excludedSources;
    }

    /**
     * Expects the first selected element to be an IBinary. For a binary /w/p/Debug/app, the folder
     * is /w/p/Debug and the makefile is /w/p/Debug/makefile. gmon.out and execfile.aki are looked
     * for at the root of the binary's C project, for example /w/p/gmon.out.
     */
    public static AKIToolArguments getDefaultArgs(final IProject project) {
        final List<Object> selection = SelectionFinder.getSelection();
        final IBinary binaryFile = (IBinary) selection.get(0);
		// The source path comes from the project argument, while the other paths come from the
		// selected binary's own project.
		final Path sourcePath = getSourcePath(project);

        final Path binaryFolder = Paths.get(binaryFile.getParent().getLocationURI());
		final Path projectRoot = Paths.get(binaryFile.getCProject().getLocationURI());
		final Path binary = Paths.get(binaryFile.getLocationURI());
        final Path makefile = Paths.get(binaryFolder.toString(), "makefile");
        final Path gmonfile = Paths.get(projectRoot.toString(), "gmon.out");
        final Path execfile = Paths.get(projectRoot.toString(), AKITool.EXECFILE);
        final List<Path> excludes = getExcludedLibraries(project);
        final String kernelSelection = ReparaToolsConfig.getKernelAnnotation();
		final Path spexsimBinary = Paths.get(ReparaToolsConfig.spexsimBinary());
        List<Path> excludedSources = getExcludedSources(project);
		return new AKIToolArguments(binaryFolder, sourcePath, binary, makefile, gmonfile, execfile, spexsimBinary, excludes, kernelSelection, excludedSources);
    }

    /**
     * Walks every resource of the project and collects the absolute location of each file that the
     * active build configuration marks as excluded.
     */
    private static List<Path> getExcludedSources(final IProject project) {
        ArrayList<Path> exclusions = new ArrayList<>();
        ICProjectDescription projectDescription = CoreModel.getDefault().getProjectDescription(project);
        final ICConfigurationDescription activeConfig = projectDescription.getActiveConfiguration();
        final IResourceVisitor visitor = new IResourceVisitor() {

            @Override
            public boolean visit(final IResource resource) throws CoreException {
                if (resource instanceof IFile) {
                    final IFile file = (IFile) resource;
                    // With exact set to false, a file that has no description of its own gets the
                    // nearest enclosing description instead.
                    ICResourceDescription description = activeConfig.getResourceDescription(file.getProjectRelativePath(), false);
                    final ICFileDescription fileDescription;
                    if (description instanceof ICFileDescription) {
                        fileDescription = (ICFileDescription) description;
                    } else {
                        // A file description is built from that enclosing description, so
                        // isExcluded can be asked of the file itself.
                        fileDescription = activeConfig.createFileDescription(file.getProjectRelativePath(), description);
                    }
                    if (fileDescription.isExcluded()) {
						final IPath path = file.getLocation();
						// The file's own location, so a project outside the workspace folder gives its
						// real paths too. For example, /elsewhere/p/src/a.cpp.
						Path absolutePath = Paths.get(path.toOSString());
                        exclusions.add(absolutePath);
                    }
                }
                // Returning true lets the visit descend into every folder.
                return true;
            }
        };
        try {
            project.accept(visitor);
        } catch (final CoreException e) {
            Activator.log(e);
        }
        return exclusions;
    }

	/**
	 * Only the first source root is used. With none, a warning is logged and the project root is
	 * returned instead.
	 */
	private static Path getSourcePath(final IProject project) {
        final List<ISourceRoot> sources = getSourceRoots(ProjectFinder.getCProject(project));
        if (!sources.isEmpty()) {
            final Path sourcePath = Paths.get(sources.get(0).getLocationURI());
            Activator.logInfo("Source Root: " + sourcePath);
            return sourcePath;
        }
		final Path sourcePath = Paths.get(project.getLocationURI());
        Activator.logWarning("No source root available. Defaulting to project root: " + sourcePath);
        return sourcePath;
    }

    private static List<ISourceRoot> getSourceRoots(final ICProject project) {
        try {
            return Arrays.asList(project.getSourceRoots());
        } catch (final CModelException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Turns each include reference of the C project into a file-system path. Absolute paths are
     * kept; relative ones are resolved against the location of the project's parent C element, so
     * lib/inc under /ws becomes /ws/lib/inc.
     */
    private static List<Path> getExcludedLibraries(final IProject project) {
        final ICProject cProject = ProjectFinder.getCProject(project);
        try {
            return Arrays.stream(cProject.getIncludeReferences()).map(ICElement::getPath).map(path -> {
                if (path.isAbsolute()) {
                    return Paths.get(path.toOSString());
                } else {
                    return Paths.get(cProject.getParent().getLocationURI().getPath(), path.toString());
                }
            }).collect(Collectors.toList());
        } catch (final CModelException e) {
            // On a model error the error is logged and no library is excluded.
            Activator.log(e);
            return Collections.emptyList();
        }
    }

    public String getAnnotation() {
        return annotation;
    }

    public Path getBinaryFolder() {
        return binaryFolder;
    }

    public Path getSourcePath() {
        return sourcePath;
    }

    public Path getBinary() {
        return binary;
    }

    public Path getMakefile() {
        return makefile;
    }

    public Path getExecfile() {
        return execfile;
    }

    public List<Path> getExcludes() {
        return excludes;
    }

    public Path getGmonfile() {
        return gmonfile;
    }

	public Path getSpexsim() {
		return this.spexsim;
    }

    public List<Path> getExcludedSources() {
        return this.excludedSources;
    }

}
