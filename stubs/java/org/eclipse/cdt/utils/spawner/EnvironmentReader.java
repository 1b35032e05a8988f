// Stand-in for CDT's org.eclipse.cdt.utils.spawner.EnvironmentReader, which CommandLauncher calls
// and the served CDT core jar lacks: reads this process's environment.
package org.eclipse.cdt.utils.spawner;

import java.util.Properties;

public class EnvironmentReader {

   public static Properties getEnvVars() {
      Properties variables = new Properties();
      variables.putAll(System.getenv());
      return variables;
   }

   public static String getEnvVar(String key) {
      return System.getenv(key);
   }
}
