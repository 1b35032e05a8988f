package ch.hsr.ifs.repara.air.tools;

import java.net.URL;

public class BundleHelper {

   /**
    * The entry's path below the root entry, as IsInstalledInProject names it: root "/res/tool/" and
    * entry "/res/tool/lib/a.txt" give "lib/a.txt".
    */
   public static String relativize(URL root, URL entry) {
      return entry.getFile().substring(root.getFile().length());
   }
}
