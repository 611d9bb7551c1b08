/*
 * Scans one app's database for rows, both live and deleted, reporting each to the subclass through
 * onCellFound on a background job. When the arguments mark the app as resolved, the file is opened
 * directly with SQLiteDatabase; otherwise the storage service opens it. Live rows are read first
 * and recorded in a comparator-ordered set. The raw file is then passed to SQLitePageScanner, and
 * a recovered record is reported only if the set has no equal cell. Subclasses provide the table
 * layout, the queries, the cell comparator and the contact and number helpers they call.
 */
package fennevio.apps.undelete.ui.fragments.restore;

import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.telephony.PhoneNumberUtils;

import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.io.FileDescriptorStream;
import fennevio.apps.undelete.storage.sqlite.DatabaseCursor;
import fennevio.apps.undelete.storage.sqlite.DatabaseFileInterface;
import fennevio.apps.undelete.storage.sqlite.SQLitePageScanner;
import fennevio.apps.undelete.storage.sqlite.SQLiteRecord;
import fennevio.apps.undelete.storage.sqlite.ValueSource;
import fennevio.apps.undelete.storage.sqlite.messaging.BaseTable;
import fennevio.apps.undelete.storage.stream.FileContent;
import fennevio.apps.undelete.storage.svc.StorageServiceConnector;
import fennevio.apps.undelete.ui.base.JobFragment;
import fennevio.apps.undelete.util.AppStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import tiny.lib.contacts.ContactNames;
import tiny.lib.misc.app.BaseActivity;

/**
 * Base of the app-data restore screens: reads the app's database (through the storage service, or
 * the file itself when the arguments say it can be read directly), hands the rows still there and
 * the deleted ones that SQLitePageScanner recovers, each once, to onCellFound.
 */
public abstract class BaseRestoreSupportFragment extends JobFragment {

    /**
     * The hooks come in two groups: openDbFileSystem, queryCursor and readCells serve the
     * direct-file path, while openStore, listCells and openStoreFileSystem serve the
     * storage-service path.
     */
    protected abstract FileType[] getFileTypes();
    protected abstract String getDbFileName();
    protected abstract BaseTable openDbFileSystem(String file) throws IOException;
    protected abstract BaseTable openStoreFileSystem(DatabaseFileInterface db) throws RemoteException;
    protected abstract Cursor queryCursor(SQLiteDatabase db);
    protected abstract DatabaseCursor openStore(DatabaseFileInterface db) throws RemoteException;
    protected abstract List<ValueSource> readCells(Cursor cursor);
    protected abstract List<ValueSource> listCells(DatabaseCursor cursor) throws RemoteException;
    protected abstract void onCellFound(ValueSource cell);
    protected abstract void onScanFinished();
    protected abstract Comparator<ValueSource> getCellComparator();

    /**
     * Created on first use, because the comparator comes from the subclass; it is touched only
     * inside the synchronized addCellIfNew.
     */
    private TreeSet<ValueSource> cells;
    /**
     * Set before the job is queued, so a second call on the same instance starts nothing.
     */
    private boolean scanStarted;

