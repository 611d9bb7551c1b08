/*
 * Holds a message string with a dirty flag and a sticky flag. Sticky is fixed at construction.
 * Storing a message through setMessage always clears dirty, so a holder built dirty stays dirty
 * only until its first message is set.
 */
package fennevio.apps.undelete.ui.base;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class MessageHolder {
    private final boolean sticky;

    private boolean dirty;

    public MessageHolder(boolean dirty, String message, boolean sticky) {
        this.dirty = dirty;
        this.message = message;
        this.sticky = sticky;
    }

    /**
     * Mask bit 2 replaces the message with null and bit 4 forces sticky to false. Dirty is always
     * passed through, so a mask of 6 yields (dirty, null, false).
     */
    public MessageHolder(boolean dirty, String message, boolean sticky, int mask, DefaultConstructorMarker marker) {
        this(dirty, (mask & 2) != 0 ? (String) null : message, (mask & 4) != 0 ? false : sticky);
    }

    public final boolean getDirty() {
        return this.dirty;
    }

    private String message;

    public final String getMessage() {
        return this.message;
    }

    /**
     * Clears dirty even when the new message equals the old one or is null.
     */
    public final void setMessage(String it) {
        this.message = it;
        this.dirty = false;
    }



}
