package app.di.core;

import c.e.b.l;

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
        l.b(registrar, "registrar");
        // The delegate is fixed at construction; this class adds nothing beyond argument checks
        // before each forward.
        this.registrar = registrar;
    }

    @Override
    public <R> R resolve(Type forType) {
        l.b(forType, "forType");
        return registrar.resolve(forType);
    }

    @Override
    public void importModule(Module submodule) {
        l.b(submodule, "submodule");
        // The inner registrar performs the import, so a default import hands the module the inner
        // registrar, not this wrapper.
        registrar.importModule(submodule);
    }

    @Override
    public <R> void bindFactory(TypeToken<R> forType, c.e.a.a_2<? extends R> factoryCalledOnce) {
        l.b(forType, "forType");
        l.b(factoryCalledOnce, "factoryCalledOnce");
        registrar.bindFactory(forType, factoryCalledOnce);
    }
}
