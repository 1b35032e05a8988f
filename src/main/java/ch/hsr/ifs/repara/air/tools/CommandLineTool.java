package ch.hsr.ifs.repara.air.tools;

import ch.hsr.ifs.repara.air.tools.prereqs.Prerequisite;

import java.util.Collection;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A tool run against one project. Callers can check getPrerequisites and call install before
 * execute.
 */
public interface CommandLineTool {
   /**
    * Execute the command line tool on the given project.
    * 
    * @param project
    *           the project
    * @param monitor
    *           the monitor to be used if relevant
    */
   void execute(IProject project, IProgressMonitor monitor);

   /**
    * Installs the command line tool.
    * 
    * @param project
    *           the project
    * @param monitor
    *           the monitor to be used if relevant
    */
   void install(IProject project, IProgressMonitor monitor);


   /**
    * Returns the prerequisites for executing the command line tool on the
    * given project.
    * 
    * @param project
    *           the project the tool has to be executed on
    * 
    * @return a collection of prerequisites and their matching state
    */
   Collection<Prerequisite> getPrerequisites(IProject project);

   /**
    * Returns the name of the CLI tool.
    * 
    * @return the name of the CLI tool.
    */
   String getName();

}
