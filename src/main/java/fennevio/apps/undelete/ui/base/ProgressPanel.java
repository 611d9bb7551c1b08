/*
 * Mirrors task progress into a view's progress bar and three text views, and optionally into a set
 * of notification builders. Widget setters do not touch the widgets themselves: they post the
 * value to a dispatcher on one shared handler, which later runs a small adapter that applies it.
 * Builders, by contrast, are changed directly in the caller's call. setProgress records a start
 * timestamp and extrapolates the remaining time, and formatEta and updateEta turn that estimate
 * into content text. The update overloads chain progress, percent info, title, content and
 * visibility in one call.
 */
package fennevio.apps.undelete.ui.base;

import android.content.ContextWrapper;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import fennevio.apps.undelete.R;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import tiny.lib.dialogs.AppContext;
import tiny.lib.dialogs.ThreadPools;

public final class ProgressPanel extends ContextWrapper {

    public ProgressPanel(View view, Iterable<? extends NotificationCompat.Builder> builders) {
        // Wraps the application context, so getString below resolves resources through it rather
        // than through the view's own context.
        super(view.getContext().getApplicationContext());
        Intrinsics.checkParameterIsNotNull(view, "view");
        this.view = view;
        this.builders = builders;
        // The view's layout must contain these four ids. Otherwise the field is null and the first
        // update that reaches it throws NullPointerException.
        this.progressBar = (ProgressBar) getView().findViewById(R.id.statusProgress);
        this.statusText = (TextView) getView().findViewById(R.id.statusText);
        this.progressText = (TextView) getView().findViewById(R.id.progressText);
        this.etaText = (TextView) getView().findViewById(R.id.etaText);
        this.etaBuilder = new StringBuilder();
        // Every dispatcher created below posts through this single handler.
        this.scheduler = ThreadPools.newHandler(AppContext.instance.getThreads(), (Looper) null, 1, (Object) null);
        // Each adapter class follows the same pattern. The generic invoke unboxes the argument and
        // calls the typed overload, then returns Unit to satisfy Function1. The typed overload
        // applies the value to one widget.
        final class ProgressUpdater extends Lambda implements Function1 {
            @Override
            public Object invoke(Object p1) {
                // A value that is not a Number fails this cast with ClassCastException.
                invoke(((Number) p1).intValue());
                return Unit.INSTANCE;
            }

            public final void invoke(int it) {
                getProgressBar().setProgress(it);
            }

            ProgressUpdater() {
                super(1);
            }
        }

        // progressValue.post(n) later runs ProgressUpdater with n through the scheduler.
        this.progressValue = ThreadPools.DispatchHandler.createDispatcher(this.scheduler, 0, new ProgressUpdater(), 1, null);
        final class MaxUpdater extends Lambda implements Function1 {
            @Override
            public Object invoke(Object p1) {
                invoke(((Number) p1).intValue());
                return Unit.INSTANCE;
            }

            public final void invoke(int it) {
                getProgressBar().setMax(it);
            }

            MaxUpdater() {
                super(1);
            }
        }

        // maxValue feeds the bar's max. getMax reads the bar itself, not this dispatcher.
        this.maxValue = ThreadPools.DispatchHandler.createDispatcher(this.scheduler, 0, new MaxUpdater(), 1, null);
        final class IndeterminateUpdater extends Lambda implements Function1 {
            @Override
            public Object invoke(Object p1) {
                invoke(((Boolean) p1).booleanValue());
                return Unit.INSTANCE;
            }

            public final void invoke(boolean it) {
                getProgressBar().setIndeterminate(it);
            }

            IndeterminateUpdater() {
                super(1);
            }
        }

        // indeterminate feeds the bar's indeterminate mode. isIndeterminate reads the bar
        // directly.
        this.indeterminate = ThreadPools.DispatchHandler.createDispatcher(this.scheduler, 0, new IndeterminateUpdater(), 1, null);
        final class TitleUpdater extends Lambda implements Function1 {
            @Override
            public Object invoke(Object p1) {
                invoke(((CharSequence) p1));
                return Unit.INSTANCE;
            }

            public final void invoke(CharSequence it) {
                getStatusText().setText(it);
            }

            TitleUpdater() {
                super(1);
            }
        }

        // titleValue drives statusText.
        this.titleValue = ThreadPools.DispatchHandler.createDispatcher(this.scheduler, 0, new TitleUpdater(), 1, null);
        final class InfoUpdater extends Lambda implements Function1 {
            @Override
            public Object invoke(Object p1) {
                invoke(((CharSequence) p1));
                return Unit.INSTANCE;
            }

            public final void invoke(CharSequence it) {
                getProgressText().setText(it);
            }

            InfoUpdater() {
                super(1);
            }
        }

        // infoValue drives progressText, which is where the percent strings go.
        this.infoValue = ThreadPools.DispatchHandler.createDispatcher(this.scheduler, 0, new InfoUpdater(), 1, null);
        final class ContentUpdater extends Lambda implements Function1 {
            @Override
            public Object invoke(Object p1) {
                invoke(((CharSequence) p1));
                return Unit.INSTANCE;
            }

            public final void invoke(CharSequence it) {
                getEtaText().setText(it);
            }

            ContentUpdater() {
                super(1);
            }
        }

        // contentValue drives etaText, which receives both ETA text and any explicit content.
        this.contentValue = ThreadPools.DispatchHandler.createDispatcher(this.scheduler, 0, new ContentUpdater(), 1, null);
        final class VisibilityUpdater extends Lambda implements Function1 {
            @Override
            public Object invoke(Object p1) {
                invoke(((Boolean) p1).booleanValue());
                return Unit.INSTANCE;
            }

            public final void invoke(boolean it) {
                // Compares with the view's current visibility, so repeated posts of the same value
                // do nothing. The values 0 and 8 are View.VISIBLE and View.GONE.
                if (isVisible() != it) {
                    getView().setVisibility(it ? 0 : 8);
                }
            }

            VisibilityUpdater() {
                super(1);
            }
        }

        this.visible = ThreadPools.DispatchHandler.createDispatcher(this.scheduler, 0, new VisibilityUpdater(), 1, null);
        // -1 means there is no estimate yet. getRemainingTime also reports -1 for any value of 0
        // or less.
        this.remainingMillis = -1L;
    }

