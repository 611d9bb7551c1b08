package fennevio.apps.undelete.ui.base;

/**
 * Action that does nothing, used as the default for unlock prompts.
 */
final class NoOpAction extends c.e.b.m implements c.e.a.a_2 {

    public final void doNothing ( ) {
    }

    @Override
    public Object a ( ) {
        this.doNothing();
        return c.m.a;
    }

    public static final NoOpAction INSTANCE;

    NoOpAction ( ) {
        super( 0 );
    }

    static {
        INSTANCE = new NoOpAction();
    }
}
