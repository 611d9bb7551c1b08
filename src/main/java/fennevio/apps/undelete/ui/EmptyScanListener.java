/*
 * Scan-completion callback that ignores its result; CopyFileTask passes the shared INSTANCE to
 * MediaScannerConnection.scanFile.
 */
package fennevio.apps.undelete.ui;

import android.media.MediaScannerConnection;
import android.net.Uri;

final class EmptyScanListener implements MediaScannerConnection.OnScanCompletedListener {
    public static final EmptyScanListener INSTANCE = new EmptyScanListener();

    @Override
    public final void onScanCompleted(final String path, final Uri uri) {
    }
}
