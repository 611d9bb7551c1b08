package app.di.core;

import kotlin.jvm.functions.Function0;

/**
 * Interface for capabilities of being a factory initializer
 */
public interface FactoryBinder {
    /**
     * Register a factory for the given type
     * @param forType to use for resolving the instance
     * @param factoryCalledOnce the factory providing the instance
     */
    <R> void bindFactory(TypeToken<R> forType, Function0<? extends R> factoryCalledOnce);
}