    /** The scan runs once per fragment instance; a recreated view keeps what was found. */
    protected void restoreOrStartScan(Bundle savedInstanceState) {
        if (scanStarted)
            return;
        scanStarted = true;
        runJob(new Function1<JobFragment.ScanJob, Unit>() {
            @Override
            public Unit invoke(final JobFragment.ScanJob job) {
                job.setRunBlock(new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        try {
                            scan(job);
                        } catch (Exception e) {
                            // Function0.invoke declares no checked exceptions, so the IOException
                            // or RemoteException from scan is wrapped to get out of the run block.
                            throw new RuntimeException(e);
                        }
                        return Unit.INSTANCE;
                    }
                });
                return Unit.INSTANCE;
            }
        });
    }

    private void scan(final JobFragment.ScanJob job) throws IOException, RemoteException {
        final String path = getDbPath();
        final BaseTable pattern;
        final FileContent content;
        final java.io.Closeable source;
        // A missing arguments Bundle counts as not resolved and takes the storage-service path.
        if (getArguments() != null && getArguments().getBoolean(AppStorage.INSTANCE.getAppResolvedKey())) {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
            try {
                Cursor cursor = queryCursor(db);
                try {
                    addExisting(readCells(cursor));
                } finally {
                    // Live rows are read and the cursor and database are closed before the raw
                    // file is opened for page scanning.
                    cursor.close();
                }
            } finally {
                db.close();
            }
            pattern = openDbFileSystem(path);
            FileInputStream in = new FileInputStream(path);
            source = in;
            // The length comes from the file on disk, and the stream reads through the descriptor
            // of the FileInputStream kept in source.
            content = new FileDescriptorStream(in.getFD(), new File(path).length());
        } else {
            StorageServiceConnector service = StorageServiceConnector.getInstance();
            DatabaseFileInterface db = service.openDatabase(path);
            DatabaseCursor cursor = openStore(db);
            try {
                addExisting(listCells(cursor));
            } finally {
                cursor.close();
            }
            pattern = openStoreFileSystem(db);
            ParcelFileDescriptor fd = service.openFileDescriptor(path);
            source = fd;
            // On this path the length is the descriptor's stat size, and the descriptor itself is
            // the source closed below.
            content = new FileDescriptorStream(fd.getFileDescriptor(), fd.getStatSize());
        }
        try {
            List<SQLiteRecord> recovered = SQLitePageScanner.INSTANCE.recoverEntries(content, pattern, new Function1<SQLitePageScanner.ScanFilter, Unit>() {
                @Override
                public Unit invoke(SQLitePageScanner.ScanFilter filter) {
                    filter.setOffsetFilter(new Function1<Integer, Boolean>() {
                        @Override
                        public Boolean invoke(Integer progress) {
                            // The filter ignores the progress value it receives and only answers
                            // false once the job has been cancelled.
                            return !job.isCancelled();
                        }
                    });
                    return Unit.INSTANCE;
                }
            });
            for (SQLiteRecord record : recovered) {
                // A recovered record equal to a live row, or to an earlier recovered record, under
                // getCellComparator is not reported.
                if (addCellIfNew(record))
                    onCellFound(record);
            }
        } finally {
            // content reads through source's descriptor, so content is closed first and source
            // after it.
            content.close();
            source.close();
        }
        // Reached only when the scan and both closes succeed; an exception skips it and leaves the
        // job's block by way of the RuntimeException above.
        onScanFinished();
    }

    private void addExisting(List<ValueSource> rows) {
        for (ValueSource row : rows) {
            // The result of the add is not used: every live row is reported, and adding it only
            // keeps equal recovered records out.
            addCellIfNew(row);
            onCellFound(row);
        }
    }

    /** The app's database under its data folder, as the package info in the arguments gives it. */
    protected String getDbPath() {
        // This expects arguments holding the PackageInfo; without them it throws a
        // NullPointerException.
        PackageInfo info = getArguments().getParcelable(AppStorage.INSTANCE.getAppPackageInfoKey());
        // The path is <dataDir>/databases/<getDbFileName()>, built from the app's own data folder.
        return new File(new File(info.applicationInfo.dataDir, "databases"), getDbFileName()).getPath();
    }

    /** True when no cell equal to this one (by getCellComparator) was seen before. */
    protected final synchronized boolean addCellIfNew(ValueSource cell) {
        // Two cells count as duplicates when the comparator returns 0, even if equals would say
        // they differ.
        if (cells == null)
            cells = new TreeSet<>(getCellComparator());
        return cells.add(cell);
    }

    protected String getAppName(Bundle bundle) {
        // A saved-state Bundle takes precedence; otherwise the fragment's arguments are used, and
        // null comes back when neither exists.
        Bundle args = bundle != null ? bundle : getArguments();
        return args != null ? args.getString(AppStorage.INSTANCE.getAppNameKey()) : null;
    }

    /** The contact's name, or the formatted number when no contact has it. */
    protected String getDisplayName(String number) {
        String name = findDisplayName(number);
        return name != null ? name : formatPhoneNumber(number);
    }

    protected String findDisplayName(String number) {
        // A null or empty number skips the contact lookup.
        return number == null || number.length() == 0 ? null : ContactNames.lookUpNameByNumber(number);
    }

    protected String formatPhoneNumber(String number) {
        // When formatNumber returns null, the raw number is returned as it is.
        String formatted = number != null ? PhoneNumberUtils.formatNumber(number) : null;
        return formatted != null ? formatted : number;
    }

    protected final BaseActivity getFileSystem() {
        // The hosting activity is expected to be a BaseActivity; any other host throws a
        // ClassCastException here.
        return (BaseActivity) getActivity();
    }
}
