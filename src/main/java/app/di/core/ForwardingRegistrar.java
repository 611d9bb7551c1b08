/*
 * Passes every Registrar call unchanged to the wrapped registrar after rejecting null arguments
 * with Kotlin's parameter checks, which throw on null. A holder can therefore expose one fixed
 * object while the real behaviour lives in the inner registrar.
 */
package app.di.core;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Type;

/**
 * Registrar that forwards every call to an inner registrar
 */
public class ForwardingRegistrar implements Registrar {
    private final Registrar registrar;

    /**
     * @param registrar is the registrar to delegate to
     */
    public ForwardingRegistrar(Registrar registrar) {
        // A null registrar fails here at construction rather than at the first forwarded call.
        Intrinsics.checkParameterIsNotNull(registrar, "registrar");
        this.registrar = registrar;
    }

    @Override
    public <R> R resolve(Type forType) {
        Intrinsics.checkParameterIsNotNull(forType, "forType");
        return registrar.resolve(forType);
    }

    @Override
    public void importModule(Module submodule) {
        Intrinsics.checkParameterIsNotNull(submodule, "submodule");
        registrar.importModule(submodule);
    }

    /**
     * Both arguments are checked before delegating, so the inner registrar never receives a null
     * type or factory.
     */
    @Override
    public <R> void bindFactory(TypeToken<R> forType, Function0<? extends R> factoryCalledOnce) {
        Intrinsics.checkParameterIsNotNull(forType, "forType");
        Intrinsics.checkParameterIsNotNull(factoryCalledOnce, "factoryCalledOnce");
        registrar.bindFactory(forType, factoryCalledOnce);
    }
}
