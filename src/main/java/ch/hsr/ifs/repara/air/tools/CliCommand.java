/*
 * Runs an external executable through the CDT command launcher and streams its standard output and
 * standard error into an Eclipse message console. Arguments are collected through the constructor
 * or addArgument before execute is called. execute returns true once the process has been launched
 * and read to the end. It returns false when launch fails or a CoreException or IOException
 * occurs, and it logs the reason.
 */
package ch.hsr.ifs.repara.air.tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.CommandLauncher;
import org.eclipse.cdt.core.ICommandLauncher;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.ui.console.IOConsoleOutputStream;
import org.eclipse.ui.console.MessageConsole;

public class CliCommand {

    private final IPath       executable;
    private final List<String> arguments;
    public CliCommand(IPath executable) {
        this(executable, new ArrayList<String>());
    }

    /**
     * The list is stored as passed, not copied, so addArgument appends to the caller's list.
     */
    public CliCommand(IPath executable, List<String> arguments) {
        this.executable = executable;
        this.arguments = arguments;
    }

    public void addArgument(String argument) {
        arguments.add(argument);
    }

    public boolean execute(IProject project, IProgressMonitor monitor, MessageConsole console) {
        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }

        IPath commandPath = this.executable;
        String[] commandArgs = this.arguments.toArray(new String[this.arguments.size()]);
        String[] commandEnv = new String[0];
        // The directory holding the executable becomes the working directory, e.g.
        // /opt/tools/bin/runner runs in /opt/tools/bin.
        IPath workingDirectory = this.executable.removeLastSegments(1);

        try {
            // The total work of 100 is split evenly: 50 for launching and 50 for waiting on and
            // reading the process output.
            monitor.beginTask("Launching " + this.executable.lastSegment(), 100); //$NON-NLS-1$
            IOConsoleOutputStream out = console.newOutputStream();
            IOConsoleOutputStream err = console.newOutputStream();

            try {
                ICommandLauncher launcher = new CommandLauncher();
                launcher.showCommand(true);
                launcher.setProject(project);

                Process p = launcher.execute(commandPath, commandArgs, commandEnv, workingDirectory, new SubProgressMonitor(monitor, 50));
                // A null process means the launcher could not start the command, so its error
                // message is logged and false is returned.
                if (p != null) {
                    // Close the input of the process since we will never write to
                    // it
                    try {
                        // Stdin is closed because nothing is ever written to it. Any failure while
                        // closing is ignored so that it cannot stop the output from being read.
                        p.getOutputStream().close();
                    } catch (Throwable e) { }

                    try {
                        launcher.waitAndRead(out, err, new SubProgressMonitor(monitor,
                                50));
                    } finally {
                        // The process is destroyed even when waitAndRead throws.
                        p.destroy();
                    }
                } else {
                    Activator.log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, String.format("Unable to launch external tool '%s': %s", commandPath,
                            launcher.getErrorMessage())));
                    return false;
                }
            } finally {

                monitor.done();
                if (!out.isClosed()) {
                    out.close();
                }
                if (!err.isClosed()) {
                    err.close();
                }
            }
        } catch (CoreException | IOException e) {
            Activator.log(e);
            return false;
        }
        return true;
    }

}
