/*
 * Manages the plug-in's life cycle as an OSGi bundle activator. start publishes the running
 * instance in a static field and registers a default value for each preference key in
 * ReparaToolsConfig, and stop clears that field. The static log helpers and getOrDefault reach the
 * plug-in log and preference store through that instance. They therefore work only between start
 * and stop, when getDefault() is non-null.
 */
package ch.hsr.ifs.repara.air.tools;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle.
 */
public class Activator extends AbstractUIPlugin {

    /**
     * The plug-in ID.
     */
    public static final String PLUGIN_ID = "ch.hsr.ifs.repara.air.tools";

    /** The shared instance. */
    private static Activator plugin;

    /**
     * Registers defaults so that reading a key the user never set yields these values instead of
     * the store's empty or zero value. setDefault leaves values the user has already stored
     * untouched.
     */
    private void loadDefaultPreferences() {
        IPreferenceStore store = getPreferenceStore();
        store.setDefault(ReparaToolsConfig.AIR_TOOLS_DIRECTORY_ID, ReparaToolsConfig.AIR_TOOLS_DIRECTORY_DEFAULT);
        store.setDefault(ReparaToolsConfig.USE_AIR_FOR_KERNEL_ID_ID, ReparaToolsConfig.USE_AIR_FOR_KERNEL_ID_DEFAULT);
        store.setDefault(ReparaToolsConfig.PARSE_TEMPLATES_IN_AIR_ID, ReparaToolsConfig.PARSE_TEMPLATES_IN_AIR_DEFAULT);
        store
                .setDefault(ReparaToolsConfig.ERROR_THRESHOLD_FOR_AIR_ID, ReparaToolsConfig.ERROR_THRESHOLD_FOR_AIR_DEFAULT);
        store.setDefault(ReparaToolsConfig.ERROR_THRESHOLD_NUMBER_FOR_AIR_ID,
                ReparaToolsConfig.ERROR_THRESHOLD_NUMBER_FOR_AIR_DEFAULT);

        store.setDefault(ReparaToolsConfig.AKI_TOOL_KERNEL_ANNOTATION_ID, ReparaToolsConfig.AKI_TOOL_KERNEL_ANNOTATION_DEFAULT);
        store.setDefault(ReparaToolsConfig.AKI_TOOL_THRESHOLD_ID, ReparaToolsConfig.AKI_TOOL_THRESHOLD_DEFAULT);
        store.setDefault(ReparaToolsConfig.AKI_TOOL_SPEXSIM_PATH_ID, ReparaToolsConfig.AKI_TOOL_SPEXSIM_PATH_DEFAULT);

        store.setDefault(ReparaToolsConfig.GCC_VERSION_ID, ReparaToolsConfig.GCC_VERSION_DEFAULT);
    }

    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext
     * )
     */
    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Published right after the base start so the static helpers and the ReparaToolsConfig
        // getters can reach this instance, and the defaults are in place before start returns.
        plugin = this;
        loadDefaultPreferences(); // Load default plugin preferences here
    }

    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext
     * )
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        // Cleared before the base stop. After this, the static helpers find no instance and throw
        // a NullPointerException.
        plugin = null;
        super.stop(context);
    }

    /**
     * Returns the shared instance.
     * 
     * @return the shared instance
     */
    public static Activator getDefault() {
        return plugin;
    }

    public static void log(final IStatus status) {
        Activator.getDefault().getLog().log(status);
    }

    public static void logError(final String message) {
        log(new Status(IStatus.ERROR, PLUGIN_ID, message));
    }

    public static void logInfo(final String message) {
        log(new Status(IStatus.INFO, PLUGIN_ID, message));
    }

    public static void logWarning(final String message) {
        log(new Status(IStatus.WARNING, PLUGIN_ID, message));
    }

    /**
     * Wraps any throwable as an ERROR status with the fixed message "Internal Error" and code 1.
     * The throwable is kept, so its stack trace reaches the log.
     */
    public static void log(final Throwable e) {
        log(new Status(IStatus.ERROR, PLUGIN_ID, 1, "Internal Error", e));
    }

    /**
     * Reads the stored string for ID. When that string is empty, it returns the default registered
     * in the store for the same ID.
     */
    public static String getOrDefault(String ID, String defaultValue) {
        String result = Activator.getDefault().getPreferenceStore().getString(ID);
        if ("".equals(result)) {
            result = Activator.getDefault().getPreferenceStore().getDefaultString(ID);
        }
        return result;
    }
}
