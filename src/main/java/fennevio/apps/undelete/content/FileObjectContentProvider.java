/*
 * Exposes recovered files to other apps through a read-only content provider. buildUri encodes a
 * FileObject as the authority, then its flags value, then its generated name. findFile reverses
 * that by parsing the second-to-last path segment as an index into the shared FileSystemScanner
 * instance's file list. query, getType and openFile all start from that lookup: query reports
 * display name and size, getType the MIME type, and openFile a descriptor obtained from the file
 * itself. Insert, delete and update throw UnsupportedOperationException.
 */
package fennevio.apps.undelete.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.provider.OpenableColumns;

import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.util.FileSystemScanner;

import java.util.List;

import tiny.lib.kt.extensions.LogKt;
import tiny.lib.log.TinyLog;
import tiny.lib.misc.InitApplication;

public final class FileObjectContentProvider extends ContentProvider {

    public static final Companion Companion = new Companion();
    private static final Uri BASE_URI = Uri.parse("content://fennevio.apps.undelete.fs.content/");
    private static final String TAG = "FileObjectContentProvider";

    @Override
    public boolean onCreate() {

        Context context = getContext();
        // A missing context throws here rather than leaving InitApplication uninitialised.
        if (context == null) {
            throw new NullPointerException();
        }

        InitApplication.init(context);

        if (TinyLog.debugEnabled) {
            LogKt.logInfoFor(this, "created", (Throwable) null);
        }

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // The capacity hint of 1 matches the single row this cursor ever holds. With no projection
        // the column names default to display name and size, and the row is filled for those
        // columns.
        if (projection == null) projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor =
                new MatrixCursor(projection, 1);

        MatrixCursor.RowBuilder row = cursor.newRow();

        if (TinyLog.debugEnabled) {
            LogKt.logInfoFor(this, "query: uri = " + uri + ", projection = " + projection + ", selection = " + selection, (Throwable) null);
        }

        // A URI that does not resolve leaves fo null; the row is still filled, with a size of 0
        // for the size column.
        FileObject fo = Companion.findFile(uri);

        if (projection != null) {
            for (String column : projection)
                switch (column) {
                    case OpenableColumns.DISPLAY_NAME:
                        // The display name comes from the URI's last segment, which is the
                        // generated name that buildUri appended, not from the FileObject.
                        row.add(uri.getLastPathSegment());
                        break;

                    case OpenableColumns.SIZE:
                        row.add(fo != null ? (Object) Long.valueOf(fo.getSize()) : Integer.valueOf(0));
                        break;

                    default:
                }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {

        FileObject fo = Companion.findFile(uri);
        if (fo != null) {
            String mimetype = fo.getMimeType();
            if (mimetype != null) return mimetype;
        }

        // Both an unknown URI and a file without a MIME type yield an empty string rather than
        // null.
        return "";
    }


    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {

        if (TinyLog.debugEnabled) {
            LogKt.logInfoFor(this, "open file request: " + uri + ". mode: " + mode, (Throwable) null);
        }

        FileObject fileObject = Companion.findFile(uri);

        // Returns null when the URI does not resolve to a file; otherwise the descriptor comes
        // from FileObject.openFd through Companion.openFile.
        return fileObject != null ? Companion.openFile(fileObject) : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    public static final class Companion {

        public final Uri buildUri(FileObject file) {

            Uri uri = Uri.parse("content://fennevio.apps.undelete.fs.content/" + file.getFlags() + '/' + file.generateName());
            return uri;
        }

        public final FileObject findFile(Uri uri) {

            List<String> pathSegments = uri.getPathSegments();

            if (pathSegments != null && pathSegments.size() > 1) {
                // For segments [5, restored_file_100.jpg] the index is 5. A non-numeric segment
                // makes parseInt throw NumberFormatException, which this method does not catch
                // because the call sits outside the try.
                int requestedFileIndex = Integer.parseInt(pathSegments.get(pathSegments.size() - 2));

                if (TinyLog.debugEnabled) {
                    LogKt.logInfoFor(this, "Trying to get file with index " + requestedFileIndex, (Throwable) null);
                }

                // Indices at or past the end of the list skip the lookup. Any exception that
                // getFile throws is swallowed, and the method falls through to the warning and
                // returns null.
                if (FileSystemScanner.Companion.getInst().getFileList().size() > requestedFileIndex) {
                    try {
                        FileObject fo = FileSystemScanner.Companion.getInst().getFile(requestedFileIndex);
                        if (TinyLog.debugEnabled) {
                            LogKt.logInfoFor(this, "Found file " + (fo != null ? fo.generateName() : null) + " for uri " + uri, (Throwable) null);
                        }
                        return fo;
                    } catch (Exception e) {
                        // a failed lookup is reported as "not found" below
                    }
                }
            }

            // default-argument variant of the logger
            LogKt.logWarningFor(this, "File not found for uri '" + uri + "'!", (Throwable) null, 2, (Object) null);
            return null;
        }

        public final ParcelFileDescriptor openFile(FileObject file) {
            try {
                return file.openFd();
            } catch (RemoteException e) {
                // RemoteException is checked; rethrow passes it on unchanged and unwrapped, so
                // callers receive the original exception even though this method declares none.
                throw Companion.<RuntimeException>rethrow(e);
            }
        }

        // rethrows a checked exception without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // The cast to T is unchecked and erased, so the original Throwable is thrown as is.
            // The RuntimeException return type only lets callers write throw in front of the call.
            throw (T) thrown;
        }

        private Companion() {}
    }
}
