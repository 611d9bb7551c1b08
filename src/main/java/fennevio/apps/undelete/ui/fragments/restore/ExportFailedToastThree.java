package fennevio.apps.undelete.ui.fragments.restore;

import android.content.Context;
import android.widget.Toast;

import c.e.b.m;

import fennevio.apps.undelete.R;

import tiny.lib.dialogs.AppContext;

/**
 * Third export-failed callback, behaving the same as the other two. It shows the failure string as
 * a long toast.
 */
final class ExportFailedToastThree extends m implements c.e.a.a_2 {

    @Override
    public Object a(){
        showExportFailedToast();
        return c.m.a;
    }

    public final void showExportFailedToast(){
        // Long toast shown through the application context. It returns nothing, and the Unit
        // result comes from a().
        Toast.makeText((Context) AppContext.instance, R.string.export_failed, 1).show();
    }

    ExportFailedToastThree() {
        super(0);
    }

    public static final ExportFailedToastThree INSTANCE = new ExportFailedToastThree();
}
