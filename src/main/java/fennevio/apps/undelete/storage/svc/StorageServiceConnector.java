/*
 * Gives the app a single shared client for the storage service. The ServiceConnector base receives
 * the runner class, the service name "user.undeleter" and asInterface, which turns a binder into
 * IStorageService. Each public call casts getService() to IStorageService and forwards to the
 * matching stub method. getLatestVersion and the service's getVersion both return 1, and reading
 * the version falls back to 0 when the remote call fails.
 */
package fennevio.apps.undelete.storage.svc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import fennevio.apps.undelete.storage.FileSystem;
import fennevio.apps.undelete.storage.StorageVolume;
import fennevio.apps.undelete.storage.sqlite.DatabaseFileInterface;

import java.util.List;

import tiny.lib.root.ServiceConnector;

public class StorageServiceConnector extends ServiceConnector {
    private static class InstanceHolder {

        /**
         * The holder idiom creates the instance on the first getInstance call, and JVM class
         * initialization ensures it is built only once.
         */
        static StorageServiceConnector INSTANCE = new StorageServiceConnector(false);
    }

    public static StorageServiceConnector getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public StorageServiceConnector(boolean local) {
        super(local);
    }

    @Override
    public int getVersion(IInterface stub)
    {
        return getVersion((IStorageService) stub);
    }

    @Override
    protected IInterface asInterface(IBinder binder)
    {
        return asStub(binder);
    }

    @Override
    protected Class<?> getServiceClass()
    {
        return StorageServiceRunner.class;
    }

    @Override
    protected String getServiceName()
    {
        return "user.undeleter";
    }

    @Override
    protected int getLatestVersion()
    {
        return 1;
    }

    public int getVersion(IStorageService stub)
    {
        // Stays 0 when the remote call throws, which is lower than getLatestVersion's 1.
        int version = 0;
        try {
            version = stub.getVersion();
        } catch (RemoteException e) {}
        return version;
    }

    protected IStorageService asStub(IBinder binder)
    {
        return IStorageService.Stub.asInterface(binder);
    }

    public List<StorageVolume> getVolumes() throws RemoteException
    {
        return ((IStorageService) getService()).getVolumes2();
    }

    public FileSystem openFileSystem(StorageVolume volume, boolean mountAsGeneric) throws RemoteException
    {
        return ((IStorageService) getService()).mountVolume(volume, mountAsGeneric);
    }

    public DatabaseFileInterface openDatabase(String path) throws RemoteException
    {
        return ((IStorageService) getService()).openDatabase(path);
    }

    /**
     * Forwards the same four values unchanged to the stub's restoreBlock, which sets the app-op
     * mode.
     */
    public void setAppOpsMode(int id, int uid, String pkg, int mode) throws RemoteException {
        ((IStorageService) getService()).restoreBlock(id, uid, pkg, mode);
    }

    public ParcelFileDescriptor openFileDescriptor(String path) throws  RemoteException
    {
        return ((IStorageService) getService()).openDescriptor(path);
    }

    public void stop()
    {
        // releaseAll ends the service process; any RemoteException from it is ignored.
        if (isBound() || getServiceInstance() != null) {
            try {
                ((IStorageService) getService()).releaseAll();
            } catch (RemoteException e){}
        }
    }
}
