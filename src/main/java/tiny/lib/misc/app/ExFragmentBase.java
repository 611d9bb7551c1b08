/*
 * Fragment base that builds its view through FragmentInjector and runs setup in three hooks:
 * onBeforeApplyContent, onLazyViewCreated and onLazyActivityCreated. When isLazy is set, injection
 * and the lazy hooks move to a ThreadPools task. That task blocks on the activityCreated flag
 * until onActivityCreated saves the bundle and signals. setLoading adds a fading loading view to
 * containerView or removes it. onDestroyView calls dispatchDetachedFromWindow by reflection when
 * the view's window attach count is 0.
 */
package tiny.lib.misc.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import tiny.lib.misc.embedded.Reflector;
import tiny.lib.misc.embedded.ThreadPools;
import tiny.lib.misc.layout.LayoutBuilder;

class ExFragmentBase extends Fragment implements View.OnClickListener,LazyLoadView{

    /**
     * Set by setMainView, which onCreateView calls only for the fallback view.
     */
    ViewGroup containerView;

    View lazyView;

    /**
     * Must not change between onViewCreated and onActivityCreated, since only the lazy branch of
     * onActivityCreated sets the flag the worker waits for.
     */
    boolean isLazy=false;

    Bundle activityCreatedBundle;

    int realViewResId;

    /**
     * Doubles as the wait/notify monitor. Nothing here resets it, so after the first signal later
     * lazy view creations skip the wait.
     */
    final AtomicBoolean activityCreated = new AtomicBoolean(false);


    public ExFragmentBase() {
        super();
    }

    public ExFragmentBase(Bundle args) {
        this();
        setArguments(args);
    }

    protected Animation getFadeAnimation(float from,float to,long duration){
        Animation aAnimation = new AlphaAnimation(from, to);
        aAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        aAnimation.setDuration(duration);
        return aAnimation;
    }

    /**
     * Runs later via InstanceFactory and does nothing while lazyView is null. Showing adds
     * lazyView under containerView with a 400 ms fade from 0 to maxVisibleAlpha; hiding removes it
     * unfaded. addView throws IllegalStateException on a second show with no hide between.
     */
    protected void setLoading(final boolean isLoading,final float maxVisibleAlpha){
        InstanceFactory.post(new Runnable() {
            public void run() {
                if (lazyView != null){
                    if(isLoading){
                            Animation animation = getFadeAnimation(0f, maxVisibleAlpha, 400);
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
     * onBeforeApplyContent runs before the other hooks, on the calling thread; which thread runs
     * the other two depends on isLazy.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onBeforeApplyContent(savedInstanceState);
        if(isLazy){
            ThreadPools.submitCached(new PostingRunnable() {
                public void run() {
                    FragmentInjector.injectFragment(ExFragmentBase.this, view, ExFragmentBase.class);
                    // Runs on the pool thread, so it may execute before or after
                    // onActivityCreated.
                    onLazyViewCreated(view, savedInstanceState);
                    if(!activityCreated.get()){
                        //等待Activity创建完成
                        try {
                            // The loop re-checks the flag under its monitor after each wake, and
                            // onActivityCreated sets it under the same monitor, so a notify sent
                            // first is not lost.
                            synchronized (activityCreated){
                                while (!activityCreated.get()) activityCreated.wait();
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
            FragmentInjector.injectFragment(this, view, ExFragmentBase.class);
            onLazyViewCreated(view, savedInstanceState);
        }
    }

    /**
     * In lazy mode this stores the bundle for the worker, then sets and notifies the flag;
     * otherwise the hook runs here directly.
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
     * Returns null while the fragment has no view. The unchecked cast fails with
     * ClassCastException at the call site if T is wrong.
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
     * The injector's view wins. Only a null result falls back to super.onCreateView, whose view
     * setMainView casts to ViewGroup.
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

    /**
     * The view is captured before super.onDestroyView and checked afterwards. Both methods are
     * looked up by name through Reflector, and if the count call yields anything but an Integer,
     * nothing else happens. A count of 0 leads to dispatchDetachedFromWindow, while 1 or more
     * leaves the view untouched.
     */
    @Override
    public void onDestroyView() {
        View v=getView();
        super.onDestroyView();
        if(v!=null){
            // dispatch the detach manually when the view has no window attachment left
            Object countObj = Reflector.findMethod(v.getClass(), "getWindowAttachCount", new Class[0])
                    .invokeSafely(v);
            if (countObj instanceof Integer){
                if(((Integer)countObj) == 0){
                    Reflector.findMethod(v.getClass(), "dispatchDetachedFromWindow", new Class[0]).invokeSafely(v);
                }
            }
        }
    }
}
