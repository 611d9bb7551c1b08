package fennevio.apps.undelete.ui.fragments.restore;

import android.content.Context;
import android.widget.Toast;

import c.e.b.m;

import fennevio.apps.undelete.R;
import tiny.lib.dialogs.AppContext;

/**
 * No-argument callback that shows a long toast reporting a failed export.
 */
final class ExportFailedAction extends m implements c.e.a.a_2 {
	public static final ExportFailedAction INSTANCE = new ExportFailedAction();

	@Override
	public Object a() {
		this.showExportFailedToast();
		return c.m.a;
	}

	public final void showExportFailedToast() {
		// The application-wide context is used, so the toast needs no activity.
		Toast.makeText((Context) AppContext.instance, R.string.export_failed, 1).show();
	}

	ExportFailedAction() {
		super(0);
	}
}
