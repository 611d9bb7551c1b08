/*
 * Runs as a service that hands a binder stub to the app. Through the stub the app lists mounted
 * volumes from /proc/mounts, opens a volume as a file system, copies a file out, opens read-only
 * SQLite databases and file descriptors, and sets app-op modes. onBind creates a new
 * StorageServiceStub for each bind, and every stub reads the outer service's context and mountPath
 * fields. mountVolume chooses an ext, FAT or generic implementation from the volume's type and
 * falls back to generic when the specific open returns null. releaseAll ends this whole process.
 */
package fennevio.apps.undelete.storage.svc;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileSystem;
import fennevio.apps.undelete.storage.StorageVolume;
import fennevio.apps.undelete.storage.ext.ExtFileSystem;
import fennevio.apps.undelete.storage.ext.ExtFileSystemImpl;
import fennevio.apps.undelete.storage.fat.FatFileSystem;
import fennevio.apps.undelete.storage.fat.FatFileSystemImpl;
import fennevio.apps.undelete.storage.generic.GenericFileSystem;
import fennevio.apps.undelete.storage.generic.GenericFileSystemImpl;
import fennevio.apps.undelete.storage.sqlite.DatabaseFileInterface;
import fennevio.apps.undelete.storage.sqlite.ScanListenerInterface;
import fennevio.apps.undelete.storage.sqlite.SqliteDatabaseHandle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import tiny.lib.log.TinyLog;
import tiny.lib.misc.InstanceFactory;
import tiny.lib.misc.embedded.Reflector;
import tiny.lib.natives.FileNativeUtils;
import tiny.lib.root.RootService;
import tiny.lib.root.SELinuxRef;

public class StorageService extends RootService {
    private Context context;
    private Context appContext;

    /**
     * Mount point that releaseAll unmounts, but only when it is not null.
     */
    private String mountPath;

    /**
     * Binder implementation of IStorageService; its methods run in this service's process on
     * behalf of the calling app.
     */
    private class StorageServiceStub extends IStorageService.Stub {

