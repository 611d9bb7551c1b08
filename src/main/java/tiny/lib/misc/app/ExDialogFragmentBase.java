/*
 * Dialog fragment base that builds its view through FragmentInjector and runs setup in three
 * hooks: onBeforeApplyContent, onLazyViewCreated and onLazyActivityCreated. With isLazy set,
 * injection and the lazy hooks run on a ThreadPools task. That task waits on the activityCreated
 * flag until onActivityCreated stores the saved state and signals it. setLoading fades a loading
 * view in by adding it to containerView and drops it by removing it.
 */
package tiny.lib.misc.app;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.util.concurrent.atomic.AtomicBoolean;

import tiny.lib.misc.InstanceFactory;
import tiny.lib.misc.app.binding.FragmentInjector;
import tiny.lib.misc.embedded.PostingRunnable;
import tiny.lib.misc.embedded.ThreadPools;
import tiny.lib.misc.layout.LayoutBuilder;

class ExDialogFragmentBase extends DialogFragment implements View.OnClickListener,LazyLoadView{

    /**
     * Set by setMainView, which onCreateView calls only when the injector returns no view.
     */
    ViewGroup containerView;

    View lazyView;

    /**
     * Must keep one value through onViewCreated and onActivityCreated, because the lazy worker
     * only wakes when the lazy branch of onActivityCreated sets the flag.
     */
    boolean isLazy=false;

    /**
     * Written before the flag is set, so the worker reads it only after waking.
     */
    Bundle activityCreatedBundle;

    int realViewResId;

    /**
     * Also the monitor for wait and notify. It is set once and not cleared here, so a later lazy
     * onViewCreated on the same instance does not wait.
     */
    final AtomicBoolean activityCreated = new AtomicBoolean(false);

    public ExDialogFragmentBase() {
        super();
    }

    public ExDialogFragmentBase(Bundle args) {
        this();
        setArguments(args);
    }

    /**
     * Ease-in-out alpha change over duration milliseconds; the caller starts it.
     */
    protected Animation getFadeAnimation(float from,float to,long duration){
        Animation aAnimation = new AlphaAnimation(from, to);
        aAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        aAnimation.setDuration(duration);
        return aAnimation;
    }

    /**
     * Posted through InstanceFactory, not run inline, and nothing happens while lazyView is null.
     * Showing fades in over 400 ms; for example, maxVisibleAlpha 0.6f runs from transparent to
     * 60%. Hiding removes the view at once. containerView must be non-null whenever lazyView is
     * set.
     */
    protected void setLoading(final boolean isLoading,final float maxVisibleAlpha){
        InstanceFactory.post(new Runnable() {
            public void run() {
                if (lazyView != null){
                    if(isLoading){
                            Animation animation = getFadeAnimation(0f, maxVisibleAlpha, 400);
                            // Show and hide must alternate, because addView throws
                            // IllegalStateException if lazyView still has a parent.
                            containerView.addView(lazyView, LayoutBuilder.linearMatchParent().getParams());
                            lazyView.setVisibility(View.VISIBLE);
                            lazyView.setAnimation(animation);
                            animation.startNow();
                    }else{
                        containerView.removeView(lazyView);
                    }
                }
            }
        });
    }

    protected void setLoading(final boolean isLoading){
        setLoading(isLoading, 1f);
    }

    /**
     * onBeforeApplyContent runs before the other hooks, on the calling thread. In lazy mode
     * onLazyViewCreated and onLazyActivityCreated run on a pooled thread, the latter only after
     * onActivityCreated has signalled.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onBeforeApplyContent(savedInstanceState);
        if(isLazy){
            ThreadPools.submitCached(new PostingRunnable() {
                public void run() {
                    FragmentInjector.injectFragment(ExDialogFragmentBase.this, view, ExDialogFragmentBase.class);
                    onLazyViewCreated(view, savedInstanceState);
                    if(!activityCreated.get()){
                        //等待Activity创建完成
                        try {
                            // The thread blocks here until onActivityCreated sets the flag and
                            // notifies; if that signal fires first, the get() check under the
                            // lock skips the wait.
                            synchronized (activityCreated){
                                while(!activityCreated.get()){
                                    activityCreated.wait();
                                }
                            }
                        } catch (InterruptedException e) {
                            //ignore
                        }
                    }
                    onLazyActivityCreated(activityCreatedBundle);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if(lazyView!=null){
                                try {
                                    ViewParent parent = lazyView.getParent();
                                    if(parent!=null){
                                        if (parent instanceof ViewGroup){
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    });
                }
            });

        }else{
            // Inline path: onLazyActivityCreated comes later, straight from onActivityCreated.
            FragmentInjector.injectFragment(this, view, ExDialogFragmentBase.class);
            onLazyViewCreated(view, savedInstanceState);
        }
    }

    /**
     * The flag is set and notified under the lock the worker waits on, so the signal cannot slip
     * between its check and its wait.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(isLazy){
            activityCreatedBundle = savedInstanceState;
            synchronized (this.activityCreated) {
                activityCreated.set(true);
                activityCreated.notify();
            }
        }else{
            onLazyActivityCreated(savedInstanceState);
        }
    }

    /**
     * Returns null while getView() is null. The cast is unchecked, so a wrong T fails with
     * ClassCastException at the caller.
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T findViewByIdEx(int id){
        return getView()!=null ? (T)getView().findViewById(id):null;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findViewByIdEx(View view,int id){
        return view==null ? null : (T)view.findViewById(id);
    }

    /**
     * Only a null injector result falls back to the superclass view, which is recorded as
     * containerView. setMainView casts, so a view that is not a ViewGroup throws
     * ClassCastException.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View viewById = FragmentInjector.onCreateView(this,inflater,container, savedInstanceState);
        // handle injector
        if(viewById==null){
            viewById = super.onCreateView(inflater,container, savedInstanceState);
            setMainView(viewById);
        }
        return viewById;
    }


    protected void onBeforeApplyContent(Bundle savedInstanceState){}
    protected void onLazyViewCreated(View view,Bundle savedInstanceState){}
    protected void onLazyActivityCreated(Bundle savedInstanceState){}

    public void post(Runnable runnable){
        InstanceFactory.post(runnable);
    }

    public void postDelayed(Runnable runnable,long delayMillis){
        InstanceFactory.postDelayed(runnable, delayMillis);
    }

    public void onClick(View v) {

    }

    @Override
    public void setLoadingView(View view) {
        lazyView = view;
    }

    public void setErrorView(View view) {

    }

    public void setMainView(View view) {
        containerView = ((ViewGroup)view);
    }

    @Override
    public void setLazy(boolean v) {
        isLazy = v;
    }

    @Override
    public void setRealViewResId(int layoutResId) {
        this.realViewResId = layoutResId;
    }
}
