// Stand-in for CDT's org.eclipse.cdt.utils.spawner.ProcessFactory, which CommandLauncher calls and
// the served CDT core jar lacks: hands on to the JDK's process API.
package org.eclipse.cdt.utils.spawner;

import java.io.File;
import java.io.IOException;

public class ProcessFactory {

   private static final ProcessFactory instance = new ProcessFactory();

   public static ProcessFactory getFactory() {
      return instance;
   }

   /**
    * As Runtime.exec: a null envp inherits this process's environment, any other replaces it.
    */
   public Process exec(String[] cmdarray, String[] envp, File dir) throws IOException {
      ProcessBuilder builder = new ProcessBuilder(cmdarray).directory(dir);
      if (envp != null) {
         builder.environment().clear();
         for (String variable : envp) {
            int eq = variable.indexOf('=');
            if (eq > 0) {
               builder.environment().put(variable.substring(0, eq), variable.substring(eq + 1));
            }
         }
      }
      return builder.start();
   }
}
