package ch.hsr.ifs.repara.air.tools;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;

/**
 * Finds the plug-in's consoles in the console manager, creating and adding them when missing.
 */
public class AirConsoleManager {

   public static final String AIR_CONSOLE = "AIR";

   /**
    * The console that RCPP2AIR and AIR2ReparaAttributes write to.
    */
   public static MessageConsole getConsole() {
      return findConsole(AIR_CONSOLE);
   }

   public static synchronized MessageConsole findConsole(String name) {
      IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
      for (IConsole console : manager.getConsoles()) {
         if (console instanceof MessageConsole && name.equals(console.getName())) {
            return (MessageConsole) console;
         }
      }
      MessageConsole console = new MessageConsole(name, null);
      manager.addConsoles(new IConsole[] { console });
      return console;
   }
}