    public ProgressPanel(View view, Iterable iterable, int mask, DefaultConstructorMarker marker) {
        // Mask bit 2 drops the builders to null, which disables notification mirroring.
        this(view, (mask & 2) != 0 ? (Iterable) null : iterable);
    }

    /**
     * May be null. Every mirroring setter checks for null first, and setBuilders can swap the set
     * at any time.
     */
    private Iterable<? extends NotificationCompat.Builder> builders;

    public final void setBuilders(Iterable<? extends NotificationCompat.Builder> builders) {
        this.builders = builders;
    }

    private final View view;

    public View getView() {
        return this.view;
    }

    private final ProgressBar progressBar;

    public final ProgressBar getProgressBar() {
        return progressBar;
    }

    private final TextView statusText;

    public final TextView getStatusText() {
        return statusText;
    }

    private final TextView progressText;

    public final TextView getProgressText() {
        return progressText;
    }

    private final TextView etaText;

    public final TextView getEtaText() {
        return etaText;
    }



    private final ThreadPools.DispatchHandler scheduler;

    private final ThreadPools.DispatchHandler.Dispatcher<Integer> progressValue;

    private final ThreadPools.DispatchHandler.Dispatcher<Integer> maxValue;

    private final ThreadPools.DispatchHandler.Dispatcher<Boolean> indeterminate;

    private final ThreadPools.DispatchHandler.Dispatcher<CharSequence> titleValue;

    private final ThreadPools.DispatchHandler.Dispatcher<CharSequence> infoValue;

    private final ThreadPools.DispatchHandler.Dispatcher<CharSequence> contentValue;

    private final ThreadPools.DispatchHandler.Dispatcher<Boolean> visible;

    /**
     * Posts the text to etaText and immediately sets it as the content text of each builder.
     */
    public final void setContent(CharSequence contentValue) {
        this.contentValue.post(contentValue);
        Iterable<? extends NotificationCompat.Builder> targets = this.builders;
        if (targets != null) {
            for (NotificationCompat.Builder builder : targets) {
                builder.setContentText(contentValue);
            }
        }
    }

    /**
     * Resolves res through the wrapped application context.
     */
    public final void setContentResource(int res) {
        setContent(getString(res));
    }

    /**
     * Posts the text to statusText and sets it as the content title of each builder.
     */
    public final void setTitle(CharSequence titleValue) {
        this.titleValue.post(titleValue);
        Iterable<? extends NotificationCompat.Builder> targets = this.builders;
        if (targets != null) {
            for (NotificationCompat.Builder builder : targets) {
                builder.setContentTitle(titleValue);
            }
        }
    }

