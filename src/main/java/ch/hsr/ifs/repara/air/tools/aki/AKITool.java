/*
 * Launches the Python driver of the AKI tool for the binary selected in the workspace, after
 * gathering its arguments from AKIToolArguments. execute builds a python command line and a set of
 * extra environment variables pointing into the project's .aki-tool folder. It then hands both to
 * runAKI, which starts the process from the binary's folder inside an Eclipse job. install
 * extracts the tool archive into that folder, and getPrerequisites lists the checks on compiler,
 * Python, platform, Spexsim and the execfile.aki file.
 */
package ch.hsr.ifs.repara.air.tools.aki;

import ch.hsr.ifs.repara.air.tools.Activator;
import ch.hsr.ifs.repara.air.tools.AirConsoleManager;
import ch.hsr.ifs.repara.air.tools.CliToolBase;
import ch.hsr.ifs.repara.air.tools.CommandLineTool;
import ch.hsr.ifs.repara.air.tools.SelectionFinder;
import ch.hsr.ifs.repara.air.tools.prereqs.CompilerFlags;
import ch.hsr.ifs.repara.air.tools.prereqs.FilePresent;
import ch.hsr.ifs.repara.air.tools.prereqs.GCC;
import ch.hsr.ifs.repara.air.tools.prereqs.IsInstalledInProject;
import ch.hsr.ifs.repara.air.tools.prereqs.LinuxPlatform;
import ch.hsr.ifs.repara.air.tools.prereqs.Prerequisite;
import ch.hsr.ifs.repara.air.tools.prereqs.Python;
import ch.hsr.ifs.repara.air.tools.prereqs.Spexsim;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.ISourceRoot;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.console.IOConsoleOutputStream;
import org.eclipse.ui.console.MessageConsole;

/**
 * Runs aki-tool.py under python on the binary selected in the workspace. It runs as a background
 * job and streams the process's standard and error output to the "AKI output" console.
 */
public class AKITool extends CliToolBase implements CommandLineTool {

    /**
     * Archive entry that install extracts into AKI_DIR.
     */
    public static final String AKI_ARCHIVE_LOCATION = "tools/aki";
    /**
     * Folder, relative to the project root, that holds aki-tool.py, bin/aki and include after
     * install.
     */
    public static final String AKI_DIR = ".aki-tool";
    public static final String AKI_SCRIPT = ".aki-toolaki-tool.py";
    public static final String AKI_CONSOLE = "AKI output";
    /**
     * Name of the file looked for at the project root, both by the FilePresent prerequisite and by
     * AKIToolArguments for the -e argument.
     */
    public static final String EXECFILE = "execfile.aki";

    @Override
    public void execute(final IProject project, final IProgressMonitor monitor) {
        // Expects the first element of the current selection to be an IBinary. Both the argument
        // builder and the cast below read that element, so they describe the same binary.
        final AKIToolArguments args = AKIToolArguments.getDefaultArgs(project);
        final List<Object> selection = SelectionFinder.getSelection();
        final IBinary binaryFile = (IBinary) selection.get(0);

        final List<ISourceRoot> sources = getSourceRoots(binaryFile.getCProject());
        // Without any source root, the run stops here after logging and no job is scheduled.
        if (sources.isEmpty()) {
            Activator.logError("No source root available");
            return;
        }

        // Paths are built from the binary's C project location. For example, /home/u/p gives
        // /home/u/p/.aki-tool/aki-tool.py, /home/u/p/.aki-tool/bin/aki and
        // /home/u/p/.aki-tool/include.
        final String projectRoot = binaryFile.getCProject().getLocationURI().getPath();
        final Path akiToolDirectory = Paths.get(projectRoot, AKI_DIR);
        final String akiToolPy = akiToolDirectory.resolve("aki-tool.py").toString();
        final String akiBinary = akiToolDirectory.resolve(Paths.get("bin", "aki")).toString();
        final String akiInclude = akiToolDirectory.resolve(Paths.get("include")).toString();


        final String[] cmd = createCmdString(args, akiToolPy);
        // Excluded library paths are joined with semicolons for the EXCLUDEPATHS variable, so
        // /usr/include and /opt/lib become "/usr/include;/opt/lib". An empty list gives an empty
        // string.
        final String excludes = String.join(";", args.getExcludes().stream().map(Path::toString).collect(Collectors.toList()));
        final String spexsim = args.getSpexsim().toString();
        final Map<String, String> env = createProcessEnvironment(akiBinary, akiInclude, excludes, spexsim);

        runAKI(args.getBinaryFolder().toString(), cmd, env);

    }

