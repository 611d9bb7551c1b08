/*
 * A stateless Kotlin function object with no arguments. invoke shows the export_success string as
 * a long toast through the Context held in AppContext.instance and returns Unit. One shared
 * INSTANCE suffices because the object holds nothing.
 */
package fennevio.apps.undelete.ui.fragments.restore;

import android.content.Context;
import android.widget.Toast;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import fennevio.apps.undelete.R;

import tiny.lib.dialogs.AppContext;

final class ExportSuccessToast extends Lambda<Unit> implements Function0<Unit> {

    @Override
    public Unit invoke() {
        showExportSuccessToast();
        return Unit.INSTANCE;
    }

    public final void showExportSuccessToast(){
        Toast.makeText((Context) AppContext.instance, R.string.export_success, 1).show();
    }

    ExportSuccessToast() {
        super(0);
    }

    public static final ExportSuccessToast INSTANCE = new ExportSuccessToast();
}
