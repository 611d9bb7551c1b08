/*
 * A stateless Kotlin function object with no arguments. Each invoke shows the export_failed string
 * as a long toast through the Context held in AppContext.instance, then returns Unit. One shared
 * INSTANCE is enough because the object keeps no state.
 */
package fennevio.apps.undelete.ui.fragments.restore;

import android.content.Context;
import android.widget.Toast;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import fennevio.apps.undelete.R;

import tiny.lib.dialogs.AppContext;

final class ExportFailedToastOne extends Lambda<Unit> implements Function0<Unit> {

    @Override
    public Unit invoke() {
        showExportFailedToast();
        return Unit.INSTANCE;
    }

    public final void showExportFailedToast(){
        Toast.makeText((Context) AppContext.instance, R.string.export_failed, 1).show();
    }

    ExportFailedToastOne() {
        super(0);
    }

    public static final ExportFailedToastOne INSTANCE = new ExportFailedToastOne();
}
