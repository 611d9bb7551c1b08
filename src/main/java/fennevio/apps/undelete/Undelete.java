/*
 * Android application class that wires app-wide services in onInit. It imports the app's DI
 * module, loads a native library, restores the default crash handler captured in onCreate, starts
 * crash reporting and analytics, and registers itself as the billing configuration. It also adds
 * the root-shell log collector.
 */
package fennevio.apps.undelete;

import android.content.Context;
import android.support.multidex.MultiDex;

import app.di.KodeinHolder;
import app.di.core.Module;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;

import fennevio.apps.undelete.util.LogCollectorKt;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import tiny.lib.billing.v3.IBillingConfiguration;
import tiny.lib.log.TinyLog;
import tiny.lib.misc.InitApplication;
import tiny.lib.misc.InstanceFactory;
import tiny.lib.misc.embedded.AbiLibraryFactory;
import tiny.lib.misc.embedded.MiscBase;
import tiny.lib.misc.shell.RootSession;
import tiny.lib.sync.DropboxManager;

public final class Undelete extends InitApplication implements IBillingConfiguration {
    private final String publicKey = "YOUR_BASE64_LICENSE_PUBLIC_KEY";
    private final byte[] salt = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Set only once, so later onCreate calls keep the first handler seen.
     */
    private Thread.UncaughtExceptionHandler uncaughtHandler;

    public String getPublicKey() {
        return publicKey;
    }

    public byte[] getSalt() {
        return salt;
    }

    public void onCreate() {
        // Remember the default handler before the base class initializes
        if (uncaughtHandler == null) {
            // Captured before super.onCreate so that whatever the base class installs does not
            // replace the value restored in onInit.
            uncaughtHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        super.onCreate();
    }

    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex needs the base context, so it must come after super.attachBaseContext.
        MultiDex.install((Context) this);
    }

    protected void onInit() {
        super.onInit();
        // The registry forwards to the default registrar, so AppModule bindings are available to
        // later resolve calls.
        KodeinHolder.getRegistry().importModule((Module) (new AppModule()));

        // Touch the user service early; failures are ignored
        try {
            this.getApplicationContext().getSystemService("user");
        } catch (Throwable ignored) {
        }

        // This throws UnsatisfiedLinkError if the library is absent, which aborts the rest of
        // onInit.
        System.loadLibrary("nutils");
        Thread.setDefaultUncaughtExceptionHandler(this.uncaughtHandler);
        TinyLog.setLevel(20);
        Fabric.with((Context) this, (Kit) (new Crashlytics()));
        Fabric.with((Context) this, (Kit) (new Answers()));
        InstanceFactory.bind(MiscBase.class, AbiLibraryFactory.class);
        // Lets code that looks up IBillingConfiguration receive this object and its getPublicKey
        // and getSalt values.
        InstanceFactory.bindInstance(IBillingConfiguration.class, this);
        TinyLog.excludeClass(LogCollectorKt.class);
        LogCollectorKt.addCollector((LogCollectorKt.ICollector) SystemLogCollector.INSTANCE);
        DropboxManager.setAppKeys("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
        RootSession.setQuiet(true);
    }

}
