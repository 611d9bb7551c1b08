/*
 * Kotlin no-argument callback that shows a long toast with the export_failed text and returns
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

final class ExportFailedAction extends Lambda<Unit> implements Function0<Unit> {
	public static final ExportFailedAction INSTANCE = new ExportFailedAction();

	@Override
	public Unit invoke() {
		this.showExportFailedToast();
		return Unit.INSTANCE;
	}

	public final void showExportFailedToast() {
		// The 1 is Toast.LENGTH_LONG, and the context comes from AppContext.instance rather than
		// from the caller.
		Toast.makeText((Context) AppContext.instance, R.string.export_failed, 1).show();
	}

	ExportFailedAction() {
		super(0);
	}
}
