/*
 * Looks up methods of one class through Reflector and stores each found method under a key made of
 * its name and parameter types, so repeat lookups skip reflection. Alternatives uses the same
 * cache: it holds an ordered list of signatures with their arguments, and invoke calls the first
 * one the class has.
 */
package tiny.lib.root;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import tiny.lib.misc.embedded.Reflector;

/**
 * Methods of one class, looked up once by name and parameter types.
 */
public class MethodCache {
    private final Class<?> clazz;
    /**
     * The key is the name followed by Arrays.toString of the parameter types, for example
     * "open[int, class java.lang.String]". The map's own monitor guards it.
     */
    private final HashMap<String, Reflector.ReflectedMethod> methods = new HashMap<String, Reflector.ReflectedMethod>();

    public MethodCache(Class<?> clazz) {
        this.clazz = clazz;
    }

    public Reflector.ReflectedMethod getMethod(String name, Class<?>... argTypes) throws NoSuchMethodException {
        final String key = name + Arrays.toString(argTypes);
        synchronized (methods) {
            Reflector.ReflectedMethod m = methods.get(key);
            if (m == null) {
                // When this throws, nothing is stored, so a later call for the same signature
                // looks it up again.
                m = Reflector.getMethod(clazz, name, argTypes);
                methods.put(key, m);
            }
            return m;
        }
    }

    /**
     * Starts a list of alternative signatures; invoke calls the first one that the class has.
     */
    public Alternatives firstOf() {
        return new Alternatives();
    }

    public class Alternatives {
        private final List<String> names = new ArrayList<String>();
        private final List<Class<?>[]> types = new ArrayList<Class<?>[]>();
        private final List<Object[]> args = new ArrayList<Object[]>();

        public Alternatives method(String name, Class<?>... argTypes) {
            names.add(name);
            types.add(argTypes);
            // Each entry starts with no arguments; args replaces the arguments of the entry added
            // last.
            args.add(new Object[0]);
            return this;
        }

        public Alternatives args(Object... values) {
            args.set(args.size() - 1, values);
            return this;
        }

        public Object invoke(Object target) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
            for (int i = 0; i < names.size(); i++) {
                final Reflector.ReflectedMethod m;
                try {
                    // A missing signature moves on to the next entry. Exceptions from the call
                    // itself propagate, and no later entry is tried.
                    m = getMethod(names.get(i), types.get(i));
                } catch (NoSuchMethodException e) {
                    continue;
                }
                return m.invokeOrThrow(target, args.get(i));
            }
            throw new NoSuchMethodException(names + " in " + clazz);
        }
    }
}
