package app.di.impl.registry;

import app.di.core.Module;
import app.di.core.ModuleException;
import app.di.core.Registrar;
import app.di.core.TypeToken;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Registrar keyed on the full type of each token; a factory runs on the first resolve of its type
 * and the instance it made is handed back from then on.
 */
public class DefaultRegistrar implements Registrar {
    /**
     * Both maps are keyed on the token's Type, so bindFactory and resolve must use tokens of the
     * very same Type.
     */
    private final Map<Type, Function0<?>> factories = new HashMap<>();
    private final Map<Type, Object> instances = new HashMap<>();

    @Override
    public synchronized <R> void bindFactory(TypeToken<R> forType, Function0<? extends R> factoryCalledOnce) {
        Intrinsics.checkParameterIsNotNull(forType, "forType");
        Intrinsics.checkParameterIsNotNull(factoryCalledOnce, "factoryCalledOnce");
        // A new binding replaces the old one, and the instance the old one made
        factories.put(forType.getType(), factoryCalledOnce);
        instances.remove(forType.getType());
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <R> R resolve(Type forType) {
        Intrinsics.checkParameterIsNotNull(forType, "forType");
        // containsKey rather than a null check, so a null that a factory returned is cached too
        // and the factory is not run again.
        if (instances.containsKey(forType)) {
            return (R) instances.get(forType);
        }
        Function0<?> factory = factories.get(forType);
        if (factory == null) {
            throw new ModuleException("No binding for " + forType.getTypeName());
        }
        // The factory runs under this registrar's lock. Since the lock is reentrant, it may
        // resolve other types on the same thread. If it throws, nothing is cached and the next
        // resolve runs it again.
        Object instance = factory.invoke();
        instances.put(forType, instance);
        return (R) instance;
    }

    @Override
    public void importModule(Module submodule) {
        Registrar.RegistrarDefaults.importModule(this, submodule);
    }
}
