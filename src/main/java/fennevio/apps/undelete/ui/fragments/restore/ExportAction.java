/*
 * Writes the selected recovered messages to a new UTF-8 HTML file, then opens it. performExport,
 * reached through invoke, picks a free file name in an Undeleter folder under the public Documents
 * directory. It then gives ChatHtml.writePage an ExportGroupsAction, which creates one
 * ExportCellsAction per group to write that group's messages. Those nested actions read the
 * fragment, the group list and the shared StringBuilder/Formatter pair through their exportAction
 * field. On success ShowExportedFileAction is posted to the UI thread; on any failure a toast is
 * posted and the exception is logged.
 */
package fennevio.apps.undelete.ui.fragments.restore;

import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Formatter;
import java.util.List;
import java.util.concurrent.Future;

import fennevio.apps.undelete.util.ChatHtml;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;
import kotlin.text.Charsets;
import kotlin.text.Regex;

import tiny.lib.kt.extensions.LogKt;
import tiny.lib.kt.extensions.TaskKt;
import tiny.lib.dialogs.AppContext;
import tiny.lib.dialogs.Dialogs.AsyncProgressBuilder;

final class ExportAction extends Lambda implements Function1 {
    /**
     * Read by ExportCellsAction for cell fields and by ShowExportedFileAction for the activity
     * that opens the result.
     */
    final MessageRestoreFragment fragment;
    final List groups;
    /**
     * Backing buffer of formatter. ExportCellsAction clears it before each date, so
     * formatter.toString() holds exactly one date.
     */
    final StringBuilder builder;
    final Formatter formatter;

    @Override
    public Object invoke(Object o) {
        this.performExport((AsyncProgressBuilder.ProgressUpdater) o);
        return Unit.INSTANCE;
    }

    public final void performExport(AsyncProgressBuilder.ProgressUpdater updater) {
        try {
            File publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            // Falls back to /sdcard when the platform returns no Documents directory.
            File dest = publicDir == null ? new File("/sdcard") : publicDir;

            dest = new File(dest, "Undeleter");
            // The mkdirs result is not checked. A folder that cannot be created shows up as a
            // FileOutputStream failure, which the outer catch handles.
            dest.mkdirs();
            String dataName = fragment.getAppName((Bundle) null);
            CharSequence str = DateUtils.formatDateTime(AppContext.instance, System.currentTimeMillis(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);
            // Every space, comma, dot and colon in the formatted date-time becomes an underscore,
            // so a time part such as '3:04 PM' becomes '3_04_PM' in the name.
            String baseName = dataName + "_" + new Regex("[\\s,.:]").replace(str, "_");
            Ref.ObjectRef<File> fileRef = new Ref.ObjectRef<>();
            // Held in a Ref so that the nested actions see the name finally chosen by the loop
            // below.
            fileRef.element = new File(dest, baseName + ".html");

            // Tries ' (1)', ' (2)' and so on until no file of that name exists. With name.html and
            // name (1).html present, the export goes to name (2).html.
            int count = 1;
            while (fileRef.element.exists()) {
                fileRef.element = new File(dest, baseName + " (" + count + ").html");
                count++;
            }

            String title = fragment.getAppName((Bundle) null) + " " + DateUtils.formatDateTime(AppContext.instance,
                    System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);
            OutputStream stream = new FileOutputStream(fileRef.element);
            Charset charset = Charsets.UTF_8;
            Closeable closeable = new OutputStreamWriter(stream, charset);
            // Records that the catch block already closed the writer, so finally does not close it
            // a second time.
            boolean closed = false;
            try {
                OutputStreamWriter writer = (OutputStreamWriter) closeable;
                // writePage calls back into ExportGroupsAction, which writes every group. Flushing
                // afterwards pushes buffered characters to the file before the viewer is launched.
                ChatHtml.instance.writePage(writer, title, new ExportGroupsAction(title, fileRef, this));
                writer.flush();
                TaskKt.runOnUi(fragment, new ShowExportedFileAction(title, fileRef, this));
            } catch (Exception e) {
                closed = true;
                try {
                    closeable.close();
                } catch (Exception ignored) {
                    // the original failure is rethrown below
                }
                throw e;
            } finally {
                if (!closed) {
                    closeable.close();
                }
            }
        } catch (Exception e) {
            // Failures from choosing the folder, creating the file or writing it all end here: a
            // failure toast is posted to the UI and the exception is logged at debug level.
            Future error = TaskKt.runOnUi(fragment, ExportFailedToastThree.INSTANCE);
            if (error != null && error instanceof CharSequence) {
                LogKt.logDebugFor(updater, error, e);
            } else {
                LogKt.logDebugFor(updater, "Error", e);
            }
        }
    }

    ExportAction(MessageRestoreFragment fragment, List groups, StringBuilder builder, Formatter formatter) {
        super(1);
        this.fragment = fragment;
        this.groups = groups;
        this.builder = builder;
        this.formatter = formatter;
    }
}
