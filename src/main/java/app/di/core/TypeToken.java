package app.di.core;

import java.lang.reflect.Type;

/**
 * Carries the full, non-erased generic type of T
 */
public interface TypeToken<T> {
    /**
     * May be a parameterized type, not just a Class, since generics are kept.
     */
    Type getType();
}
