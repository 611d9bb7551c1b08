/*
 * A stateless Kotlin function object taking no arguments. invoke shows the export_failed string as
 * a long toast through the Context held in AppContext.instance and returns Unit. Because no state
 * is kept, the single shared INSTANCE suffices.
 */
package fennevio.apps.undelete.ui.fragments.restore;

import android.content.Context;
import android.widget.Toast;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import fennevio.apps.undelete.R;

import tiny.lib.dialogs.AppContext;

final class ExportFailedToastTwo extends Lambda<Unit> implements Function0<Unit> {

    @Override
    public Unit invoke() {
        showExportFailedToast();
        return Unit.INSTANCE;
    }

    public final void showExportFailedToast(){
        Toast.makeText((Context) AppContext.instance, R.string.export_failed, 1).show();
    }

    ExportFailedToastTwo() {
        super(0);
    }

    public static final ExportFailedToastTwo INSTANCE = new ExportFailedToastTwo();
}