    /**
     * Builds the argument vector passed straight to ProcessBuilder, so each value is its own
     * element and needs no quoting. The order is python, then the script, then flag and value
     * pairs; "-v" stands alone without a value.
     */
    private String[] createCmdString(final AKIToolArguments args, final String akiTool) {
        final ArrayList<String> parts = new ArrayList<>();
        final String binary = args.getBinary().toString();
        final String makefile = args.getMakefile().toString();
        final String gmonfile = args.getGmonfile().toString();
        final String execfile = args.getExecfile().toString();
        final String sourcePath = args.getSourcePath().toString();
        final String kernelAnnotation = args.getAnnotation().toString();
        // Excluded source files are joined with colons, so /p/a.cpp and /p/b.cpp give
        // "/p/a.cpp:/p/b.cpp".
        final String excludedSources = String.join(":", args.getExcludedSources().stream().map(Path::toString).collect(Collectors.toList()));

        parts.add("python");
        parts.add(akiTool);
        parts.add("-b");
        parts.add(binary);
        parts.add("-s");
        parts.add(sourcePath);
        parts.add("-g");
        parts.add(gmonfile);
        parts.add("-v");
        parts.add("-e");
        parts.add(execfile);
        parts.add("-c");
        parts.add(makefile);
        parts.add("-k");
        parts.add(kernelAnnotation);
        // When no source file is excluded, the joined string is empty and the -E pair is left out
        // entirely.
        if (!excludedSources.isEmpty()) {
            parts.add("-E");
            parts.add(excludedSources);
        }

        return parts.toArray(new String[parts.size()]);
    }

    /**
     * Only these four variables are set here. runAKI adds them on top of the inherited
     * environment, replacing any variable of the same name.
     */
    private Map<String, String> createProcessEnvironment(final String aki, final String akiInclude,
            final String excludes, final String spexsim) {
        final Map<String, String> env = new HashMap<>();
        env.put("AKI", aki);
        env.put("AKI_INCLUDE", akiInclude);
        env.put("EXCLUDEPATHS", excludes);
        env.put("SPEXSIMDIR", spexsim);
        return env;
    }

    /**
     * Runs in a background job, so the caller returns at once. The job's status, not execute,
     * tells whether the run got through.
     */
    private void runAKI(final String binaryFolder, final String[] cmd, final Map<String, String> env) {
        new Job("Run AKI") {

            @Override
            protected IStatus run(final IProgressMonitor monitor) {
                try {
                    MessageConsole console = AirConsoleManager.findConsole(AKI_CONSOLE);
                    // The console is cleared on each run, so it only shows the latest AKI output.
                    console.clearConsole();
                    final ProcessBuilder akiProcessBuilder = new ProcessBuilder(cmd);
                    // The process works in the binary's folder, which is also where the makefile
                    // passed with -c lives.
                    akiProcessBuilder.directory(Paths.get(binaryFolder).toFile());
                    akiProcessBuilder.environment().putAll(env);
                    // Error output is merged into standard output, so it is shown on the console too.
                    akiProcessBuilder.redirectErrorStream(true);

                    try (IOConsoleOutputStream stream = console.newOutputStream()) {
                        final Process akiProcess = akiProcessBuilder.start();
                        try (InputStreamReader inputStreamReader = new InputStreamReader(akiProcess.getInputStream());
                                OutputStream akiInput = akiProcess.getOutputStream()) {
                            // Output is copied one character at a time until end of stream, which
                            // comes when the process closes its output, so the job lasts as long
                            // as the process. Characters are decoded with the platform default
                            // charset.
                            int value = inputStreamReader.read();
                            while (value != -1) {
                                stream.write(String.valueOf((char) value));
                                value = inputStreamReader.read();
                            }
                        }
                    }
                } catch (final IOException e) {
                    Activator.log(e);
                    // Any I/O failure, including a failed process start, is logged and reported as
                    // a cancelled job.
                    return Status.CANCEL_STATUS;
                }
                return Status.OK_STATUS;
            }
        }.schedule();
    }

    private List<ISourceRoot> getSourceRoots(final ICProject project) {
        try {
            // A CModelException is treated as having no source roots, which makes execute stop
            // early.
            return Arrays.asList(project.getSourceRoots());
        } catch (final CModelException e) {
            return Collections.emptyList();
        }
    }

    @Override
    public Collection<Prerequisite> getPrerequisites(final IProject project) {
        // FilePresent checks for execfile.aki at the project root, the same file passed with -e.
        return Arrays.asList(new GCC(), new Python(), new CompilerFlags(project),
				new IsInstalledInProject(this, project, AKI_ARCHIVE_LOCATION, AKI_DIR),
				new LinuxPlatform(), new Spexsim(),
				new FilePresent(project.getFile(EXECFILE), project));
    }

    @Override
    public void install(final IProject project, final IProgressMonitor monitor) {
        createDirectory(project, AKI_DIR, monitor);
        extract(project, AKI_ARCHIVE_LOCATION, AKI_DIR);
    }

    @Override
    public String getName() {
        return "AKI Tool";
    }
}
