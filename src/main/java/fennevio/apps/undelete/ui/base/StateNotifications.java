/*
 * Keeps three notification builders for the paused, running and finished states. Each builder is
 * shaped by a per-state block and then by its own configure block. The constructor runs
 * initClosure so a caller can set blocks and policy, applies all of them, and only then lists the
 * builders in the order paused, running, finished. getBuilderFor and notifyState send Pending to
 * the running builder; getBuilderFor sends Cancelled to the finished builder, while notifyState
 * ignores it.
 */
package fennevio.apps.undelete.ui.base;

import android.content.Context;
import android.support.v4.app.NotificationCompat;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class StateNotifications {

    /**
     * Filled only after applyConfigs in the constructor, in the order paused, running, finished.
     */
    private final ArrayList<ConfiguredBuilder> builders;

    public StateNotifications(Context context, Function1<? super StateNotifications, Unit> initClosure) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(initClosure, "initClosure");
        this.context = context;
        this.runningBuilder = new ConfiguredBuilder(this.context);
        this.pausedBuilder = new ConfiguredBuilder(this.context);
        this.finishedBuilder = new ConfiguredBuilder(this.context);
        this.builders = new ArrayList<>();
        this.policy = DisplayPolicy.Never;
        // Blocks set inside initClosure are applied on the next line. Blocks set later take effect
        // only if applyConfigs is called again.
        initClosure.invoke(this);
        applyConfigs();
        this.builders.add(this.pausedBuilder);
        this.builders.add(this.runningBuilder);
        this.builders.add(this.finishedBuilder);
    }

    public final ArrayList<ConfiguredBuilder> getNotifications() {
        return builders;
    }

    private final ConfiguredBuilder pausedBuilder;

    private final ConfiguredBuilder runningBuilder;

    private final ConfiguredBuilder finishedBuilder;

    private DisplayPolicy policy;

    public final DisplayPolicy getPolicy() {
        return this.policy;
    }

    /**
     * runningSet and pausedSet become true when setRunningConfig or setPausedConfig is called;
     * isActive reads these flags.
     */
    private boolean runningSet;

    private boolean pausedSet;

    private boolean finishedSet;

    /**
     * Pending shares the running flag, and Cancelled always returns false.
     */
    public final boolean isActive(TaskState state) {
        Intrinsics.checkParameterIsNotNull(state, "state");
        switch (state) {
            case Paused:
                return pausedSet;
            case Running:
                return runningSet;
            case Finished:
                return finishedSet;
            case Pending:
                return runningSet;
            case Cancelled:
                return false;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * For each builder, the state block runs first and the builder's own configure block second,
     * so configure can override what the state block set. Calling this again reruns both blocks.
     */
    public final void applyConfigs() {
        this.pausedConfig.invoke(this.pausedBuilder);
        this.pausedBuilder.getConfigure().invoke(this.pausedBuilder);
        this.runningConfig.invoke(this.runningBuilder);
        this.runningBuilder.getConfigure().invoke(this.runningBuilder);
        this.finishedConfig.invoke(this.finishedBuilder);
        this.finishedBuilder.getConfigure().invoke(this.finishedBuilder);
    }

    private final Context context;

    /**
     * Pending shares the running builder, and Cancelled shares the finished builder.
     */
    public final ConfiguredBuilder getBuilderFor(TaskState state) {
        Intrinsics.checkParameterIsNotNull(state, "state");
        switch (state) {
            case Paused:
                return this.pausedBuilder;
            case Running:
            case Pending:
                return this.runningBuilder;
            case Finished:
            case Cancelled:
                return this.finishedBuilder;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Reruns only the builder's configure block, not the state block. Cancelled matches no case
     * and does nothing.
     */
    public final void notifyState(TaskState state) {
        Intrinsics.checkParameterIsNotNull(state, "state");
        switch (state) {
            case Paused:
                this.pausedBuilder.getConfigure().invoke(this.pausedBuilder);
                break;
            case Running:
            case Pending:
                this.runningBuilder.getConfigure().invoke(this.runningBuilder);
                break;
            case Finished:
                this.finishedBuilder.getConfigure().invoke(this.finishedBuilder);
                break;
        }
    }

    /**
     * The default block does nothing beyond a null check on the builder. It stays in place until
     * setPausedConfig replaces it.
     */
    private Function1<? super ConfiguredBuilder, Unit> pausedConfig = new Function1<ConfiguredBuilder, Unit>() {
        @Override
        public Unit invoke(ConfiguredBuilder p1) {
            applyNoOp(p1);
            return Unit.INSTANCE;
        }

        private final void applyNoOp(ConfiguredBuilder receiver) {
            Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
        }
    };

    /**
     * Only stores the block and marks the state set. Nothing is applied until applyConfigs runs.
     */
    public final void setPausedConfig(Function1<? super ConfiguredBuilder, Unit> block) {
        Intrinsics.checkParameterIsNotNull(block, "block");
        this.pausedConfig = block;
        this.pausedSet = true;
    }

    private Function1<? super ConfiguredBuilder, Unit> runningConfig = new Function1<ConfiguredBuilder, Unit>() {
        @Override
        public Unit invoke(ConfiguredBuilder p1) {
            applyNoOp(p1);
            return Unit.INSTANCE;
        }

        private final void applyNoOp(ConfiguredBuilder receiver) {
            Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
        }
    };

    /**
     * Same as setPausedConfig, for the running builder.
     */
    public final void setRunningConfig(Function1<? super ConfiguredBuilder, Unit> block) {
        Intrinsics.checkParameterIsNotNull(block, "block");
        this.runningConfig = block;
        this.runningSet = true;
    }

    private Function1<? super ConfiguredBuilder, Unit> finishedConfig = new Function1<ConfiguredBuilder, Unit>() {
        @Override
        public Unit invoke(ConfiguredBuilder p1) {
            applyNoOp(p1);
            return Unit.INSTANCE;
        }

        private final void applyNoOp(ConfiguredBuilder receiver) {
            Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
        }
    };

    /**
     * Only stores the policy; getPolicy is the only reader here.
     */
    public final void setPolicy(DisplayPolicy wh) {
        Intrinsics.checkParameterIsNotNull(wh, "wh");
        this.policy = wh;
    }

    public final void useBackgroundPolicy() {
        setPolicy(DisplayPolicy.Background);
    }

    /**
     * A NotificationCompat.Builder that carries its own configure block, which applyConfigs and
     * notifyState run.
     */
    public static final class ConfiguredBuilder extends NotificationCompat.Builder {
        public ConfiguredBuilder(Context context) {
            super(context);
            Intrinsics.checkParameterIsNotNull(context, "context");
        }

        private Function1<? super NotificationCompat.Builder, Unit> configure = new Function1<NotificationCompat.Builder, Unit>() {
            @Override
            public Unit invoke(NotificationCompat.Builder p1) {
                applyNoOp(p1);
                return Unit.INSTANCE;
            }

            private final void applyNoOp(NotificationCompat.Builder receiver) {
                Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
            }
        };

        @SuppressWarnings("unchecked")
        public final Function1<NotificationCompat.Builder, Unit> getConfigure() {
            return (Function1<NotificationCompat.Builder, Unit>) this.configure;
        }

        public final void setConfigure(Function1<? super NotificationCompat.Builder, Unit> block) {
            Intrinsics.checkParameterIsNotNull(block, "block");
            this.configure = block;
        }
    }
}
