/*
 * Reflection helpers that search a class and then its superclasses for declared methods and
 * fields, and wrap each hit in a holder that makes it accessible and records isPresent. findMethod
 * and findField return shared NO_* sentinels when nothing matches, while getMethod throws instead.
 * The holders' get, getInt and invokeSafely log failures through TinyLog and return null or 0
 * rather than throwing. invokeOrThrow lets invocation exceptions reach the caller.
 */
package tiny.lib.misc.embedded;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import tiny.lib.log.TinyLog;

public class Reflector {
    /**
     * These sentinels wrap null, so their isPresent is false; callers should test isPresent before
     * touching the member.
     */
    public static final ReflectedConstructor NO_CONSTRUCTOR = new ReflectedConstructor(null);
    public static final ReflectedMethod NO_METHOD = new ReflectedMethod(null);
    public static final ReflectedField NO_FIELD = new ReflectedField(null);

    public static class ReflectedField {
        public final boolean isPresent;
        public final Field field;

        /**
         * setAccessible lets private and protected fields found by findField be read.
         */
        public ReflectedField(Field field) {
            this.isPresent = field != null;
            this.field = field;
            if (this.field != null) {
                this.field.setAccessible(true);
            }
        }

        @SuppressWarnings("unchecked")
        public <T> T get(Object o) {
            T result = null;
            try {
                // On NO_FIELD the null field makes this throw NullPointerException, which is
                // caught below, so the result is null.
                result = (T) (field.get(o));
            } catch (Exception e) {
                TinyLog.errorWithThrowableFormatted("Reflector.F(%s).get(%s)", e,
                        field != null ? field.getName() : null, o);
            }
            return result;
        }

        /**
         * Any failure returns 0, including an absent field or a non-int type, so a stored 0 looks
         * the same as a failure.
         */
        public int getInt(Object o) {
            int result = 0;
            try {
                result = field.getInt(o);
            } catch (Exception e) {
                TinyLog.errorWithThrowableFormatted("Reflector.F(%s).getInt(%s)", e,
                        field != null ? field.getName() : null, o);
            }
            return result;
        }
    }

    public static class ReflectedConstructor {
        public final boolean isPresent;
        public final Constructor constructor;

        ReflectedConstructor(Constructor constructor)
        {
            this.isPresent = constructor != null;
            this.constructor = constructor;
            if (this.constructor != null)
            {
                this.constructor.setAccessible(true);
                return;
            }
        }
    }

    public static class ReflectedMethod {
        public final boolean isPresent;
        public final Method method;

        ReflectedMethod(Method method)
        {
            this.isPresent = method != null;
            this.method = method;
            if (this.method != null)
            {
                this.method.setAccessible(true);
                return;
            }
        }

        /**
         * An absent method is skipped without logging. An exception thrown by the target is
         * logged, and the result is null. A primitive return arrives boxed, and a wrong T only
         * fails at the caller's assignment because the cast is unchecked.
         */
        @SuppressWarnings("unchecked")
        public <T> T invokeSafely(Object target, Object... args) {
            Object result = null;
            if (this.isPresent) {
                try {
                    result = this.method.invoke(target, args);
                } catch (Exception e) {
                    TinyLog.errorWithThrowableFormatted("Method.M(%s).invoke(%s): ", e,
                            method != null ? method.getName() : null, target);
                }
            }
            return (T) result;
        }

        @SuppressWarnings("unchecked")
        public <T> T invokeOrThrow(Object target, Object... args) throws IllegalAccessException, InvocationTargetException {
            T result = null;
            if (this.method != null) {
                result = (T) this.method.invoke(target, args);
            }
            return result;
        }
    }

    /**
     * Tries getDeclaredMethod at each level, starting at clazz, so private methods inherited from
     * a superclass are found. For example, if Child extends Base and only Base declares the
     * method, Child fails and Base matches. Object is tried last. An interface or a null clazz
     * ends through the null check after a NullPointerException.
     */
    public static ReflectedMethod findMethod(Class<?> clazz, String methodName, Class<?>... argTypes) {
        ReflectedMethod result;
        Class<?> cls = clazz;
        while (true) {
            try {
                result = new ReflectedMethod(cls.getDeclaredMethod(methodName, argTypes));
                break;
            } catch (Exception e) {
                if (cls == null || cls == Object.class) {
                    return NO_METHOD;
                }
                cls = cls.getSuperclass();
            }
        }
        return result;
    }

    /**
     * Walks the same chain as findMethod but throws when nothing matches. The message names the
     * last class tried, such as Object or null, not clazz.
     */
    public static ReflectedMethod getMethod(Class<?> clazz, String methodName, Class<?>... argTypes)
            throws NoSuchMethodException {
        Class<?> cls = clazz;
        while (true) {
            try {
                return new ReflectedMethod(cls.getDeclaredMethod(methodName, argTypes));
            } catch (Exception e) {
                if (cls == null || cls == Object.class) {
                    throw new NoSuchMethodException(String.format("Method %s not found in class %s",
                            methodName, cls != null ? cls.getSimpleName() : null));
                }
                cls = cls.getSuperclass();
            }
        }
    }

    /**
     * Walks the superclasses like findMethod but returns NO_FIELD as soon as the next class would
     * be Object, so Object's own fields are never searched. A null clazz skips the loop.
     */
    public static ReflectedField findField(Class<?> clazz, String fieldName) {
        Class<?> cls = clazz;
        while (cls != null) {
            try {
                return new ReflectedField(cls.getDeclaredField(fieldName));
            } catch (Exception e) {
                cls = cls.getSuperclass();
                if (cls == Object.class) {
                    return NO_FIELD;
                }
            }
        }
        return NO_FIELD;
    }

    /**
     * Returns null when the class cannot be found or loaded; Class.forName also initialises the
     * class.
     */
    public static Class<?> loadClass(String className) {
        Class<?> cls2 = null;
        try {
            cls2 = Class.forName(className);
        } catch (Exception e) {
            return cls2;
        }
        return cls2;
    }

    public static Class<?> loadClassInPackage(String packageName, String className) {
        // Joins with a dot, so "a.b" and "C" become "a.b.C".
        return loadClass(packageName + "." + className);
    }
}
