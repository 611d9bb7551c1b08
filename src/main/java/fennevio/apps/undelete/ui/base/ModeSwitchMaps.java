package fennevio.apps.undelete.ui.base;

/**
 * Ordinal-to-case table for TaskHost.Mode; unlisted modes read as 0.
 */
public final class ModeSwitchMaps {
    public static final int[] $SwitchMap$fennevio$apps$undelete$ui$base$TaskHost$Mode = new int[TaskHost.Mode.values().length];

    static {
        $SwitchMap$fennevio$apps$undelete$ui$base$TaskHost$Mode[TaskHost.Mode.Background.ordinal()] = 1;
        $SwitchMap$fennevio$apps$undelete$ui$base$TaskHost$Mode[TaskHost.Mode.Active.ordinal()] = 2;
    }

}
