package tiny.lib.root;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;

import tiny.lib.log.TinyLog;
import tiny.lib.misc.embedded.Reflector;

/**
 * Main of the root process: creates the service with the app's package context and publishes its
 * binder under {@link #getAppProcessName()}, where {@link ServiceConnector} looks it up.
 * <p>
 * args: the app's package name, then optionally the service id.
 */
public abstract class SystemServiceRunner {
    private Context packageContext;

    protected abstract void quitService(IInterface service) throws RemoteException;

    protected abstract int getServiceVersion(IInterface service) throws RemoteException;

    protected abstract IInterface asInterface(IBinder service);

    protected abstract Service createService(Context mainContext, int serviceId);

    protected abstract String getAppProcessName();

    public boolean onMain(String[] args) {
        try {
            // The thread may already have a looper, and preparing one twice throws.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            final Context mainContext = getSystemContext();
            // The two flags load the app's code into this context. A missing args[0] throws, is
            // caught below, and gives false.
            packageContext = mainContext.createPackageContext(args[0],
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            // A second argument that is not a number throws NumberFormatException, which also
            // gives false.
            final int serviceId = args.length > 1 ? Integer.parseInt(args[1]) : 0;

            final Service service = createService(mainContext, serviceId);
            // onCreate comes before onBind, as for a started service; the binder onBind returns is
            // what gets published.
            service.onCreate();
            final IBinder binder = service.onBind(new Intent());
            ServiceManagerRef.addService(getAppProcessName(), binder);
            TinyLog.infoFormatted("SystemServiceRunner: published %s", getAppProcessName());
        } catch (Exception e) {
            TinyLog.errorWithThrowable("SystemServiceRunner.onMain()", e);
            return false;
        }
        // Runs the service's messages and blocks for as long as the looper runs; true is returned
        // only after it quits.
        Looper.loop();
        return true;
    }

    /**
     * The process's context: the application's when the runner shares the app's process, else the
     * system context of a new main thread.
     */
    private static Context getSystemContext() {
        final Class<?> activityThread = Reflector.loadClass("android.app.ActivityThread");
        final Context app = Reflector.findMethod(activityThread, "currentApplication").invokeSafely(null);
        if (app != null) {
            return app;
        }
        // systemMain creates the ActivityThread, and the system context is then asked from that
        // instance.
        final Object thread = Reflector.findMethod(activityThread, "systemMain").invokeSafely(null);
        return Reflector.findMethod(activityThread, "getSystemContext").invokeSafely(thread);
    }

    protected boolean loadLibrary(String name) {
        try {
            System.loadLibrary(name);
            return true;
        } catch (Throwable e) {
            TinyLog.warnWithArgs("SystemServiceRunner", "loadLibrary(%s): %s", name, e);
            return false;
        }
    }

    protected Context getPackageContext() {
        return packageContext;
    }
}
