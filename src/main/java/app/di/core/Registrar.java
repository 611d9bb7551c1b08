package app.di.core;

import kotlin.jvm.internal.Intrinsics;

/**
 * Registrar that can both resolve dependencies and bind factories,
 * and into which Modules can be imported
 *
 * @see Module
 */
public interface Registrar extends TypeProvider, FactoryBinder {
    /**
     * Import a module into this registrar
     * @param submodule to import
     */
    void importModule(Module submodule);

    public final class RegistrarDefaults {
        /**
         * Default behaviour: let the module handle its own import
         */
        public static void importModule(Registrar registrar, Module submodule) {
            Intrinsics.checkParameterIsNotNull(submodule, "submodule");
            // The module receives exactly the registrar passed in, which may be the inner one when
            // wrapped by a forwarder.
            submodule.onImport(registrar);
        }
    }
}