    public final void setTitleResource(int res) {
        setTitle(getString(res));
    }

    public final void updatePercentInfo(int progress) {
        // When the max is exactly 100, progress is already a percent and uses the integer format;
        // negative values show 0. For any other max, the float overload scales the value, so max
        // 200 with progress 50 shows 25.0.
        if (getMax() == 100) if (progress < 0) {
            String progressValue = getString(R.string.status_percents_int, 0);
            this.infoValue.post(progressValue);
            Iterable<? extends NotificationCompat.Builder> targets = this.builders;
            if (targets != null) {
                for (NotificationCompat.Builder builder : targets) {
                    builder.setContentInfo(progressValue);
                }
            }
        } else {
            String progressValue = getString(R.string.status_percents_int, progress);
            this.infoValue.post(progressValue);
            Iterable<? extends NotificationCompat.Builder> targets = this.builders;
            if (targets != null) {
                for (NotificationCompat.Builder builder : targets) {
                    builder.setContentInfo(progressValue);
                }
            }
        } else updatePercentInfo(((float) progress));
    }

    /**
     * Scales progress by the bar's current max; 30 of 120 gives 25.0. A negative progress shows
     * 0.0. If max is 0, the float division yields infinity, or NaN when progress is also 0,
     * instead of throwing.
     */
    public final void updatePercentInfo(float progress) {
        if (progress < 0) {
            String progressValue = getString(R.string.status_percents_float, 0.0F);
            this.infoValue.post(progressValue);
            Iterable<? extends NotificationCompat.Builder> targets = this.builders;
            if (targets != null) {
                for (NotificationCompat.Builder builder : targets) {
                    builder.setContentInfo(progressValue);
                }
            }
        } else {
            String progressValue = getString(R.string.status_percents_float, (progress / ((float) getMax()) * 100f));
            this.infoValue.post(progressValue);
            Iterable<? extends NotificationCompat.Builder> targets = this.builders;
            if (targets != null) {
                for (NotificationCompat.Builder builder : targets) {
                    builder.setContentInfo(progressValue);
                }
            }
        }
    }

    /**
     * Reads the view directly, so it reflects only posts that the handler has already applied.
     */
    public final boolean isVisible() {
        return getView().getVisibility() == View.VISIBLE;
    }

    /**
     * Goes through VisibilityUpdater, which skips the change when the state already matches.
     */
    public final void setVisible(boolean it) {
        this.visible.post(it);
    }

    public final boolean isIndeterminate() {
        return this.progressBar.isIndeterminate();
    }

    public final void setIndeterminate(boolean it) {
        this.indeterminate.post(it);
    }

    public final int getMax() {
        return this.progressBar.getMax();
    }

    public final void setMax(int it) {
        this.maxValue.post(it);
    }

    /**
     * Latest linear estimate in milliseconds, written by setProgress.
     */
    private long remainingMillis;

    public final long getRemainingTime() {
        return this.remainingMillis <= 0 ? -1 : this.remainingMillis;
    }

    /**
     * Despite its name, holds the elapsedRealtime at which timing started; 0 means timing has not
     * started. markResumed moves it forward by each pause.
     */
    private long elapsedTotal;

    /**
     * Set by markPaused; markResumed reads it.
     */
    private long pausedAt;

    public final void markPaused() {
        this.pausedAt = SystemClock.elapsedRealtime();
    }

    public final void markResumed() {
        // Shifts the start time forward by the paused span, so the pause does not count toward the
        // rate. Example: start 10000, paused at 30000, resumed at 40000 gives a new start of
        // 20000. This relies on markPaused having been called first.
        if (this.elapsedTotal != 0) this.elapsedTotal += (SystemClock.elapsedRealtime() - this.pausedAt);
    }

    /**
     * Reused buffer for DateUtils.formatElapsedTime, so formatting avoids allocating a new builder
     * each time.
     */
    private final StringBuilder etaBuilder;

    /**
     * A remaining time of 65000 ms becomes 65 seconds, formatted as minutes and seconds. A
     * negative estimate shows the calculating string. Because getRemainingTime maps 0 to -1, an
     * estimate of exactly 0 also shows calculating.
     */
    public final CharSequence formatEta() {
        CharSequence eta;
        if (getRemainingTime() >= 0) {
            eta = DateUtils.formatElapsedTime(this.etaBuilder, getRemainingTime() / 1000);
            Intrinsics.checkExpressionValueIsNotNull(eta, "DateUtils.formatElapsedT\u2026ilder, remaining / 1000L)");
        } else {
            eta = getString(R.string.calculating);
            Intrinsics.checkExpressionValueIsNotNull(eta, "getString(R.string.calculating)");
        }
        return eta;
    }