        @Override
        public List<StorageVolume> getVolumes2() throws RemoteException {

            List<StorageVolume> l = new ArrayList<StorageVolume>();
            BufferedReader reader = null;
            try
            {
                // Each /proc/mounts line holds device, mount point, type, options and two numbers,
                // separated by whitespace.
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File("/proc/mounts"))));
                for (String line = reader.readLine(); line != null; line = reader.readLine())
                {
                    TinyLog.debugWithArgs("StorageService", "Mount: %s", new Object[]{line});
                    // For "/dev/block/sda1 /data ext4 rw 0 0" this gives m[0]="/dev/block/sda1",
                    // m[1]="/data" and m[2]="ext4", which become the StorageVolume's three
                    // constructor values.
                    String[] m = line.split("\\s");
                    if (m.length >= 3)
                    {
                        TinyLog.debugWithArgs("StorageService", "Found volume: %s|%s|%s", new Object[]{m[0], m[1], m[2]});
                        // Only the device field decides whether the volume is listed; the mount
                        // point and type are not checked here.
                        if (GenericFileSystem.isSupported(m[0]))
                            l.add(new StorageVolume(m[0], m[1], m[2]));
                    }
                    else
                    {
                        TinyLog.warnWithArgs("StorageService", "getVolumes(): found corrupted mount: '%s'", new Object[]{line});
                    }
                }
            }
            catch (IOException e)
            {
                // Any read failure discards the partial list and surfaces as a RuntimeException
                // carrying the localized "no volumes" message.
                throw new RuntimeException(getContext().getString(R.string.no_volumes_found));
            }
            finally
            {
                if (reader != null)
                {
                    try
                    {
                        // A failure while closing is swallowed, so it cannot replace the list that
                        // was already read.
                        reader.close();
                    }
                    catch (Exception e)
                    {}
                }
            }
            return l;
        }

        /**
         * Copies the file at path to outputPath and returns true when that works. The canonical
         * path resolves symlinks and relative parts before the native copy runs. An IOException,
         * such as one from getCanonicalPath, is logged and gives false.
         */
        @Override
        public boolean isRecoverable(String path, String outputPath) throws RemoteException {
            try {
                File file = new File(path);
                FileNativeUtils.copyFile(file.getCanonicalPath(), outputPath, 8129);
                // chown/chmod
                FileNativeUtils.setMode(outputPath, 438);
                // Binder.getCallingUid is the uid of the app making this call, so the copy becomes
                // owned by that app's user and group.
                FileNativeUtils.setOwner(outputPath, Binder.getCallingUid(), Binder.getCallingUid());
                return true;
            } catch (IOException e) {
                TinyLog.errorWithThrowable("Error", e);
                return false;
            }
       }

        @Override
        public FileSystem mountVolume(StorageVolume volume, boolean mountAsGeneric) throws RemoteException {
            // Stays null until an implementation opens. For example, with mountAsGeneric false and
            // an ext volume whose ExtFileSystem.open returns null, it remains null and the generic
            // block below takes over.
            FileSystem fileSystemImpl = null;
            if (!mountAsGeneric)
            {
                if (volume.isExt())
                {
                    TinyLog.debugWithArg("StorageService", "openFileSystem(): using ext block device support");
                    ExtFileSystem fs = ExtFileSystem.open(volume.getLabel());
                    if ( fs != null)
                        fileSystemImpl = new ExtFileSystemImpl(getContext(), fs, volume);
                    else
                        TinyLog.debugWithArg("StorageService", "openFileSystem(): falling to generic block device support");
                }
                else if (volume.isFat())
                {
                    TinyLog.debugWithArg("StorageService", "openFileSystem(): using fat block device support");
                    FatFileSystem fs = FatFileSystem.open(volume.getLabel());
                    if (fs != null)
                        fileSystemImpl = new FatFileSystemImpl(getContext(), fs, volume);
                    else
                        TinyLog.debugWithArg("StorageService", "openFileSystem(): falling to generic block device support");
                }
            }

            // Reached when generic mode was requested, when the volume is neither ext nor FAT, or
            // when the specific open failed.
            if (fileSystemImpl == null)
            {
                TinyLog.debugWithArg("StorageService", "openFileSystem(): using generic block device support");
                GenericFileSystem fs = GenericFileSystem.open(volume.getLabel());
                TinyLog.debugWithArgs("StorageService", "openFileSystem() got fs: %s", new Object[]{fs});
                if (fs != null)
                    fileSystemImpl = new GenericFileSystemImpl(getContext(), fs, volume);
            }

            // Null when even the generic open returns null, so callers must handle a null file
            // system.
            return fileSystemImpl;

        }
        @Override
        public void releaseAll() throws RemoteException {
            // Unmounts only when a mount point has been stored in mountPath.
            if (mountPath != null) {
                TinyLog.debugWithArgs("StorageService", "umount exited with result %s", new Object[]{GenericFileSystem.umount(mountPath)});
            }

            TinyLog.debugWithArg("StorageService", "Someone asked me to quit :(");
            // Ends this service's process, so the stub stops answering after this call.
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        @Override
        public void scanDevice(String path, String label, int start, int end, final int blockSize) throws RemoteException {

            // Logs the SELinux context of this process.
            TinyLog.debugFormatted("Mount ROOT! {%s}", SELinuxRef.getPidContext(android.os.Process.myPid()));
        }

        @Override
        public void closeDatabase(String path) throws RemoteException {
            // Unmounts the given path through GenericFileSystem.
            GenericFileSystem.umount(path);
        }

        @Override
        public DatabaseFileInterface openDatabase(String path) throws RemoteException {
            try {
                    // Opened read-only. Any failure reaches the caller as a plain RemoteException
                    // without the original cause.
                    SQLiteDatabase database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
                    return new SqliteDatabaseHandle(database);
                } catch (Exception e) {
                    throw new RemoteException();
                }
        }

        @Override
        public int getVersion() throws RemoteException {
            // StorageServiceConnector.getLatestVersion also returns 1, so both sides report the
            // same version.
            return 1;
        }

        @Override
        public void registerListener(String id, int mode, ScanListenerInterface listener) throws RemoteException {
        }

        @Override
        public void restoreBlock(int id, int uid, String pkg, int mode) throws RemoteException {

            // The four-argument AppOpsManager.setMode is used only on API 19 and above; on older
            // releases this method does nothing.
            if (Build.VERSION.SDK_INT >= 19) {
                try {
                    AppOpsManager manager = (AppOpsManager) InstanceFactory.getSystemService(Context.APP_OPS_SERVICE);
                    // AppOpsManager.setMode is invoked through reflection
                    Reflector.findMethod(AppOpsManager.class, "setMode", int.class, int.class, String.class, int.class)
                            .invokeOrThrow(manager, id, uid, pkg, mode);
                } catch (Throwable e) {
                    // Reflection and permission failures are logged, not thrown, so the caller
                    // cannot tell whether the mode changed.
                    TinyLog.errorWithArgAndThrowable("StorageService", "setAppOpsMode()", e);
                }
            }
        }

        @Override
        public ParcelFileDescriptor openDescriptor(String path) throws RemoteException {

            ParcelFileDescriptor pfd  = null;
            try {
                // A null path skips the open and returns a null descriptor.
                if ( path != null){
                    TinyLog.debugWithArgs("StorageService", "Obtaining file descriptor for %s", new Object[]{path});
                    // Opened read-only; any error is logged and rethrown as a plain
                    // RemoteException.
                    pfd = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
                    TinyLog.debugWithArgs("StorageService", "Obtained descriptor %s for %s", new Object[]{pfd, path});
                }

            } catch (Exception e) {
                TinyLog.errorWithArgAndThrowable("StorageService", "openFileDescriptor", e);
                throw new RemoteException();
            }

            return pfd;
        }
    }

    public StorageService(Context context, Context appContext, int serviceID) {
        // The context and serviceID go to RootService.
        super(context, serviceID);
        this.appContext = context;
        this.context = appContext;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets its own stub, but every stub shares this service's fields.
        return new StorageServiceStub();
    }

    public Context getContext()
    {
        // Returns the field the constructor fills from its appContext argument; the stub uses it
        // for strings and for the file system implementations.
        return context;
    }
}
