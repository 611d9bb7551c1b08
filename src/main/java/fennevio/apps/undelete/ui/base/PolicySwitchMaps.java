/*
 * Three ordinal-indexed int tables: two translate TaskState and one translates DisplayPolicy into
 * small case numbers. Index a table by the enum's ordinal(). Any constant not assigned here reads
 * 0.
 */
package fennevio.apps.undelete.ui.base;

public final class PolicySwitchMaps {
    /**
     * Only Paused maps to 1. Running, Finished, Pending and Cancelled all read 0.
     */
    public static final int[] $SwitchMap$fennevio$apps$undelete$ui$base$TaskState = new int[TaskState.values().length];
    public static final int[] $SwitchMap$fennevio$apps$undelete$ui$base$TaskState$;
    public static final int[] $SwitchMap$fennevio$apps$undelete$ui$base$DisplayPolicy;

    static {
        // This first table already has a length from its initializer, so it can be filled before
        // the second table is allocated.
        $SwitchMap$fennevio$apps$undelete$ui$base$TaskState[TaskState.Paused.ordinal()] = 1;
        // Paused 1, Running 2, Cancelled 3. Finished and Pending read 0.
        $SwitchMap$fennevio$apps$undelete$ui$base$TaskState$ = new int[TaskState.values().length];
        $SwitchMap$fennevio$apps$undelete$ui$base$TaskState$[TaskState.Paused.ordinal()] = 1;
        $SwitchMap$fennevio$apps$undelete$ui$base$TaskState$[TaskState.Running.ordinal()] = 2;
        $SwitchMap$fennevio$apps$undelete$ui$base$TaskState$[TaskState.Cancelled.ordinal()] = 3;
        // Always 1, Background 2. Never reads 0.
        $SwitchMap$fennevio$apps$undelete$ui$base$DisplayPolicy = new int[DisplayPolicy.values().length];
        $SwitchMap$fennevio$apps$undelete$ui$base$DisplayPolicy[DisplayPolicy.Always.ordinal()] = 1;
        $SwitchMap$fennevio$apps$undelete$ui$base$DisplayPolicy[DisplayPolicy.Background.ordinal()] = 2;
    }

}
