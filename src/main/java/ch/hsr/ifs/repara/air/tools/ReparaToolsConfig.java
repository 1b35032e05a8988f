/*
 * Defines the preference keys and default values for the tool settings, and reads the current
 * values from the Activator's preference store. Activator registers the defaults at plug-in start,
 * so a key the user never changed reads back its default here. Every getter needs the plug-in to
 * be started.
 */
package ch.hsr.ifs.repara.air.tools;

import org.eclipse.jface.preference.IPreferenceStore;

public class ReparaToolsConfig {
   public static final String AIR_TOOLS_DIRECTORY_ID             = "ch.hsr.ifs.repara.air.tools.airtoolsdirectoryid";
   public static final String USE_AIR_FOR_KERNEL_ID_ID           = "ch.hsr.ifs.repara.air.tools.useairforkernelid";
   public static final String PARSE_TEMPLATES_IN_AIR_ID           = "ch.hsr.ifs.repara.air.tools.parsetemplatesinairid";
   public static final String ERROR_THRESHOLD_FOR_AIR_ID         = "ch.hsr.ifs.repara.air.tools.errorthresholdforairid";
   public static final String ERROR_THRESHOLD_NUMBER_FOR_AIR_ID  = "ch.hsr.ifs.repara.air.tools.errorthresholdnumberforairid";

   public static final String AKI_TOOL_KERNEL_ANNOTATION_ID      = "ch.hsr.ifs.repara.air.tools.aki.annotation";
   public static final String AKI_TOOL_THRESHOLD_ID              = "ch.hsr.ifs.repara.air.tools.aki.threshold";
   public static final String AKI_TOOL_SPEXSIM_PATH_ID           = "ch.hsr.ifs.repara.air.tools.aki.spexsimpath";

   public static final String GCC_VERSION_ID                     = "ch.hsr.ifs.repara.air.tools.gccversionid";

   /**
    * Default tool directory name, returned by getToolsDirectory and, through it, by
    * CliToolBase.toolDirectory().
    */
   public static final String AIR_TOOLS_DIRECTORY_DEFAULT        = ".checkair";
   public static final boolean USE_AIR_FOR_KERNEL_ID_DEFAULT     = false;
   public static final boolean PARSE_TEMPLATES_IN_AIR_DEFAULT     = true;
   public static final boolean ERROR_THRESHOLD_FOR_AIR_DEFAULT   = false;
   public static final int ERROR_THRESHOLD_NUMBER_FOR_AIR_DEFAULT = 5000;

   public static final String AKI_TOOL_KERNEL_ANNOTATION_DEFAULT = "innermost";
   public static final String AKI_TOOL_SPEXSIM_PATH_DEFAULT      = "/usr/local/spexsim";
   public static final int AKI_TOOL_THRESHOLD_DEFAULT            = 1;

   /**
    * Evaluates to 600 * 100 = 60000 and is read back as an int by gccVersion.
    */
   public static final int GCC_VERSION_DEFAULT                   = 600 * 100;

   /**
    * Each getter reads the live store value, so a change the user makes shows up on the next call.
    */
   public static boolean useAirForKernelId() {
      return getPreferenceStore().getBoolean(USE_AIR_FOR_KERNEL_ID_ID);
   }

   public static boolean parseTemplatesInAir() {
      return getPreferenceStore().getBoolean(PARSE_TEMPLATES_IN_AIR_ID);
   }

   public static boolean useErrorThresholdForAir() {
      return getPreferenceStore().getBoolean(ERROR_THRESHOLD_FOR_AIR_ID);
   }

   /**
    * The count and the on/off switch read by useErrorThresholdForAir are separate keys, with
    * defaults of 5000 and false.
    */
   public static int numberOfErrorsBeforeFail() {
      return getPreferenceStore().getInt(ERROR_THRESHOLD_NUMBER_FOR_AIR_ID);
   }

   public static int getAKIThreshold() {
      return getPreferenceStore().getInt(AKI_TOOL_THRESHOLD_ID);
   }

   public static String getKernelAnnotation() {
      return getPreferenceStore().getString(AKI_TOOL_KERNEL_ANNOTATION_ID);
   }

   /**
    * Every getter goes through here, so each call fetches the store from the running plug-in
    * instance.
    */
   private static IPreferenceStore getPreferenceStore() {
      return Activator.getDefault().getPreferenceStore();
   }

   public static String getToolsDirectory() {
      return getPreferenceStore().getString(AIR_TOOLS_DIRECTORY_ID);
   }

   public static String spexsimBinary() {
      return getPreferenceStore().getString(AKI_TOOL_SPEXSIM_PATH_ID);
   }

   public static int gccVersion() {
      return getPreferenceStore().getInt(GCC_VERSION_ID);
   }
}
