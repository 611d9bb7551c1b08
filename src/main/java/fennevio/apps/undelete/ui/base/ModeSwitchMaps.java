package fennevio.apps.undelete.ui.base;

/**
 * Ordinal-to-case table for JobActivity.JobState (once called TaskHost.Mode); unlisted modes read as 0.
 */
public final class ModeSwitchMaps {
    public static final int[] $SwitchMap$fennevio$apps$undelete$ui$base$TaskHost$Mode = new int[JobActivity.JobState.values().length];

    static {
        $SwitchMap$fennevio$apps$undelete$ui$base$TaskHost$Mode[JobActivity.JobState.Background.ordinal()] = 1;
        $SwitchMap$fennevio$apps$undelete$ui$base$TaskHost$Mode[JobActivity.JobState.Active.ordinal()] = 2;
    }

}
