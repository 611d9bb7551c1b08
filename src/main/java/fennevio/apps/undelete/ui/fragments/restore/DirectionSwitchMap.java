/*
 * Lookup table from MessageRestoreFragment.MessageFolder ordinals to small case numbers. Inbox
 * gives 1 and OutBox gives 2, and any other folder keeps the int array default of 0. The table is
 * filled once, when the class loads.
 */
package fennevio.apps.undelete.ui.fragments.restore;

public final class DirectionSwitchMap {
    public static final int[] $SwitchMap$fennevio$apps$undelete$ui$fragments$restore$MessageRestoreFragment$MessageFolder = new int[MessageRestoreFragment.MessageFolder.values().length];

    static {
        $SwitchMap$fennevio$apps$undelete$ui$fragments$restore$MessageRestoreFragment$MessageFolder[MessageRestoreFragment.MessageFolder.Inbox.ordinal()] = 1;
        $SwitchMap$fennevio$apps$undelete$ui$fragments$restore$MessageRestoreFragment$MessageFolder[MessageRestoreFragment.MessageFolder.OutBox.ordinal()] = 2;
    }
}
