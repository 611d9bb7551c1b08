/*
 * Lookup table from MessageFolder ordinals to case numbers. Only Inbox is set, to 1. Every other
 * folder, OutBox included, reads as the default 0.
 */
package fennevio.apps.undelete.ui.fragments.restore;

public final class InboxSwitchMap {
    public static final int[] $SwitchMap$fennevio$apps$undelete$ui$fragments$restore$MessageRestoreFragment$MessageFolder = new int[MessageRestoreFragment.MessageFolder.values().length];

    static {
        $SwitchMap$fennevio$apps$undelete$ui$fragments$restore$MessageRestoreFragment$MessageFolder[MessageRestoreFragment.MessageFolder.Inbox.ordinal()] = 1;
    }
}
