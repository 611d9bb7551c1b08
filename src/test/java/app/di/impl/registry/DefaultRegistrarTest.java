/*
 * Tests DefaultRegistrar. A module's factories are imported, and each resolved type is built once
 * and then reused. Bindings differ by type argument, and resolving an unbound type fails with
 * ModuleException.
 */
package app.di.impl.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import app.di.core.Module;
import app.di.core.ModuleException;
import app.di.core.Registrar;
import app.di.core.TypeReference;

public class DefaultRegistrarTest {
    private final DefaultRegistrar registrar = new DefaultRegistrar();
    /**
     * Counts the calls of the List<String> factory. JUnit creates a new instance for each test, so
     * each test starts with a fresh registrar and a count of zero.
     */
    private int made;

    @Test
    public void factoryRunsOnceAndTypeArgumentsKeepBindingsApart() {
        registrar.importModule(new Module() {
            @Override
            public void register(Registrar into) {
                into.bindFactory(new TypeReference<List<String>>() {}, () -> { made++; return new ArrayList<String>(); });
                into.bindFactory(new TypeReference<List<Integer>>() {}, () -> new ArrayList<Integer>());
            }

            @Override
            public void onImport(Registrar registrar) {
                ModuleDefaults.registerInto(this, registrar);
            }
        });
        Object strings = registrar.resolve(new TypeReference<List<String>>() {}.getType());
        assertSame(strings, registrar.resolve(new TypeReference<List<String>>() {}.getType()));
        assertEquals(1, made);
        // List<Integer> has its own binding, so it resolves to a different object than
        // List<String>.
        assertEquals(false, strings == registrar.resolve(new TypeReference<List<Integer>>() {}.getType()));
    }

    @Test(expected = ModuleException.class)
    public void unboundTypeIsRefused() {
        registrar.resolve(String.class);
    }
}