    public final void updateEta() {
        // Wraps the ETA in the eta string and routes it through setContent, replacing any content
        // text set before.
        setContent(getString(R.string.eta, formatEta()));
    }

    public final int getProgress() {
        // Returns -1 while the bar is indeterminate. This reads the bar, not the last posted
        // value.
        return this.progressBar.isIndeterminate() ? -1 : this.progressBar.getProgress();
    }

    public final void setSecondaryProgress(int it) {
        // Applied to the bar directly, not through the scheduler, and never mirrored to the
        // builders.
        this.progressBar.setSecondaryProgress(it);
    }

    public final void setProgress(int it) {
        // Any negative value switches the bar to indeterminate mode.
        setIndeterminate(it < 0);
        // -1 shows 0 on the bar and the builders and resets timing, so the next real value starts
        // a fresh estimate.
        if (it == -1) {
            this.progressValue.post(0);
            Iterable<? extends NotificationCompat.Builder> targets = this.builders;
            if (targets != null) {
                for (NotificationCompat.Builder builder : targets) {
                    builder.setProgress(progressBar.getMax(), 0, isIndeterminate());
                }
            }
            this.elapsedTotal = 0L;
        } else if (it != getProgress()) {
            if (this.elapsedTotal != 0 && it != 0) {
                // Linear extrapolation: remaining = (max - progress) * elapsed / progress. With
                // max 100, progress 25 and 30000 ms elapsed, 75 * 30000 / 25 gives 90000 ms.
                this.remainingMillis = Math.round(((((double) (getMax() - it) * (SystemClock.elapsedRealtime() - this.elapsedTotal)) / ((double) it))));
            } else {
                // On the first change, or when progress is 0, this records the start time and
                // clears the estimate, so formatEta shows calculating until the next change.
                this.elapsedTotal = SystemClock.elapsedRealtime();
                this.remainingMillis = -1;
            }
            this.progressValue.post(it);
            Iterable<? extends NotificationCompat.Builder> targets = this.builders;
            if (targets != null) {
                for (NotificationCompat.Builder builder : targets) {
                    builder.setProgress(progressBar.getMax(), it, isIndeterminate());
                }
            }
        }
    }

    /**
     * Progress comes first so that the ETA below uses the freshly computed estimate. Content is
     * left untouched when eta is false. The panel is always made visible last.
     */
    public final void update(int progress, boolean eta) {
        setProgress(progress);
        updatePercentInfo(progress);
        if (eta) updateEta();
        setVisible(true);
    }

    /**
     * Same sequence, with status also set as the title.
     */
    public final void update(int progress, CharSequence status, boolean eta) {
        Intrinsics.checkParameterIsNotNull(status, "status");
        setProgress(progress);
        updatePercentInfo(progress);
        setTitle(status);
        if (eta) updateEta();
        setVisible(true);
    }

    /**
     * Same sequence, with the title taken from a string resource.
     */
    public final void update(int progress, int titleResource, boolean eta) {
        setProgress(progress);
        updatePercentInfo(progress);
        setTitleResource(titleResource);
        if (eta) updateEta();
        setVisible(true);
    }

    /**
     * Uses the given text as content instead of a computed ETA.
     */
    public final void update(int progress, int titleResource, CharSequence eta) {
        Intrinsics.checkParameterIsNotNull(eta, "eta");
        setProgress(progress);
        updatePercentInfo(progress);
        setTitleResource(titleResource);
        setContent(eta);
        setVisible(true);
    }

    /**
     * Sets title and content from the given texts, and never computes an ETA.
     */
    public final void update(int progress, CharSequence status, CharSequence eta) {
        Intrinsics.checkParameterIsNotNull(status, "status");
        Intrinsics.checkParameterIsNotNull(eta, "eta");
        setProgress(progress);
        updatePercentInfo(progress);
        setTitle(status);
        setContent(eta);
        setVisible(true);
    }

    /**
     * Takes both title and content from string resources, with no ETA.
     */
    public final void update(int progress, int titleResource, int contentResource) {
        setProgress(progress);
        updatePercentInfo(progress);
        setTitleResource(titleResource);
        setContentResource(contentResource);
        setVisible(true);
    }
}
