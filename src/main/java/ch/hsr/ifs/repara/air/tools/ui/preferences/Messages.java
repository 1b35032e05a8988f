/*
 * Exposes the preference page's localized texts as static strings that the NLS loader fills from
 * the named message bundle when the class loads.
 */
package ch.hsr.ifs.repara.air.tools.ui.preferences;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    private static final String BUNDLE_NAME = "ch.hsr.ifs.repara.air.tools.ui.preferences.messages"; //$NON-NLS-1$

    /**
     * Each public static field receives the bundle entry whose key equals the field name, so
     * renaming a field requires renaming its key in the bundle.
     */
    public static String        AIR_Tools_GCC_VERSION_PATTERN;
    public static String AIR_Tools_USE_AIR_ONLY_ON_LINUX_TOOLTIP;
    public static String AIR_Tools_INSTALLATION_DIRECTORY_NAME;
    public static String AIR_Tools_USE_AIR_FOR_KERNEL_NAME;
    public static String AIR_Tools_PARSE_TEMPLATES_IN_AIR_NAME;
    public static String AIR_Tools_ERROR_THRESHOLD_FOR_AIR_NAME;
    public static String AIR_Tools_ERROR_THRESHOLD_NUMBER_FOR_AIR_NAME;
    public static String AIR_Tools_AKI_TOOL_KERNEL_ANNOTATION_NAME;
    public static String AIR_Tools_GCC_VERSION_NAME;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Private so the class is used only through its static fields.
     */
    private Messages() {}
}
