/*
 * Kotlin no-argument callback that shows a long toast with the export_success text and returns
 * Unit; INSTANCE is the single shared object to pass where a () -> Unit is expected.
 */
package fennevio.apps.undelete.ui.fragments.restore;

import android.content.Context;
import android.widget.Toast;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import fennevio.apps.undelete.R;
import tiny.lib.dialogs.AppContext;

final class ExportSuccessAction extends Lambda<Unit> implements Function0<Unit> {
	public static final ExportSuccessAction INSTANCE = new ExportSuccessAction();

	@Override
	public Unit invoke() {
		this.showExportSuccessToast();
		return Unit.INSTANCE;
	}

	public final void showExportSuccessToast() {
		// The 1 is Toast.LENGTH_LONG, and the context comes from AppContext.instance rather than
		// from the caller.
		Toast.makeText((Context) AppContext.instance, R.string.export_success, 1).show();
	}

	ExportSuccessAction() {
		super(0);
	}
}
