/*
 * Exposes a list of views supplied by the implementer.
 */
package tiny.lib.misc.app;

import android.view.View;

import java.util.List;

public interface ViewListProvider {

    public List<View> getViews();

}
