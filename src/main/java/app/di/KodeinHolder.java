package app.di;

import app.di.impl.registry.DefaultRegistrar;
import app.di.core.ForwardingRegistrar;

/**
 * Holds the application-wide registrar, which forwards to a default registrar.
 */
public final class KodeinHolder {
    /**
     * Created once when the class initializes; every caller shares this same forwarder around one
     * default registrar.
     */
    private static volatile ForwardingRegistrar registry = new ForwardingRegistrar(new DefaultRegistrar());

    public static final ForwardingRegistrar getRegistry() {
        return registry;
    }
}
