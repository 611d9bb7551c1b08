/*
 * Start callback used by uploadListToDriveFolder. It runs with each FileObject as its upload
 * begins and writes the file name and a count-of-total summary to the progress panel. index and
 * lastFile are Ref holders created once per list and kept across the chain. Updates run directly
 * on the UI thread or are posted there. The panel maximum is not touched here, because
 * uploadListToDriveFolder sets it to the list size before the first file.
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

final class ListProgressCallback extends Lambda implements Function1 {
  ListProgressCallback(ProgressPanel progress, Ref.IntRef index, List list, Ref.ObjectRef lastFile) {
    super(1);
    this.progress = progress;
    this.index = index;
    this.list = list;
    this.lastFile = lastFile;
  }

  @Override
  public Object invoke(Object value) {
    this.reportListProgress((FileObject)value);
    return Unit.INSTANCE;
  }

  public final void reportListProgress(final FileObject file) {
    Intrinsics.checkParameterIsNotNull(file, "file");

    AppContext.instance.getThreads();
    if(Intrinsics.areEqual(Thread.currentThread(), InstanceFactory.getUiThread())) {
      ProgressPanel panel = this.progress;
      // The count shown is the value before this file is counted. With a 4-file list, the first
      // upload shows 0 and a summary built from 0 and 4. The fourth shows 3.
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
        // The increment happens after the update, so the panel lags one behind the number of files
        // started.
        this.index.element++;
        this.lastFile.element = file;
      }

    } else {
      // From a background thread the update is posted. The index value used is the one current
      // when run executes, not when the callback fired.
      InstanceFactory.post((Runnable)(new Runnable() {
        public final void run() {
          ProgressPanel panel = ListProgressCallback.this.progress;
          int current = ListProgressCallback.this.index.element;
          CharSequence title = (CharSequence)AppContext.instance.getString(R.string.uploading_file, new Object[]{file.generateName()});
          Intrinsics.checkExpressionValueIsNotNull(title, "AppContext.instance.getString(R.string.up…ile, file.generateName())");
          Object[] args = new Object[2];
          args[0] = Integer.valueOf(ListProgressCallback.this.index.element);
          args[1] = Integer.valueOf(ListProgressCallback.this.list.size());
          CharSequence summary = (CharSequence)AppContext.instance.getString(R.string.restore_files_progress, args);
          Intrinsics.checkExpressionValueIsNotNull(summary, "AppContext.instance.getString(R.string.re…progress, idx, list.size)");
          panel.update(current, title, summary);
          if(!Intrinsics.areEqual((FileObject)ListProgressCallback.this.lastFile.element, file)) {
            ListProgressCallback.this.index.element++;
            ListProgressCallback.this.lastFile.element = file;
          }

        }
      }));
    }
  }

  private final ProgressPanel progress;
  private final Ref.IntRef index;
  private final List list;
  private final Ref.ObjectRef lastFile;
}
