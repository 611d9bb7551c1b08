/*
 * Three ordinal-indexed tables that translate TaskState into case numbers. Each is sized from
 * values().length, so adding a state grows them, and any state not assigned reads 0. Their case
 * orders line up with the switches in isActive, getBuilderFor and notifyState.
 */
package fennevio.apps.undelete.ui.base;

public final class StateSwitchMaps {
    /**
     * All five states numbered in the order Paused, Running, Finished, Pending, Cancelled.
     */
    public static final int[] $SwitchMap$fennevio$apps$undelete$ui$base$TaskState = new int[TaskState.values().length];
    public static final int[] $SwitchMap$fennevio$apps$undelete$ui$base$TaskState$;
    public static final int[] $SwitchMap$fennevio$apps$undelete$ui$base$TaskState$$;

    static {
        $SwitchMap$fennevio$apps$undelete$ui$base$TaskState[TaskState.Paused.ordinal()] = 1;
        $SwitchMap$fennevio$apps$undelete$ui$base$TaskState[TaskState.Running.ordinal()] = 2;
        $SwitchMap$fennevio$apps$undelete$ui$base$TaskState[TaskState.Finished.ordinal()] = 3;
        $SwitchMap$fennevio$apps$undelete$ui$base$TaskState[TaskState.Pending.ordinal()] = 4;
        $SwitchMap$fennevio$apps$undelete$ui$base$TaskState[TaskState.Cancelled.ordinal()] = 5;
        // Same as the first table except that Pending comes before Finished, so Pending is 3 and
        // Finished is 4.
        $SwitchMap$fennevio$apps$undelete$ui$base$TaskState$ = new int[TaskState.values().length];
        $SwitchMap$fennevio$apps$undelete$ui$base$TaskState$[TaskState.Paused.ordinal()] = 1;
        $SwitchMap$fennevio$apps$undelete$ui$base$TaskState$[TaskState.Running.ordinal()] = 2;
        $SwitchMap$fennevio$apps$undelete$ui$base$TaskState$[TaskState.Pending.ordinal()] = 3;
        $SwitchMap$fennevio$apps$undelete$ui$base$TaskState$[TaskState.Finished.ordinal()] = 4;
        $SwitchMap$fennevio$apps$undelete$ui$base$TaskState$[TaskState.Cancelled.ordinal()] = 5;
        // Cancelled is not assigned here, so it reads 0 and matches no numbered case.
        $SwitchMap$fennevio$apps$undelete$ui$base$TaskState$$ = new int[TaskState.values().length];
        $SwitchMap$fennevio$apps$undelete$ui$base$TaskState$$[TaskState.Paused.ordinal()] = 1;
        $SwitchMap$fennevio$apps$undelete$ui$base$TaskState$$[TaskState.Running.ordinal()] = 2;
        $SwitchMap$fennevio$apps$undelete$ui$base$TaskState$$[TaskState.Pending.ordinal()] = 3;
        $SwitchMap$fennevio$apps$undelete$ui$base$TaskState$$[TaskState.Finished.ordinal()] = 4;
    }

}
