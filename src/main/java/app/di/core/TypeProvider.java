package app.di.core;

import java.lang.reflect.Type;

/**
 * Interface to access dependency value with a specific type
 * @see Registrar
 */
public interface TypeProvider {
    /**
     * Resolve & return the value of the type
     * @param forType is a desired instance type
     * @return an object bound to the type
     */
    <R> R resolve(Type forType);
}
