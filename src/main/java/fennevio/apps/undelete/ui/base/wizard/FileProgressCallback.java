/*
 * Start callback used by uploadListWithProgress. It runs with each FileObject as its upload begins
 * and updates the progress panel with the file's name and a count-of-total summary. The index
 * counter and lastFile holder are Ref objects created once per list and kept across the whole
 * upload chain. All panel work runs on the UI thread: directly when called there, otherwise posted
 * through InstanceFactory.post. Unlike ListProgressCallback, it also sets the panel maximum on
 * every call.
 */
package fennevio.apps.undelete.ui.base.wizard;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import tiny.lib.misc.InstanceFactory;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.ui.base.ProgressPanel;

import java.util.List;

import tiny.lib.dialogs.AppContext;

final class FileProgressCallback extends Lambda implements Function1 {
  FileProgressCallback(ProgressPanel progress, List list, Ref.IntRef index, Ref.ObjectRef lastFile) {
    super(1);
    this.progress = progress;
    this.list = list;
    // index counts the distinct files started so far. lastFile remembers the most recent one, so a
    // repeated call for it is not counted twice.
    this.index = index;
    this.lastFile = lastFile;
  }

  @Override
  public Object invoke(Object value) {
    this.reportFileProgress((FileObject)value);
    return Unit.INSTANCE;
  }

  public final void reportFileProgress(final FileObject file) {
    Intrinsics.checkParameterIsNotNull(file, "file");

    AppContext.instance.getThreads();
    if(Intrinsics.areEqual(Thread.currentThread(), InstanceFactory.getUiThread())) {
      // The maximum is set here on every call because uploadListWithProgress never sets it before
      // the chain starts.
      this.progress.setMax(this.list.size());
      ProgressPanel panel = this.progress;
      // The panel shows the count before it is incremented. With 3 files, the first call shows 0
      // and a summary built from 0 and 3, then index becomes 1. The second file shows 1, and so
      // on.
      int current = this.index.element;
      CharSequence title = (CharSequence)AppContext.instance.getString(R.string.uploading_file, new Object[]{file.generateName()});
      Intrinsics.checkExpressionValueIsNotNull(title, "AppContext.instance.getString(R.string.up…ile, file.generateName())");
      Object[] args = new Object[2];
      args[0] = Integer.valueOf(this.index.element);
      args[1] = Integer.valueOf(this.list.size());
      CharSequence summary = (CharSequence)AppContext.instance.getString(R.string.restore_files_progress, args);
      Intrinsics.checkExpressionValueIsNotNull(summary, "AppContext.instance.getString(R.string.re…progress, idx, list.size)");
      panel.update(current, title, summary);
      // Count each file only once, even when it reports progress repeatedly.
      if(!Intrinsics.areEqual((FileObject)this.lastFile.element, file)) {
        // Intrinsics.areEqual compares with equals. A call for the same file again, for example
        // after a retry, leaves index unchanged and shows the same position.
        this.index.element++;
        this.lastFile.element = file;
      }

    } else {
      // Off the UI thread the whole update is posted. index is read and incremented inside run, so
      // the counts follow the order in which the posted runnables execute.
      InstanceFactory.post((Runnable)(new Runnable() {
        public final void run() {
          FileProgressCallback.this.progress.setMax(FileProgressCallback.this.list.size());
          ProgressPanel panel = FileProgressCallback.this.progress;
          int current = FileProgressCallback.this.index.element;
          CharSequence title = (CharSequence)AppContext.instance.getString(R.string.uploading_file, new Object[]{file.generateName()});
          Intrinsics.checkExpressionValueIsNotNull(title, "AppContext.instance.getString(R.string.up…ile, file.generateName())");
          Object[] args = new Object[2];
          args[0] = Integer.valueOf(FileProgressCallback.this.index.element);
          args[1] = Integer.valueOf(FileProgressCallback.this.list.size());
          CharSequence summary = (CharSequence)AppContext.instance.getString(R.string.restore_files_progress, args);
          Intrinsics.checkExpressionValueIsNotNull(summary, "AppContext.instance.getString(R.string.re…progress, idx, list.size)");
          panel.update(current, title, summary);
          if(!Intrinsics.areEqual((FileObject)FileProgressCallback.this.lastFile.element, file)) {
            FileProgressCallback.this.index.element++;
            FileProgressCallback.this.lastFile.element = file;
          }

        }
      }));
    }
  }

  private final ProgressPanel progress;
  private final List list;
  private final Ref.IntRef index;
  private final Ref.ObjectRef lastFile;
}
