package tiny.lib.root;

import android.app.Service;
import android.content.Context;

/**
 * A service that a {@link SystemServiceRunner} creates in its root process and publishes by name,
 * instead of being started by the system.
 */
public abstract class RootService extends Service {
    private final int serviceId;

    public RootService(Context context, int serviceId) {
        // The system never attaches a context to this instance, so it is attached here; every
        // Context call of the service goes to it.
        attachBaseContext(context);
        this.serviceId = serviceId;
    }

    public Context getContext() {
        return getBaseContext();
    }

    public int getServiceId() {
        return serviceId;
    }
}
