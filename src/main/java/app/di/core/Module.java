package app.di.core;

import kotlin.jvm.internal.Intrinsics;

/**
 * Unit of configuration that can be imported into a {@link Registrar}
 */
public interface Module {
    /**
     * Registers this module's elements
     * @param intoModule should be used to register new elements
     */
    void register(Registrar intoModule);

    /**
     * Called when the module is imported into a registrar
     */
    void onImport(Registrar registrar);

    public final class ModuleDefaults {
        /**
         * Default behaviour: delegate to {@link Module#register(Registrar)}
         */
        public static void registerInto(Module self, Registrar intoModule) {
            Intrinsics.checkParameterIsNotNull(intoModule, "intoModule");
            // Only register is called here; onImport is left to the registrar's import path, so
            // neither default triggers the other.
            self.register(intoModule);
        }
    }
}
