/*
 * Runs background jobs for a fragment, each tied to its own progress panel and status
 * notification. runJob builds a ScanJob, whose start block fills in the run block and callbacks on
 * the calling thread, then queues it on an executor that moves it from Running to Finished unless
 * it was Cancelled. After the run, the job's initBlock is started on the same panel, or the panel
 * is removed. Every state change goes through ScanJob.setState, which refreshes the notification
 * and runs the pause, resume and cancel callbacks on the executor. A synchronized jobs list lets
 * host activity state changes and event-bus pause and resume actions reach the jobs. Run-block
 * errors open a dialog that can retry the start block, and a dialog that fails to show is kept
 * until onResume.
 */
package fennevio.apps.undelete.ui.base;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationManagerCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.util.UndeleteService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.Delegates;
import kotlin.properties.ReadOnlyProperty;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tiny.lib.kt.extensions.IntentKt;
import tiny.lib.kt.extensions.LogKt;
import tiny.lib.kt.extensions.TaskKt;
import tiny.lib.kt.extensions.WeakContextTask;
import tiny.lib.dialogs.AppContext;
import tiny.lib.dialogs.Dialogs;
import tiny.lib.log.TinyLog;
import tiny.lib.misc.annotation.ActivityLayout;
import tiny.lib.misc.app.ExKtFragment;
import tiny.lib.misc.app.ViewBindingsKt;
import tiny.lib.misc.embedded.EventBus;

/**
 * Hosts jobs inside a JobActivity when there is one. getJobActivity returns null for any other
 * host, and every activity hook below is skipped in that case.
 */
@ActivityLayout(layout = "R.layout.fragment_job")
public abstract class JobFragment extends ExKtFragment implements EventBus.EventListener {

    /* A job with its progress panel, state callbacks and notification */
    public final class ScanJob {

        /**
         * Panel that this job reports to. Chained jobs share it, so it is removed only once the
         * last job in a chain ends.
         */
        private final ProgressPanel progress;
        /**
         * Id taken from Companion's counter in runJob. Every notify and cancel for this job uses
         * it, so each job in a chain gets its own notification.
         */
        private final int notificationId;

        /**
         * Work done on the executor thread in runJob. The no-op default means a start block that
         * never calls setRunBlock still yields a job that finishes at once.
         */
        private Function0<Unit> runBlock = new Function0<Unit>() {
            @Override
            public Unit invoke() {
                return Unit.INSTANCE;
            }
        };
        /**
         * Called on the worker thread with the exception from runBlock, before the error dialog is
         * shown. Anything it throws is logged and ignored.
         */
        private Function1<? super Exception, Unit> errorHandler = new Function1<Exception, Unit>() {
            @Override
            public Unit invoke(@NonNull Exception it) {
                Intrinsics.checkParameterIsNotNull(it, "it");
                return Unit.INSTANCE;
            }
        };
        /**
         * onCancelled, onPaused and onResumed are not called inline. setState hands each one to
         * the executor, and only when the state actually changes.
         */
        private Function0<Unit> onCancelled = new Function0<Unit>() {
            @Override
            public Unit invoke() {
                return Unit.INSTANCE;
            }
        };
        private Function0<Unit> onPaused = new Function0<Unit>() {
            @Override
            public Unit invoke() {
                return Unit.INSTANCE;
            }
        };
        private Function0<Unit> onResumed = new Function0<Unit>() {
            @Override
            public Unit invoke() {
                return Unit.INSTANCE;
            }
        };
        /**
         * Called by runJob after every run, whether it finished, was cancelled or failed. An
         * exception from it is logged so that cleanup still goes on.
         */
        private Function0<Unit> onFinished = new Function0<Unit>() {
            @Override
            public Unit invoke() {
                return Unit.INSTANCE;
            }
        };
        /**
         * Passed to StateNotifications once, in the constructor. A setStateCallback made inside
         * the start block is used, but later calls do not reach the builder.
         */
        private Function1<? super StateNotifications, Unit> stateCallback = new Function1<StateNotifications, Unit>() {
            @Override
            public Unit invoke(@NonNull StateNotifications $receiver) {
                Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
                return Unit.INSTANCE;
            }
        };

        /**
         * Least gap between notifications when intervals are respected. With the last update at
         * 10,000 ms, a call at 10,500 is dropped (500 <= 600) and one at 10,700 goes through.
         */
        private long notifyIntervalMs = 600;
        /**
         * Tracks whether this id is currently posted, so cancel is only sent for a notification
         * that was shown.
         */
        private boolean notificationShown;
        /**
         * Elapsed-realtime stamp of the last interval-checked update. It is 0 after an unchecked
         * one.
         */
        private long lastNotifyMs;
        /**
         * When initBlock is non-null after a run that was not cancelled, it is started as the next
         * job on the same progress panel. When it is null, or the run was cancelled, the panel is
         * removed.
         */
        private Function1<? super ScanJob, Unit> initBlock;

