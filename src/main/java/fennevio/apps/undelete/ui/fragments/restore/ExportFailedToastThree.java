/*
 * A zero-argument Kotlin function object that keeps no state. When invoked, it shows the
 * export_failed message as a long toast through the Context in AppContext.instance and returns
 * Unit. Because nothing is stored, the single static INSTANCE can serve every use.
 */
package fennevio.apps.undelete.ui.fragments.restore;

import android.content.Context;
import android.widget.Toast;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import fennevio.apps.undelete.R;

import tiny.lib.dialogs.AppContext;

final class ExportFailedToastThree extends Lambda<Unit> implements Function0<Unit> {

    @Override
    public Unit invoke() {
        showExportFailedToast();
        return Unit.INSTANCE;
    }

    public final void showExportFailedToast(){
        Toast.makeText((Context) AppContext.instance, R.string.export_failed, 1).show();
    }

    ExportFailedToastThree() {
        super(0);
    }

    public static final ExportFailedToastThree INSTANCE = new ExportFailedToastThree();
}
