package app.di.core;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Token for T, taken from the generic superclass of an anonymous or named subclass, so that
 * generic arguments survive erasure: {@code new TypeReference<List<String>>() {}}.
 */
public abstract class TypeReference<T> implements TypeToken<T> {
    private final Type type;

    protected TypeReference() {
        // Only the direct superclass is looked at, so a subclass of a subclass that gives no type
        // argument of its own fails here.
        Type superType = getClass().getGenericSuperclass();
        if (!(superType instanceof ParameterizedType)) {
            throw new ModuleException("TypeReference must be subclassed with a type argument");
        }
        // Index 0 is T, the only type parameter of TypeReference.
        type = ((ParameterizedType) superType).getActualTypeArguments()[0];
    }

    @Override
    public Type getType() {
        return type;
    }
}
