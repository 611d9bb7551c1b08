package fennevio.apps.undelete.ui.fragments.restore;

import android.content.Context;
import android.widget.Toast;

import c.e.b.m;

import fennevio.apps.undelete.R;
import tiny.lib.dialogs.AppContext;

/**
 * No-argument callback that shows a long toast reporting a successful export.
 */
final class ExportSuccessAction extends m implements c.e.a.a_2 {
	public static final ExportSuccessAction INSTANCE = new ExportSuccessAction();

	@Override
	public Object a() {
		this.showExportSuccessToast();
		return c.m.a;
	}

	public final void showExportSuccessToast() {
		Toast.makeText((Context) AppContext.instance, R.string.export_success, 1).show();
	}

	ExportSuccessAction() {
		super(0);
	}
}
