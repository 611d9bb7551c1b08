package tiny.lib.root;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import tiny.lib.log.TinyLog;
import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.shell.RootSession;
import tiny.lib.misc.shell.RootSessionTypes;

/**
 * The app's side of a root service: finds the service by name, and starts its runner as root when
 * it isn't running (or runs an older version).
 */
public abstract class ServiceConnector {
    private static final long START_TIMEOUT = 15000;

    private final boolean local;
    private IInterface service;

    public ServiceConnector(boolean local) {
        this.local = local;
    }

    public abstract int getVersion(IInterface stub);

    protected abstract IInterface asInterface(IBinder binder);

    protected abstract Class<?> getServiceClass();

    protected abstract String getServiceName();

    protected abstract int getLatestVersion();

    /**
     * The service, started first if needed.
     *
     * @throws RemoteException when root is refused or the service does not come up.
     */
    public synchronized IInterface getService() throws RemoteException {
        // A bound service whose binder has died counts as unbound, so it is looked up again.
        if (isBound()) {
            return service;
        }
        service = find();
        // find() also gives null for a service running an older version, which makes it start
        // again.
        if (service == null) {
            start();
            final long end = System.nanoTime() + START_TIMEOUT * 1000000L;
            // nanoTime does not jump with the wall clock. At 50 ms per poll this is about 300
            // tries before giving up.
            while (service == null && System.nanoTime() < end) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // The interrupt flag is set again so the caller still sees it. The loop then
                    // ends, and a still-missing service throws below.
                    Thread.currentThread().interrupt();
                    break;
                }
                service = find();
            }
            if (service == null) {
                throw new RemoteException("Service " + getServiceName() + " did not start");
            }
        }
        return service;
    }

    public synchronized boolean isBound() {
        return service != null && service.asBinder().isBinderAlive();
    }

    public synchronized IInterface getServiceInstance() {
        return service;
    }

    /**
     * The published service, if it answers with the latest version.
     */
    private IInterface find() {
        final IBinder binder = ServiceManagerRef.getService(getServiceName());
        if (binder == null || !binder.isBinderAlive()) {
            return null;
        }
        final IInterface s = asInterface(binder);
        // An older version counts as absent.
        return getVersion(s) >= getLatestVersion() ? s : null;
    }

    private void start() throws RemoteException {
        if (!local) {
            // Root is asked for for real: a root shell must answer as uid 0.
            final RootSession session = RootSession.open();
            try {
                final RootSessionTypes.CommandResult r = session.execute("id -u");
                // Only a zero exit whose first output line trims to "0" counts as root; no output
                // is a refusal.
                if (r.exitCode != 0 || r.stdoutLines.isEmpty() || !"0".equals(r.stdoutLines.get(0).trim())) {
                    throw new RemoteException("Root access refused");
                }
            } finally {
                // Closed even when the check throws.
                session.close();
            }
        }
        // Stand-in for starting the runner class as a root process (app_process under su): this
        // host has neither app_process nor binder between processes, so the runner runs on its own
        // thread in this process and publishes its service by name as it would there.
        final SystemServiceRunner runner;
        try {
            // Needs a public no-argument constructor. Any failure here, including a class that
            // isn't a SystemServiceRunner, becomes a RemoteException.
            runner = (SystemServiceRunner) getServiceClass().newInstance();
        } catch (Exception e) {
            TinyLog.errorWithThrowable("ServiceConnector.start()", e);
            throw new RemoteException(e.toString());
        }
        // Only the package name is passed, so the runner uses service id 0.
        final String[] args = {AppContext.getPackageName()};
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runner.onMain(args);
            }
        }, getServiceName());
        // onMain ends in Looper.loop(), which does not return. A daemon thread keeps it from
        // holding the process open.
        thread.setDaemon(true);
        thread.start();
    }
}
