package fennevio.apps.undelete.ui.fragments.restore;

import android.content.Context;
import android.widget.Toast;

import c.e.b.m;

import fennevio.apps.undelete.R;

import tiny.lib.dialogs.AppContext;

/**
 * Function object that shows the export-failed toast and returns the Unit value. It is held as a
 * single shared INSTANCE.
 */
final class ExportFailedToastOne extends m implements c.e.a.a_2 {

    @Override
    public Object a(){
        showExportFailedToast();
        return c.m.a;
    }

    public final void showExportFailedToast(){
        // Duration 1 is Toast.LENGTH_LONG. The application context is used so that the toast does
        // not depend on any one screen.
        Toast.makeText((Context) AppContext.instance, R.string.export_failed, 1).show();
    }

    ExportFailedToastOne() {
        super(0);
    }

    public static final ExportFailedToastOne INSTANCE = new ExportFailedToastOne();
}
