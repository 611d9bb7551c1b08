package fennevio.apps.undelete.ui.fragments.restore;

import android.content.Context;
import android.widget.Toast;

import c.e.b.m;

import fennevio.apps.undelete.R;

import tiny.lib.dialogs.AppContext;

/**
 * Function object that shows the export-success toast and returns Unit. It takes no arguments,
 * which is why the constructor passes arity 0.
 */
final class ExportSuccessToast extends m implements c.e.a.a_2 {

    @Override
    public Object a(){
        showExportSuccessToast();
        return c.m.a;
    }

    public final void showExportSuccessToast(){
        // Duration 1 is Toast.LENGTH_LONG. The toast is shown through the application-wide
        // context.
        Toast.makeText((Context) AppContext.instance, R.string.export_success, 1).show();
    }

    ExportSuccessToast() {
        super(0);
    }

    public static final ExportSuccessToast INSTANCE = new ExportSuccessToast();
}
