package tiny.lib.root;

import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

import tiny.lib.misc.embedded.Reflector;

/**
 * The hidden {@code android.os.ServiceManager}, reached through reflection: system services by name.
 */
public final class ServiceManagerRef {
    private static final Class<?> SERVICE_MANAGER = Reflector.loadClass("android.os.ServiceManager");

    /**
     * Stand-in part (see SystemServiceRunner): on this host the runner publishes its service in the
     * app's own process, and the host's ServiceManager does not keep added services, so the binders
     * added here are also kept here and answered by name.
     */
    private static final Map<String, IBinder> added = new HashMap<String, IBinder>();

    private ServiceManagerRef() {
    }

    public static IBinder getService(String name) {
        // The system registry is asked first; the local map answers only when that gives nothing.
        IBinder binder = Reflector.findMethod(SERVICE_MANAGER, "getService", String.class)
                .invokeSafely(null, name);
        if (binder == null) {
            // The runner thread adds names while connector threads read them, so both sides take
            // this lock.
            synchronized (added) {
                binder = added.get(name);
            }
        }
        return binder;
    }

    public static void addService(String name, IBinder service) {
        // The binder goes to the system registry and is also kept locally. A null service drops
        // the name from the local map.
        Reflector.findMethod(SERVICE_MANAGER, "addService", String.class, IBinder.class)
                .invokeSafely(null, name, service);
        synchronized (added) {
            if (service != null) {
                added.put(name, service);
            } else {
                added.remove(name);
            }
        }
    }
}
