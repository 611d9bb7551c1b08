package fennevio.apps.undelete.storage.sqlite.messaging;

import fennevio.apps.undelete.R;

public final class KnownApps {
    public static KnownApps INSTANCE;
    private static AppDataApplication[] APPS;

    static {
        new KnownApps();
    }

    private KnownApps() {
        INSTANCE = this;
        // Each entry's first argument is its type, from 0 to 3 in array order. A mask of 256 makes
        // valid always true, so every package passes. The providers have no icon of their own
        // resource: the package's icon, or the fallback icon when the package is missing.
        APPS = new AppDataApplication[]{(new AppDataApplication(0,
                "com.android.providers.contacts", R.string.appDataCallLogs, R.string.appDataCallLogsSummary,
                0, 0, 0, R.drawable.ic_app_not_found, null, 256, null)),
                (new AppDataApplication(1,
                        "com.android.providers.telephony", R.string.appDataSMS, R.string.appDataSMSSummary,
                        0, 0, 0, R.drawable.ic_app_not_found, null, 256, null)),
                (new AppDataApplication(2,
                        "com.whatsapp", 0, 0, 0,
                        R.string.appDataWhatsapp, R.string.appMissingDescription, R.drawable.ic_app_not_found, null, 256, null)),
                (new AppDataApplication(3,
                        "com.viber.voip", 0, 0, 0,
                        R.string.appDataViber, R.string.appMissingDescription, R.drawable.ic_app_not_found, null, 256, null))};
    }

    /**
     * Returns the shared array itself, so changes made by a caller are seen by every other caller.
     */
    public final AppDataApplication[] getApps() {
        return APPS;
    }

}
