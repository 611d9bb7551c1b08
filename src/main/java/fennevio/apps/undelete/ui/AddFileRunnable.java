/*
 * Runnable posted to the UI thread that appends one listed file object to the activity's adapter,
 * which it reaches through the listing task it holds.
 */
package fennevio.apps.undelete.ui;

final class AddFileRunnable implements Runnable {

    @Override
    public final void run() {
        this.task.activity.getAdapter().add(this.file);
    }

    final DirectoryListingTask task;
    final FSListActivity.FSFileObject file;

    AddFileRunnable(FSListActivity.FSFileObject pFile, DirectoryListingTask pTaskHolder) {
        file = pFile;
        task = pTaskHolder;
    }

}
