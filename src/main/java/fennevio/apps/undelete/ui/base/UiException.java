/*
 * An unchecked exception carrying a message and a silent flag. The message is either given
 * directly or looked up from a string resource.
 */
package fennevio.apps.undelete.ui.base;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import tiny.lib.dialogs.AppContext;

public final class UiException extends RuntimeException {

    public UiException(String msg, boolean silent) {
        super(msg);
        Intrinsics.checkParameterIsNotNull(msg, "msg");
        this.silent = silent;
    }

    public UiException(String msg, boolean silent, int mask, DefaultConstructorMarker marker) {
        // Mask bit 2 forces silent to false.
        this(msg, (mask & 2) != 0 ? false : silent);
    }

    private final boolean silent;

    public final boolean getSilent() {
        return this.silent;
    }

    public UiException(int messageId, boolean silent) {
        // Looks up the message through AppContext.instance, which must be initialised.
        this(AppContext.instance.getString(messageId), silent);
    }

}
