/*
 * Background job that lists the activity's current directory and gives each entry a running number
 * from the shared counter. It then sorts the entries with directories first and posts each one to
 * the UI thread to be added to the adapter.
 */
package fennevio.apps.undelete.ui;

import kotlin.collections.CollectionsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

final class DirectoryListingTask extends Lambda<Unit> implements Function0<Unit> {
    @Override
    public final Unit invoke() {
        String dir = this.activity.getDirectory();
        File[] files = new File(dir).listFiles();

        if (files != null) {
            Collection<FSListActivity.FSFileObject> fileObjects = new ArrayList<>(files.length);
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                // Post-increment: with the counter starting at 1, three entries get 1, 2 and 3 in
                // listing order, and sorting may then reorder them.
                long startBlock = counter.element++;
                fileObjects.add(new FSListActivity.FSFileObject(file, startBlock));
            }

            // The ordering comes from FSFileObject.compareTo: directories first, then names.
            List fileList = CollectionsKt.sorted((Iterable) fileObjects);
            if (fileList != null) {
                // Items are added to the adapter on the UI thread
                for (FSListActivity.FSFileObject fileObject : (List<FSListActivity.FSFileObject>) fileList) {
                    this.activity.runOnUiThread(new AddFileRunnable(fileObject, this));
                }
                return Unit.INSTANCE;
            }
        }

        // Reached when listFiles returns null, as for a path that is not a directory or cannot be
        // read, so nothing is added to the list.
        return null;
    }

    final Ref.LongRef counter;
    final FSListActivity activity;

    DirectoryListingTask(FSListActivity activity, Ref.LongRef counter) {
        super(0);
        this.activity = activity;
        this.counter = counter;
    }

}
