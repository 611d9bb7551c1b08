package tiny.lib.misc.app;

import android.view.View;

/**
 * A view that can show a loading view until its real layout is used.
 */
public interface LazyLoadView {

    public void setLoadingView(View view);

    public void setLazy(boolean lazy);

    public void setRealViewResId(int resid);

}
