package app.di.core;

/**
 * Interface for capabilities of being a factory initializer
 */
public interface FactoryBinder {
    /**
     * Register a factory for the given type
     * @param forType to use for resolving the instance
     * @param factoryCalledOnce the factory providing the instance
     */
    <R> void bindFactory(TypeToken<R> forType, c.e.a.a_2<? extends R> factoryCalledOnce);
}