        /**
         * Not-null delegate, so reading the builder before the constructor sets it throws
         * IllegalStateException. getPolicy, setState and updateNotification all read it.
         */
        private final ReadWriteProperty<Object, StateNotifications> notificationBuilderDelegate = Delegates.INSTANCE.<StateNotifications>notNull();
        /**
         * Property handle used only as the key passed to the builder delegate.
         */
        private final KProperty[] PROPERTIES = {Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(ScanJob.class), "notificationBuilder", "getNotificationBuilder()Lfennevio/apps/undelete/ui/base/StateNotifications;"))};

        private void setNotificationBuilder(StateNotifications v) {notificationBuilderDelegate.setValue(this, PROPERTIES[0], v);}
        private StateNotifications getNotificationBuilder()       {return notificationBuilderDelegate.getValue(this, PROPERTIES[0]);}

        /**
         * Policy comes from the notification builder, so it is unavailable until construction
         * ends.
         */
        public final DisplayPolicy getPolicy()  {return getNotificationBuilder().getPolicy();}

        public final ProgressPanel getProgress()    {return this.progress;}
        public final Function0<Unit> getRunBlock() {return this.runBlock;}
        public final void setInitBlock(Function1<? super ScanJob, Unit> value)   {this.initBlock = value;}
        public final Function1<ScanJob, Unit> getInitBlock()  {return (Function1<ScanJob, Unit>) this.initBlock;}
        public final Function1<Exception, Unit> getErrorHandler() {return (Function1<Exception, Unit>) this.errorHandler;}
        public final Function0<Unit> getOnCancelled() {return this.onCancelled;}
        public final Function0<Unit> getOnPaused() {return this.onPaused;}
        public final Function0<Unit> getOnResumed() {return this.onResumed;}
        public final Function0<Unit> getOnFinished() {return this.onFinished;}

        /**
         * Volatile because the worker thread, UI dialogs and event callbacks all write it, and
         * awaitState polls it from another thread.
         */
        private volatile TaskState state = TaskState.Pending;
        /**
         * Set only through setActive. onStateChanged uses it to choose which jobs get paused or
         * resumed when the activity goes to the background or returns.
         */
        private boolean active;

        public final boolean isActive() {return active;}

        public final TaskState getState() {return state;}
        /**
         * Changes the state and fires side effects. The builder is told first, so the notification
         * refresh that follows is built for the new state.
         */
        public final void setState(@NonNull TaskState v) {
            Intrinsics.checkParameterIsNotNull(v, "v");
            getNotificationBuilder().notifyState(v);
            final TaskState previous = state;
            state = v;
            // The refresh ignores intervals and runs even when the state is unchanged. A repeated
            // Paused from onStateChanged therefore still redraws or cancels the notification.
            updateNotification(false);
            // The panel marks and callbacks below fire only on a real transition, so setting the
            // same state twice does not call onPaused twice.
            if(Intrinsics.areEqual(previous, state))
                return;

            // Finished and Pending have no case here. onFinished is called by runJob instead.
            switch (v) {
                case Paused:
                    progress.markPaused();
                    // onPaused runs on the job's executor through runAsync, so a blocking callback
                    // does not hold up the thread that called setState.
                    TaskKt.runAsync(JobFragment.this, getExecutor(), new Function1<WeakContextTask <JobFragment>, Unit>() {
                        public final void runWith(@NonNull WeakContextTask<JobFragment> $receiver) {
                            Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
                            getOnPaused().invoke();
                        }

                        @Override
                        public Unit invoke(@NonNull WeakContextTask<JobFragment> weakContextTask) {
                            runWith(weakContextTask);
                            return Unit.INSTANCE;
                        }
                    });  break;
                case Running:
                    // Only Paused to Running counts as a resume. Pending to Running, set by runJob
                    // at start, fires no callback and leaves the panel alone.
                    switch (previous) {
                        case Paused:
                            progress.markResumed();
                            TaskKt.runAsync(JobFragment.this, getExecutor(), new Function1<WeakContextTask <JobFragment>, Unit>() {
                                public final void runWith(@NonNull WeakContextTask<JobFragment> $receiver) {
                                    Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
                                    getOnResumed().invoke();
                                }

                                @Override
                                public Unit invoke(@NonNull WeakContextTask<JobFragment> weakContextTask) {
                                    runWith(weakContextTask);
                                    return Unit.INSTANCE;
                                }
                            });
                            break;

                    }
                    break;

                // Cancelling fires onCancelled but does not stop runBlock. The run block sees it
                // only through isCancelled or the state getters.
                case Cancelled:
                    TaskKt.runAsync(JobFragment.this, getExecutor(), new Function1<WeakContextTask <JobFragment>, Unit>() {
                        public final void runWith(@NonNull WeakContextTask<JobFragment> $receiver) {
                            Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
                            getOnCancelled().invoke();
                        }

                        @Override
                        public Unit invoke(@NonNull WeakContextTask<JobFragment> weakContextTask) {
                            runWith(weakContextTask);
                            return Unit.INSTANCE;
                        }
                    });
                    break;
            }
        }

        /**
         * Shows, updates or cancels this job's notification from the policy and state. Every
         * interval-checked call from updateProgress is throttled by notifyIntervalMs.
         */
        public final void updateNotification(final boolean respectIntervals) {
            if(Intrinsics.areEqual( getPolicy(), DisplayPolicy.Never) )
                return;
            // Throttle. Passing false always gets through, so state changes are never dropped.
            if(respectIntervals &&  (  (SystemClock.elapsedRealtime() -lastNotifyMs) <= notifyIntervalMs)  )
                return;
            // An unchecked update stores 0. With elapsed realtime past 600 ms, the next
            // interval-checked update then goes through at once.
            lastNotifyMs = respectIntervals ? SystemClock.elapsedRealtime() : 0L;
            // States the builder reports as inactive remove a posted notification whatever the
            // policy says.
            if(!getNotificationBuilder().isActive(state)) {
                if(notificationShown)
                    getNm().cancel(notificationId);
                notificationShown = false;
            }
            else {
                // Always posts for every active state. Background posts only while the host
                // JobActivity reports Background, and cancels otherwise.
                switch (getPolicy()) {
                    case Always:
                        notificationShown = true;
                        getNotificationBuilder().notifyState(state);
                        getNm().notify(notificationId, getNotificationBuilder().getBuilderFor(state).build());
                        break;
                    case Background:
                        // With a null activity (detached, or not a JobActivity) the job counts as
                        // not in the background, so the notification is cancelled.
                        JobActivity activity = JobFragment.this.getJobActivity();
                        if(Intrinsics.areEqual(activity != null ? activity.getState() : null, JobActivity.JobState.Background)) {
                            notificationShown = true;
                            getNotificationBuilder().notifyState(state);
                            getNm().notify(notificationId, getNotificationBuilder().getBuilderFor(state).build());
                        }
                        else {
                            if(notificationShown) {
                                getNm().cancel(notificationId);
                            }
                            notificationShown = false;
                        }
                }
            }
        }

        /**
         * Marks whether onStateChanged should pause and resume this job with the activity.
         * Inactive jobs only get their notification refreshed.
         */
        public final void setActive(boolean state) {
            this.active = state;
        }

        /**
         * Meant to be called from the start block, before runJob reads the block on the executor.
         */
        public final void setRunBlock(@NotNull Function0 block) {
            Intrinsics.checkParameterIsNotNull(block, "block");
            this.runBlock = block;
        }

        public final void setErrorHandler(@NotNull Function1 block) {
            Intrinsics.checkParameterIsNotNull(block, "block");
            this.errorHandler = block;
        }

        public final void setOnCancelled(@NotNull Function0 block) {
            Intrinsics.checkParameterIsNotNull(block, "block");
            this.onCancelled = block;
        }

        public final void setOnPaused(@NotNull Function0 block) {
            Intrinsics.checkParameterIsNotNull(block, "block");
            this.onPaused = block;
        }

        public final void setOnResumed(@NotNull Function0 block) {
            Intrinsics.checkParameterIsNotNull(block, "block");
            this.onResumed = block;
        }

        public final void setOnFinished(@NotNull Function0 block) {
            Intrinsics.checkParameterIsNotNull(block, "block");
            this.onFinished = block;
        }

        /**
         * Takes effect only if set during the start block, because the constructor passes the
         * callback to StateNotifications right after the block returns.
         */
        public final void setStateCallback(@NotNull Function1 <? super StateNotifications, Unit> block) {
            Intrinsics.checkParameterIsNotNull(block, "block");
            this.stateCallback = block;
        }

        /**
         * This polls every 500 ms and blocks the caller. It also returns if the job reaches
         * Finished or Cancelled, so waiting for a state the job never enters does not hang forever.
         */
        public final void awaitState(@NotNull TaskState state) {
            Intrinsics.checkParameterIsNotNull(state, "state");
            // Reads the volatile field on each pass, so a change made on another thread ends the
            // wait within about 500 ms.
            while(!Intrinsics.areEqual( this.state, state) && !Intrinsics.areEqual( this.state, TaskState.Finished) && !Intrinsics.areEqual( this.state, TaskState.Cancelled)) {
                SystemClock.sleep(500L);
            }
        }

        public final void awaitRunning() {
            this.awaitState(TaskState.Running);
        }

        /**
         * Pending counts here, so a job that is queued but not yet started already reports true.
         */
        public final boolean isRunningOrPending() {
            return Intrinsics.areEqual( this.state, TaskState.Running) || Intrinsics.areEqual( this.state, TaskState.Pending);
        }

        public final boolean isCancelled() {
            return Intrinsics.areEqual( this.state, TaskState.Cancelled);
        }

        public final boolean isPaused() {
            return Intrinsics.areEqual( this.state, TaskState.Paused);
        }

        /**
         * Fills in defaults by mask before delegating. Bit 4 forces annotate to true and bit 8
         * forces respectIntervals to true. For example, mask 12 with false, false ends as
         * update(value, max, true, true). A non-null marker throws UnsupportedOperationException.
         */
        public static void updateProgress(ScanJob job, int value, int maxValue, boolean annotate, boolean respectIntervals, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: progress");
            }
            if ((mask & 4) != 0) {
                annotate = true;
            }

            if ((mask & 8) != 0) {
                respectIntervals = true;
            }

            job.updateProgress(value, maxValue, annotate, respectIntervals);
        }

        /**
         * Updates the panel first, then the notification. The notification is rebuilt from the
         * builders the panel shares, so the panel must change first.
         */
        public final void updateProgress(int value, int maxValue, boolean annotate, boolean respectIntervals) {
            this.progress.update(value, maxValue, annotate);
            this.updateNotification(respectIntervals);
        }

        /**
         * Only bit 8 is a default here. It makes respectIntervals true, and the eta text is always
         * taken as passed.
         */
        public static void updateProgress(ScanJob job, int value, int maxValue, CharSequence eta, boolean respectIntervals, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: progress");
            }
            if ((mask & 8) != 0) {
                respectIntervals = true;
            }

            job.updateProgress(value, maxValue, eta, respectIntervals);
        }

        /**
         * Same order as the value-and-annotate form: panel first, then a notification refresh that
         * may be throttled.
         */
        public final void updateProgress(int value, int maxValue, @NotNull CharSequence eta, boolean respectIntervals) {
            Intrinsics.checkParameterIsNotNull(eta, "eta");
            this.progress.update(value, maxValue, eta);
            this.updateNotification(respectIntervals);
        }

        /**
         * Bit 8 forces respectIntervals to true. A non-null marker throws, as in the other forms.
         */
        public static void updateProgress(ScanJob job, int maxValue, CharSequence status, CharSequence eta, boolean respectIntervals, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: progress");
            }
            if ((mask & 8) != 0) {
                respectIntervals = true;
            }

           job.updateProgress(maxValue, status, eta, respectIntervals);
        }

        /**
         * Status-and-eta form with no current value. Both texts are checked for null before the
         * panel sees them.
         */
        public final void updateProgress(int maxValue, @NotNull CharSequence status, @NotNull CharSequence eta, boolean respectIntervals) {
            Intrinsics.checkParameterIsNotNull(status, "status");
            Intrinsics.checkParameterIsNotNull(eta, "eta");
            this.progress.update(maxValue, status, eta);
            this.updateNotification(respectIntervals);
        }

        /**
         * Runs on the thread that calls runJob and needs the fragment attached, because it reads
         * getActivity().
         */
        public ScanJob(@NotNull Function1 init, ProgressPanel progress, int notificationId) {
            Intrinsics.checkParameterIsNotNull(init, "init");
            Intrinsics.checkParameterIsNotNull(progress, "progress");
            this.progress = progress;
            this.notificationId = notificationId;
            // The start block runs before the notification builder exists. It may set blocks and
            // callbacks, but calling setState, getPolicy or updateNotification in it throws from
            // the not-null delegate.
            init.invoke(this);
            Context applicationContext = JobFragment.this.getActivity().getApplicationContext();
            Intrinsics.checkExpressionValueIsNotNull(applicationContext, "activity.applicationContext");
            // Built from the application context with whatever stateCallback the start block left.
            setNotificationBuilder(new StateNotifications(applicationContext, stateCallback));
            // Gives the panel the same notification builders, so panel and notification show the
            // same progress.
            this.progress.setBuilders(getNotificationBuilder().getNotifications());
        }
    }

    /**
     * Holds the three PendingIntents set in onViewCreated. Each getter throws
     * IllegalStateException if read before then.
     */
    public final class PendingIntents {
        private final KProperty PROPERTIES[] = new KProperty[] {
                Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(JobFragment.PendingIntents.class), "show", "getShow()Landroid/app/PendingIntent;")),
                Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(JobFragment.PendingIntents.class), "pause", "getPause()Landroid/app/PendingIntent;")),
                Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(JobFragment.PendingIntents.class), "resume", "getResume()Landroid/app/PendingIntent;"))
        };

        /**
         * Not-null delegates: there is no default intent, and only the setters fill them.
         */
        private final ReadWriteProperty<Object, PendingIntent> showDelegate = Delegates.INSTANCE.<PendingIntent>notNull();
        private final ReadWriteProperty<Object, PendingIntent> pauseDelegate = Delegates.INSTANCE.<PendingIntent>notNull();
        private final ReadWriteProperty<Object, PendingIntent> resumeDelegate = Delegates.INSTANCE.<PendingIntent>notNull();

        @NotNull
        public final PendingIntent getShow() {return showDelegate.getValue(this, PROPERTIES[0]);}
        public final void setShow(@NotNull PendingIntent show) {
            Intrinsics.checkParameterIsNotNull(show, "<set-?>");
            showDelegate.setValue(this, PROPERTIES[0], show);
        }
        @NotNull
        public final PendingIntent getPause() {return pauseDelegate.getValue(this, PROPERTIES[1]);}
        public final void setPause(@NotNull PendingIntent pause) {
            Intrinsics.checkParameterIsNotNull(pause, "<set-?>");
            pauseDelegate.setValue(this, PROPERTIES[1], pause);
        }
        @NotNull
        public final PendingIntent getResume() {return resumeDelegate.getValue(this, PROPERTIES[2]);}
        public final void setResume(@NotNull PendingIntent resume) {
            Intrinsics.checkParameterIsNotNull(resume, "<set-?>");
            resumeDelegate.setValue(this, PROPERTIES[2], resume);
        }
    }

    /* Hands out notification ids, starting over at 0 past 0xFFFFFF */
    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Writes the shared static counter. runJob uses it to move past the id it just took.
         */
        private void setRequestCode(int i) {requestCode = i;}

        /**
         * Returns the current id without moving it, and wraps to 0 once past 0xFFFFFF. First call
         * gives 255 and runJob stores 256. At 16777215 it returns that id and runJob stores
         * 16777216, so the next call resets to 0 and returns 0.
         */
        private int nextRequestCode() {
            if (requestCode > 16777215) {
                this.setRequestCode(0);
            }

            return requestCode;
        }
    }

    /**
     * Single instance through which runJob reaches the id counter.
     */
    public static final JobFragment.Companion Companion = new JobFragment.Companion((DefaultConstructorMarker)null);

    /**
     * Starts at 255, so the first job's notification id is 255.
     */
    private static int requestCode = 255;

    /**
     * Inflates a panel with the progress container as parent, so layout params resolve. It is not
     * attached yet, and the notification builders are added later by ScanJob's constructor.
     */
    protected ProgressPanel createProgressPanel() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.progress_scan_progress, getProgressView(), false);
        Intrinsics.checkExpressionValueIsNotNull(v, "activity.layoutInflater.\u2026ess, progressView, false)");
        return new ProgressPanel(v, (Iterable)null, 2, null);
    }

    protected ProgressPanel addProgressPanel() {
        ProgressPanel progress = this.createProgressPanel();
        // Added hidden, so an empty panel does not flash before the job reports progress.
        progress.setVisible(false);
        this.getProgressView().addView(progress .getView());
        return progress;
    }

    /**
     * Called on the fragment context when a chain ends or is cancelled. Panels the caller passed
     * to runJob are removed the same way.
     */
    protected void removeProgressPanel(@NotNull ProgressPanel holder) {
        Intrinsics.checkParameterIsNotNull(holder, "holder");
        getProgressView().removeView(holder.getView());
    }

    /**
     * Manager is created on first use from the application context.
     */
    private final NotificationManagerCompat getNm() {
        return this.nmLazy.getValue();
    }


    /**
     * Container for all progress panels, read through PROPERTIES[0].
     */
    private final ReadOnlyProperty<JobFragment, ViewGroup> progressViewDelegate = ViewBindingsKt.bindView$default(this, null, 1, null);
    protected final ViewGroup getProgressView() { return this.progressViewDelegate.getValue(this, PROPERTIES[0]);}

    /**
     * A dialog whose show threw. onResume tries it again, and a newer failure replaces an older
     * one.
     */
    private AlertDialog pendingDialog;

    @NotNull
    private static final KProperty[] PROPERTIES;

    /**
     * Default executor for runJob overloads without one, and for every setState callback.
     */
    private final ExecutorService executor;
    /**
     * Synchronized list of jobs that have been created and not yet finished. Each iteration over
     * it below holds its lock.
     */
    private final List<ScanJob> jobs;
    private final PendingIntents intents;
    /**
     * Created with LazyThreadSafetyMode.NONE, so creation takes no lock.
     */
    private final Lazy<NotificationManagerCompat> nmLazy;

    public JobFragment() {
        super();
        this.executor = AppContext.instance.getThreads().getBackground();
        this.jobs = Collections.synchronizedList( (List)(new ArrayList()));
        this.intents = new PendingIntents();
        this.nmLazy = LazyKt.lazy(LazyThreadSafetyMode.NONE, (Function0)(new Function0<NotificationManagerCompat>() {
            @Override
            public NotificationManagerCompat invoke() {return NotificationManagerCompat.from( (Context)AppContext.instance);}
            }));
    }

    public final PendingIntents getIntents() {
        return this.intents;
    }

    /**
     * Null when the fragment is detached or its host is some other activity.
     */
    protected final JobActivity getJobActivity() {
        FragmentActivity activity = getActivity();
        return (JobActivity) (!(activity instanceof JobActivity) ? null : activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the fragment add items to the host's options menu.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Subscribes to the pause and resume actions that onEvent handles. The same action names
        // are used for the notification's service intents below.
        EventBus.registerGlobal(this, true, UndeleteService.Companion.getPauseScanAction(), UndeleteService.Companion.getResumeScanAction());

        // Tapping the notification brings back the running activity rather than stacking a new
        // one.
        this.intents.setShow(IntentKt.asPendingActivity(
                                    IntentKt.asIntent(
                                            this.getActivity().getClass(), (String)null, 1, (Object)null).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                    0, 0, (Context)null, 7, (Object)null));

        // Pending service intents that start UndeleteService with the pause or resume action. They
        // are read through getIntents.
        this.intents.setPause(     IntentKt.asPendingService( IntentKt.asIntent( UndeleteService.class, UndeleteService.Companion.getPauseScanAction()), 0, 0, (Context)null, 7, (Object)null));

        this.intents.setResume(    IntentKt.asPendingService( IntentKt.asIntent( UndeleteService.class, UndeleteService.Companion.getResumeScanAction()), 0, 0, (Context)null, 7, (Object)null));
    }


    protected ExecutorService getExecutor() {
        return this.executor;
    }

    /**
     * Creates a job, tracks it and runs it on executor. On completion it either chains the job's
     * initBlock on the same panel and executor or removes the panel.
     */
    protected final void runJob(@NotNull final ExecutorService executor, @NotNull final Function1 block, @NotNull final ProgressPanel progressHolder) {
        Intrinsics.checkParameterIsNotNull(executor, "executor");
        Intrinsics.checkParameterIsNotNull(block, "block");
        Intrinsics.checkParameterIsNotNull(progressHolder, "progressHolder");
        // nextRequestCode does not advance the counter, so the next line stores code + 1 for the
        // following job.
        int code = Companion.nextRequestCode();
        Companion.setRequestCode(code + 1);
        // The start block runs here on the caller's thread, so the job is fully set up before the
        // executor picks it up.
        final ScanJob wrapper = new ScanJob(block, progressHolder, code);
        this.jobs.add(wrapper);

        TaskKt.runAsync(this, executor, (Function1)(new Function1<WeakContextTask<JobFragment>, Object>() {
            @Override
            public Object invoke(@NonNull WeakContextTask<JobFragment> task) {
                Intrinsics.checkParameterIsNotNull(task, "$receiver");
                // A job cancelled before the executor starts it, for example through confirmAbort,
                // stays Cancelled. Its run block is skipped below.
                if (!wrapper.isCancelled()) {
                    wrapper.setState(TaskState.Running);
                }
                if (TinyLog.debugEnabled) {
                    LogKt.logInfoFor(task, "Running job " + String.valueOf(wrapper), (Throwable) null);
                }
                Exception error = null;
                // The host is told a job started before runBlock runs, on the worker thread.
                JobActivity activity = getJobActivity();
                if (activity != null) {
                    activity.onJobStarted();
                }
                try {
                    if (!wrapper.isCancelled()) {
                        wrapper.getRunBlock().invoke();
                    }
                } catch (Exception e) {
                    error = e;
                    LogKt.logDebugFor(task, "Error", (Throwable) e);
                }
                // A cancelled job keeps Cancelled instead of becoming Finished. The chaining step
                // below depends on that to skip initBlock.
                if (!Intrinsics.areEqual(wrapper.getState(), TaskState.Cancelled)) {
                    wrapper.setState(TaskState.Finished);
                }
                try {
                    wrapper.getOnFinished().invoke();
                } catch (Exception e) {
                    LogKt.logDebugFor(task, "Error", (Throwable) e);
                }
                // Failure path: errorHandler runs on the worker first, then the dialog is built
                // with the fragment through runWithContext.
                if (error != null) {
                    final Exception failure = error;
                    try {
                        wrapper.getErrorHandler().invoke(failure);
                    } catch (Exception e) {
                        LogKt.logDebugFor(task, "Error", (Throwable) e);
                    }
                    task.runWithContext(new Function1<JobFragment, Unit>() {
                        @Override
                        public Unit invoke(final JobFragment fragment) {
                            JobFragment.showError(fragment, failure, new Function0<Unit>() {
                                @Override
                                public Unit invoke() {
                                    // Retry uses the one-argument runJob, so the same start block
                                    // runs again on getExecutor(), with a new hidden panel and a
                                    // new notification id.
                                    fragment.runJob(block);
                                    return Unit.INSTANCE;
                                }
                            }, 0, 0, 12, null);
                            return Unit.INSTANCE;
                        }
                    });
                }
                // The job leaves the list before its successor is added. With one job chaining,
                // the list is briefly empty and onAllJobsFinished fires between the two jobs.
                jobs.remove(wrapper);
                if (jobs.isEmpty()) {
                    JobActivity jobActivity = getJobActivity();
                    if (jobActivity != null) {
                        jobActivity.onAllJobsFinished();
                    }
                }
                if (TinyLog.debugEnabled) {
                    LogKt.logInfoFor(task, "Job " + String.valueOf(wrapper) + " finished", (Throwable) null);
                }
                Function1<ScanJob, Unit> next = wrapper.getInitBlock();
                Object result;
                // A null initBlock, or a cancellation, ends the chain. Otherwise the successor is
                // queued from inside this task with the same executor and panel.
                if (next == null || wrapper.isCancelled()) {
                    result = task.runWithContext(new Function1<JobFragment, Unit>() {
                        @Override
                        public Unit invoke(JobFragment fragment) {
                            Intrinsics.checkParameterIsNotNull(fragment, "$receiver");
                            fragment.removeProgressPanel(progressHolder);
                            return Unit.INSTANCE;
                        }
                    });
                } else {
                    runJob(executor, next, progressHolder);
                    result = Unit.INSTANCE;
                }
                return result;
            }
        }));
    }
    /**
     * Adds a new hidden panel and runs the start block on the fragment's default executor.
     */
    public final void runJob(@NotNull Function1 startBlock) {Intrinsics.checkParameterIsNotNull(startBlock, "block");
        ProgressPanel progressHolder = this.addProgressPanel();
        this.runJob(this.getExecutor(), startBlock, progressHolder);
    }


    /**
     * Like the one-argument form but on the given executor. A chained job keeps that executor,
     * while a retry from the error dialog does not.
     */
    public final void runJob(@NotNull ExecutorService executor, @NotNull Function1 startBlock) {
        Intrinsics.checkParameterIsNotNull(executor, "executor");
        Intrinsics.checkParameterIsNotNull(startBlock, "block");
        this.runJob(executor, startBlock, this.addProgressPanel());
    }


    /**
     * Fills in default buttons by mask. Bit 4 gives R.string.retry for ok and bit 8 gives
     * R.string.close. A non-null marker throws UnsupportedOperationException.
     */
    public static void showError(JobFragment fragment, Exception error, @NotNull Function0 retry, int okButton, int cancelButton, int mask, Object marker) {
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: showError");
        }
        if ((mask & 4) != 0) {
            okButton = R.string.retry;
        }

        if ((mask & 8) != 0) {
            cancelButton = R.string.close;
        }

       fragment.showError(error, retry, okButton, cancelButton);
    }

    /**
     * Shows an error dialog. okButton runs retry, and closeButton either dismisses it or finishes
     * the host activity.
     */
    public final void showError(@NotNull Exception e, @NotNull final Function0 retry, int okButton, int closeButton) {
        Intrinsics.checkParameterIsNotNull(e, "e");
        Intrinsics.checkParameterIsNotNull(retry, "retry");
        // Only a UiException can be silent or supply its message. Any other exception, even one
        // with a message, shows the unknown-error text.
        final boolean silent = ((e instanceof UiException) ? ((UiException)e) : null) != null ? ((UiException)e).getSilent() : false;
        String message = ((e instanceof UiException) ? ((UiException)e) : null) != null ? ((UiException)e).getMessage() : null;
        if( message == null)
            message = AppContext.instance.getString(R.string.unknown_error);

        AppContext.instance.getStore();
        Dialogs.AlertDialogBuilder builder = new Dialogs.AlertDialogBuilder();
        builder.setTitle(R.string.error);
        builder.setMessage(message);
        // A silent error gives a dialog that cannot be dismissed by back or outside taps and has
        // no retry button. Its only way out is close.
        builder.setCancelable(!silent);
        if (!silent) {
            builder.setPositiveButton(okButton, (Function1 )(new Function1() {
                @Override
                public Unit invoke(Object $receiver) {
                    onClick( (DialogInterface)$receiver);
                    return Unit.INSTANCE;
                }

                public final void onClick(DialogInterface it) {
                    retry.invoke();
                }

            }));
        }
        builder.setNegativeButton(closeButton, (Function1) (new Function1() {
            @Override
            public Unit invoke(Object $receiver) {
                onClick( (DialogInterface)$receiver);
                return Unit.INSTANCE;
            }

            public final void onClick(DialogInterface it) {
                // For a silent error, close also finishes the host activity. Otherwise close only
                // dismisses the dialog.
                if (silent) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                }

            }

        }));
        // Built on the calling thread, which may be the worker, and shown later on the UI thread.
        final AlertDialog dialog = builder.create();
        TaskKt.runOnUi(this, (Function0)(new Function0() {
            @Override
            public Unit invoke() {
                showDialog();
                return Unit.INSTANCE;
            }

            public final void showDialog() {
                try {
                    dialog.show();
                } catch (Exception showError) {
                    // If show throws, the dialog is kept for onResume instead of being lost.
                    pendingDialog = dialog;
                }

            }


        }));
    }


    /**
     * Retries a dialog whose show failed earlier.
     */
    @Override
    public void onResume() {
        super.onResume();
        TaskKt.runOnUi(this, (Function0)(new Function0() {
            @Override
            public Unit invoke() {
                showPending();
                return Unit.INSTANCE;
            }

            public final void showPending() {
                try {
                    AlertDialog dialog = pendingDialog;
                    if (dialog != null) {
                        dialog.show();
                    }

                    // Cleared only after show returns. If show throws again, the exception is
                    // swallowed and the dialog stays pending for the next resume.
                    pendingDialog = (AlertDialog)null;
                } catch (Exception e) {
                }

            }


        }));
    }

    /** Back from the hosting JobActivity: true lets it leave. */
    public boolean onBackPressed() {
        return confirmAbort();
    }

    /**
     * Returns true when no job is tracked, letting the caller go on. Otherwise it opens an abort
     * dialog and returns false.
     */
    public boolean confirmAbort() {
        // Only the first job in the list is offered for cancellation. Other tracked jobs keep
        // running.
        final ScanJob job = CollectionsKt.firstOrNull( jobs);
        if(job != null) {
            AppContext.instance.getStore();
            Dialogs.AlertDialogBuilder builder = new Dialogs.AlertDialogBuilder();
            builder.setTitle(R.string.confirmAbort);
            builder.setMessage(R.string.abortScan);
            builder.setPositiveButton(R.string.abort, (Function1)(new Function1() {
                @Override
                public Object invoke(Object dialogInterface) {
                    onClick( (DialogInterface)dialogInterface);
                    return Unit.INSTANCE;
                }

                public final void onClick(DialogInterface it) {
                    // Cancelling fires onCancelled on the executor and makes runJob skip chaining.
                    // The panel is removed once the run block returns.
                    job.setState(TaskState.Cancelled);
                }


            }));
            builder.setNegativeText(R.string.no);
            builder.create().show();
            // False is returned at once, before the user answers, so the back press is consumed
            // even if they choose no.
            return false;
        }
        else
            return true;
    }

    /**
     * Follows the host activity going to the background or returning. Only jobs marked active are
     * paused or resumed, and the rest just refresh a Background-policy notification.
     */
    public final void onStateChanged(@NotNull JobActivity.JobState state) {
        Intrinsics.checkParameterIsNotNull(state, "state");
        switch (state) {
            case Background:
                // Iterating a synchronizedList needs its lock, so a job that finishes waits for this
                // loop before it removes itself.
                synchronized (this.jobs) {
                    Iterator<ScanJob> backgroundIterator = this.jobs.iterator();
                    while(backgroundIterator.hasNext()) {
                        ScanJob job = backgroundIterator.next();
                        // Going to the background pauses active jobs. Inactive ones get an
                        // unchecked notification refresh, which now posts under the Background
                        // policy.
                        if (job.isActive())
                            job.setState(TaskState.Paused);
                        else
                            job.updateNotification(false);
                    }
                }
                break;
            case Active:
                synchronized (this.jobs) {
                    Iterator<ScanJob> activeIterator = this.jobs.iterator();

                    while(activeIterator.hasNext()) {
                        ScanJob job = activeIterator.next();
                        // On return, active jobs go back to Running. That fires onResumed only for
                        // those that were Paused, and inactive ones have their Background
                        // notification cancelled.
                        if (job.isActive())
                            job.setState(TaskState.Running);
                        else
                            job.updateNotification(false);
                    }
                }
                break;
        }
    }

    /**
     * Handles the actions registered in onViewCreated. Unlike onStateChanged, it ignores the
     * active flag and applies to every tracked job.
     */
    @Override
    public void onEvent(@NotNull String event, @Nullable Object[] data) {
        Intrinsics.checkParameterIsNotNull(event, "event");
        Iterator<ScanJob> iterator;
        if (Intrinsics.areEqual( event, UndeleteService.Companion.getPauseScanAction())) {
            synchronized (this.jobs) {
                iterator = this.jobs.iterator();

                while(iterator.hasNext()) {
                    ScanJob job = iterator.next();
                    // A still-Pending job paused here fires onPaused. When runJob later sets
                    // Running, it counts as a resume and fires onResumed.
                    job.setState(TaskState.Paused);
                }
            }
        }
        else if (Intrinsics.areEqual( event, UndeleteService.Companion.getResumeScanAction())) {
            synchronized (this.jobs) {
                iterator = this.jobs.iterator();

                while(iterator.hasNext()) {
                    ScanJob job = iterator.next();
                    // Resume sets Running on every tracked job. Callbacks fire only for jobs that
                    // were Paused.
                    job.setState(TaskState.Running);
                }
            }
        }
    }

    static {
        // Property handles for the fragment's delegates. Index 0 keys the progress container
        // binding read by getProgressView.
        PROPERTIES = new KProperty[]{ Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(JobFragment.class), "progressView", "getProgressView()Landroid/view/ViewGroup;")),
                                      Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(JobFragment.class), "nm", "getNm()Landroid/support/v4/app/NotificationManagerCompat;")) };
    }
}
