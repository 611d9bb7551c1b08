/*
 * Zero-argument Kotlin function singleton that does nothing and returns Unit; UnlockPrompt uses it
 * as the action when the caller passes none.
 */
package fennevio.apps.undelete.ui.base;

final class NoOpAction extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function0<kotlin.Unit> {

    public final void doNothing ( ) {
    }

    @Override
    public kotlin.Unit invoke ( ) {
        this.doNothing();
        return kotlin.Unit.INSTANCE;
    }

    public static final NoOpAction INSTANCE;

    NoOpAction ( ) {
        super( 0 );
    }

    static {
        INSTANCE = new NoOpAction();
    }
}
