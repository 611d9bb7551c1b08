package fennevio.apps.undelete.ui.base;

public final class AdInjectorProvider extends c.e.b.m implements c.e.a.a_2 {

    @Override
    public final Object a ( ) {
        // Resolves the AdInjector instance through the injector using the type carried by
        // AdInjectorCreator.
        return ( (e.a.a.a.b_2) e.a.a.a_2.a() ).a( ( (e.a.a.a.h) (e.a.a.a.a_2) new AdInjectorCreator() ).a() );
    }

    /**
     * Shared stateless instance, created once in the static block.
     */
    public static final AdInjectorProvider INSTANCE;

    AdInjectorProvider ( ) {
        super( 0 );
    }

    static {
        INSTANCE = new AdInjectorProvider();
    }
}
