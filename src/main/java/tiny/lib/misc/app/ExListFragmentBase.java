/*
 * List fragment base that builds its view through FragmentInjector and runs setup in
 * onBeforeApplyContent, onLazyViewCreated and onLazyActivityCreated. With isLazy set, the last two
 * run on a ThreadPools task that waits for onActivityCreated to store the bundle and raise the
 * activityCreated flag. setLoading leaves lazyView in place and only fades it and flips its
 * visibility. onDestroyView dispatches a detach by reflection when the view's window attach count
 * is 0.
 */
package tiny.lib.misc.app;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.util.concurrent.atomic.AtomicBoolean;

import tiny.lib.misc.InstanceFactory;
import tiny.lib.misc.app.binding.FragmentInjector;
import tiny.lib.misc.embedded.PostingRunnable;
import tiny.lib.misc.embedded.Reflector;
import tiny.lib.misc.embedded.ThreadPools;

class ExListFragmentBase extends ListFragment implements View.OnClickListener,LazyLoadView{

    /**
     * Set by setMainView on the fallback view; setLoading here never uses it.
     */
    ViewGroup containerView;

    View lazyView;

    /**
     * Must stay the same from onViewCreated to onActivityCreated, since only the lazy branch of
     * onActivityCreated raises the flag the worker waits on.
     */
    boolean isLazy=false;

    Bundle activityCreatedBundle;

    int realViewResId;

    /**
     * Doubles as the wait/notify monitor and is never cleared here, so a later lazy view creation
     * on the same instance runs without waiting.
     */
    final AtomicBoolean activityCreated = new AtomicBoolean(false);

    public ExListFragmentBase() {
        super();
    }

    public ExListFragmentBase(Bundle args) {
        this();
        setArguments(args);
    }

    /**
     * Fill is enabled before and after, so the view shows the start alpha until the animation runs
     * and keeps the end alpha once it finishes.
     */
    protected Animation getFadeAnimation(float from,float to,long duration){
        Animation aAnimation = new AlphaAnimation(from, to);
        aAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        aAnimation.setDuration(duration);
        aAnimation.setFillEnabled(true);
        aAnimation.setFillAfter(true);
        aAnimation.setFillBefore(true);
        return aAnimation;
    }

    /**
     * Posted through InstanceFactory. lazyView must already be in the view tree, because nothing
     * here adds or removes it. A request that matches the current state is skipped: showing needs
     * a view that is not VISIBLE, and hiding needs one that is.
     */
    protected void setLoading(final boolean isLoading,final float maxVisibleAlpha){
        InstanceFactory.post(new Runnable() {
            public void run() {
                if (lazyView != null){
                    if(isLoading){
                        if(lazyView.getVisibility()!= View.VISIBLE){
                            Animation animation = getFadeAnimation(0f, maxVisibleAlpha, 400);
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    lazyView.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            // Made visible before the fade starts, since a view that is not
                            // visible draws nothing and the fade would not show.
                            lazyView.setVisibility(View.VISIBLE);
                            lazyView.startAnimation(animation);
                        }
                    }else{
                        // Example: setLoading(false) on a visible view fades alpha from 1 to 0
                        // over 400 ms, fill keeps it at 0, and the end listener then sets GONE.
                        if(lazyView.getVisibility()== View.VISIBLE){
                            Animation animation = getFadeAnimation(maxVisibleAlpha,0f,400);
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    lazyView.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            lazyView.startAnimation(animation);
                        }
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
     * the flag is raised.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onBeforeApplyContent(savedInstanceState);

        if(isLazy){
            ThreadPools.submitCached(new PostingRunnable() {
                public void run() {
                    FragmentInjector.injectFragment(ExListFragmentBase.this, view, ExFragmentBase.class);
                    onLazyViewCreated(view, savedInstanceState);
                    if(!activityCreated.get()){
                        try {
                            // Check and wait share the flag's monitor with onActivityCreated, and
                            // the loop re-checks after every wake, so an early notify is not
                            // missed.
                            synchronized (activityCreated){
                                while(!activityCreated.get()) activityCreated.wait();
                            }
                        } catch (InterruptedException e) {
                            //ignore
                        }
                    }
                    onLazyActivityCreated(activityCreatedBundle);
                }
            });

        }else{
            FragmentInjector.injectFragment(this, view, ExFragmentBase.class);
            onLazyViewCreated(view, savedInstanceState);
        }
    }

    /**
     * In lazy mode the bundle is stored and the flag raised and notified under the worker's lock;
     * otherwise the hook runs here.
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

    @SuppressWarnings("unchecked")
    public <T extends View> T findViewByIdEx(int id){
        return getView()!=null ? (T)getView().findViewById(id):null;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findViewByIdEx(View view,int id){
        return view==null ? null : (T)view.findViewById(id);
    }

    /**
     * The injector goes first. Only a null result falls back to ListFragment's own view, which
     * setMainView records as containerView.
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

    public void removeCallback(Runnable runnable){
        InstanceFactory.removeCallbacks(runnable);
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
     * The view is read before super.onDestroyView and inspected after; both methods are found by
     * name via Reflector. A non-Integer count does nothing, 0 triggers the dispatch, and 1 or more
     * leaves the view alone.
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
