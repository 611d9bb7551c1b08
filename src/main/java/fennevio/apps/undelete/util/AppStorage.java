/*
 * Provides five fixed key strings (app name, package info, resolved, type, file name) through
 * getters on a single instance that is created when the class loads.
 */
package fennevio.apps.undelete.util;

public final class AppStorage {
    /**
     * Set by the constructor that the static block runs; the static block must stay below this
     * initializer, or the later null initializer would overwrite the instance.
     */
    public static AppStorage INSTANCE = null;
    private static String appNameKey;
    private static String appPackageInfoKey;
    private static String appResolvedKey;
    private static String appTypeKey;
    private static String fileNameKey;

    static {
        // Creating the single instance fills in the keys
        new AppStorage();
    }

    private AppStorage() {
        INSTANCE = this;
        appResolvedKey = "app_resolved";
        fileNameKey = "file_name";
        appTypeKey = "app_type";
        appPackageInfoKey = "app_package_info";
        appNameKey = "app_name";
    }

    public final String getAppResolvedKey() {
        return appResolvedKey;
    }

    public final String getFileNameKey() {
        return fileNameKey;
    }

    public final String getAppTypeKey() {
        return appTypeKey;
    }

    public final String getAppPackageInfoKey() {
        return appPackageInfoKey;
    }

    public final String getAppNameKey() {
        return appNameKey;
    }
}
