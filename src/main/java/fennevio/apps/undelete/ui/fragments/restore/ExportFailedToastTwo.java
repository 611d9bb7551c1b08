package fennevio.apps.undelete.ui.fragments.restore;

import android.content.Context;
import android.widget.Toast;

import c.e.b.m;

import fennevio.apps.undelete.R;

import tiny.lib.dialogs.AppContext;

/**
 * Second export-failed callback, identical in behaviour to ExportFailedToastOne. It shows the same
 * string through the application context.
 */
final class ExportFailedToastTwo extends m implements c.e.a.a_2 {

    @Override
    public Object a(){
        showExportFailedToast();
        return c.m.a;
    }

    public final void showExportFailedToast(){
        // Long toast, shown through the application context rather than a screen, so it does not
        // depend on any one view.
        Toast.makeText((Context) AppContext.instance, R.string.export_failed, 1).show();
    }

    ExportFailedToastTwo() {
        super(0);
    }

    public static final ExportFailedToastTwo INSTANCE = new ExportFailedToastTwo();
}
