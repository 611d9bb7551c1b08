/*
 * Runs after a successful export to tell the user where the HTML file went and to open it. It
 * shows a long toast with the file's absolute path. It then starts HtmlPreviewActivity from the
 * fragment's activity, passing the same path as an extra under the key that AppStorage supplies.
 * The path comes from the Ref that ExportAction filled with the name it finally chose.
 */
package fennevio.apps.undelete.ui.fragments.restore;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.ui.HtmlPreviewActivity;
import fennevio.apps.undelete.util.AppStorage;

import java.io.File;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import tiny.lib.kt.extensions.ActivityLauncher;
import tiny.lib.dialogs.AppContext;

final class ShowExportedFileAction extends Lambda implements Function0 {
    final String title;
    final Ref.ObjectRef<File> fileRef;
    final ExportAction exportAction;

    @Override
    public Object invoke() {
        this.showExportedFile();
        return Unit.INSTANCE;
    }

    public final void showExportedFile() {
        Toast.makeText(AppContext.instance,
                AppContext.instance.getString(R.string.toast_text_export_complete, fileRef.element.getAbsolutePath()),
                Toast.LENGTH_LONG).show();

        Fragment fragment = exportAction.fragment;
        Pair[] extras = new Pair[] {TuplesKt.to(AppStorage.INSTANCE.getFileNameKey(), fileRef.element.getAbsolutePath())};
        // The activity is read when this action runs after being posted to the UI thread, not when
        // the export began.
        Context activity = fragment.getActivity();
        ActivityLauncher.startActivityWithExtras(activity, (String) null, HtmlPreviewActivity.class, extras);
    }

    ShowExportedFileAction(String title, Ref.ObjectRef<File> fileRef, ExportAction exportAction) {
        super(0);
        this.title = title;
        this.fileRef = fileRef;
        this.exportAction = exportAction;
    }
}
