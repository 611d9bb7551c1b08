/*
 * Defines the binder contract between the app and a storage service running in another process.
 * The contract covers volume listing and mounting, device scanning with listener callbacks, block
 * restore, database open and close, and descriptor access. Stub is the service side: onTransact
 * maps each transaction code to a method, reads arguments in a fixed order, calls the
 * implementation and writes a reply. Proxy is the client side: it writes the interface token and
 * arguments in the same order, then blocks on transact and reads back the result. asInterface
 * returns the local object when caller and service share a process, and otherwise returns a Proxy.
 * Codes and argument order must stay identical on both sides.
 */
package fennevio.apps.undelete.storage.svc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

import fennevio.apps.undelete.storage.FileSystem;
import fennevio.apps.undelete.storage.StorageVolume;
import fennevio.apps.undelete.storage.sqlite.DatabaseFileInterface;
import fennevio.apps.undelete.storage.sqlite.ScanListenerInterface;

import java.util.List;

/**
 * Storage service interface.
 */
public interface IStorageService extends IInterface {

  /**
   * Return service version
   */
  int getVersion() throws RemoteException;

  /**
   * Get list of volumes
   */
  List<StorageVolume> getVolumes2() throws RemoteException;

  /**
   * Mount volume
   */
  FileSystem mountVolume(StorageVolume volume, boolean writable) throws RemoteException;

  /**
   * Register for scan events
   */
  void registerListener(String fsDevice, int logLevel, ScanListenerInterface listener)
      throws RemoteException;

  /**
   * Test if the device can be recovered
   */
  boolean isRecoverable(String fsDevice, String fsType) throws RemoteException;

  /**
   * Open database
   */
  DatabaseFileInterface openDatabase(String dbPath) throws RemoteException;

  /**
   * Restore block
   */
  void restoreBlock(int blockStart, int blockCount, String destName, int toDatabase)
      throws RemoteException;

  /**
   * Scan device for recoverable blocks
   */
  void scanDevice(String fsDevice, String fsType, int logLevel, int deleteBefore,
      int deleteAfter) throws RemoteException;

  /**
   * Close database
   */
  void closeDatabase(String dbPath) throws RemoteException;

  /**
   * Open file by name as {@link ParcelFileDescriptor}
   */
  ParcelFileDescriptor openDescriptor(String path) throws RemoteException;

  /**
   * Release all resources
   */
  void releaseAll() throws RemoteException;

  /**
   * Service-side base class; a concrete service extends it and implements the interface methods.
   */
  abstract class Stub extends Binder implements IStorageService {

    /**
     * Proxy writes this token at the start of every call, and onTransact checks it, so both sides
     * must use the same string.
     */
    private static final String DESCRIPTOR = "fennevio.apps.undelete.storage.svc.IStorageService";
    /**
     * Codes are consecutive offsets from FIRST_CALL_TRANSACTION and are shared by Stub and Proxy.
     * Renumbering or reordering them changes the wire protocol for every client.
     */
    static final int TRANSACTION_getVersion = IBinder.FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_getVolumes2 = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_mountVolume = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_registerListener = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_isRecoverable = IBinder.FIRST_CALL_TRANSACTION + 4;
    static final int TRANSACTION_openDatabase = IBinder.FIRST_CALL_TRANSACTION + 5;
    static final int TRANSACTION_restoreBlock = IBinder.FIRST_CALL_TRANSACTION + 6;
    static final int TRANSACTION_scanDevice = IBinder.FIRST_CALL_TRANSACTION + 7;
    static final int TRANSACTION_closeDatabase = IBinder.FIRST_CALL_TRANSACTION + 8;
    static final int TRANSACTION_openDescriptor = IBinder.FIRST_CALL_TRANSACTION + 9;
    static final int TRANSACTION_releaseAll = IBinder.FIRST_CALL_TRANSACTION + 10;

    /**
     * Registering this object under DESCRIPTOR lets queryLocalInterface find it in-process, so
     * local callers skip parceling.
     */
    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an {@link IBinder} to {@link IStorageService}.
     *
     * @param obj remote object.
     * @return {@link IStorageService}.
     */
    public static IStorageService asInterface(IBinder obj) {
      // A null binder yields a null interface rather than a Proxy.
      if (obj == null) {
        return null;
      }
      // Non-null only when the binder's owner lives in this process and attached this descriptor.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin != null && iin instanceof IStorageService) {
        return (IStorageService) iin;
      }
      // Remote binders are wrapped so calls are marshalled through transact.
      return new IStorageService.Stub.Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      switch (code) {
        // Answers the framework's descriptor query without checking a token.
        case INTERFACE_TRANSACTION: {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_getVersion: {
          // Reads the caller's token and throws SecurityException if it is not DESCRIPTOR, before
          // any argument is read.
          data.enforceInterface(DESCRIPTOR);
          int _result = getVersion();
          // The no-exception header must come before the result, because Proxy calls readException
          // before reading the value.
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_getVolumes2: {
          data.enforceInterface(DESCRIPTOR);
          List<StorageVolume> _result = getVolumes2();
          reply.writeNoException();
          reply.writeTypedList(_result);
          return true;
        }
        case TRANSACTION_mountVolume: {
          data.enforceInterface(DESCRIPTOR);
          StorageVolume _arg0;
          // Nullable parcelables carry a leading int flag, 0 for null and anything else for
          // present. This matches the flag Proxy writes.
          if (0 != data.readInt()) {
            _arg0 = StorageVolume.CREATOR.createFromParcel(data);
          } else {
            _arg0 = null;
          }

          boolean _arg1;
          // Booleans travel as ints; any non-zero value counts as true.
          _arg1 = (0 != data.readInt());
          FileSystem _result = mountVolume(_arg0, _arg1);
          reply.writeNoException();
          // The mounted file system is returned as a live binder object, and a null result is sent
          // as a null binder.
          reply.writeStrongBinder((((_result != null)) ? (_result.asBinder()) : (null)));
          return true;
        }
        case TRANSACTION_registerListener: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0;
          _arg0 = data.readString();
          int _arg1;
          _arg1 = data.readInt();
          ScanListenerInterface _arg2;
          // The listener arrives as a binder and is wrapped so that scan events can be sent back
          // to the caller's process.
          _arg2 = ScanListenerInterface.ScanListenerStub.asInterface(data.readStrongBinder());
          registerListener(_arg0, _arg1, _arg2);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_isRecoverable: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0;
          _arg0 = data.readString();
          String _arg1;
          _arg1 = data.readString();
          boolean _result;
          _result = isRecoverable(_arg0, _arg1);
          reply.writeNoException();
          // Encoded as 1 for true and 0 for false, which Proxy reverses with a non-zero test.
          reply.writeInt(((_result) ? (1) : (0)));
          return true;
        }
        case TRANSACTION_openDatabase: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0;
          _arg0 = data.readString();
          DatabaseFileInterface _result = openDatabase(_arg0);
          reply.writeNoException();
          reply.writeStrongBinder((((_result != null)) ? (_result.asBinder()) : (null)));
          return true;
        }
        case TRANSACTION_restoreBlock: {
          data.enforceInterface(DESCRIPTOR);
          // Arguments are read in the order Proxy writes them: blockStart, blockCount, destName,
          // toDatabase.
          int _arg0;
          _arg0 = data.readInt();
          int _arg1;
          _arg1 = data.readInt();
          String _arg2;
          _arg2 = data.readString();
          int _arg3;
          _arg3 = data.readInt();
          restoreBlock(_arg0, _arg1, _arg2, _arg3);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_scanDevice: {
          data.enforceInterface(DESCRIPTOR);
          // Five arguments are read in the order Proxy writes them: device, type, log level, then
          // the two delete bounds.
          String _arg0;
          _arg0 = data.readString();
          String _arg1;
          _arg1 = data.readString();
          int _arg2;
          _arg2 = data.readInt();
          int _arg3;
          _arg3 = data.readInt();
          int _arg4;
          _arg4 = data.readInt();
          scanDevice(_arg0, _arg1, _arg2, _arg3, _arg4);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_closeDatabase: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0;
          _arg0 = data.readString();
          closeDatabase(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_openDescriptor: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0;
          _arg0 = data.readString();
          ParcelFileDescriptor _result = openDescriptor(_arg0);
          reply.writeNoException();
          // A presence flag precedes the descriptor. PARCELABLE_WRITE_RETURN_VALUE lets
          // ParcelFileDescriptor close this side's copy once it has been written to the reply.
          if ((_result != null)) {
            reply.writeInt(1);
            _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_releaseAll: {
          data.enforceInterface(DESCRIPTOR);
          releaseAll();
          reply.writeNoException();
          return true;
        }
      }
      // Unrecognised codes are left to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }

    /**
     * Client-side implementation that turns each method call into one synchronous transaction on
     * the remote binder.
     */
    private static class Proxy implements IStorageService {
      private IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        // Returns the remote binder, so passing this proxy elsewhere refers to the real service.
        return mRemote;
      }

      @Override
      public int getVersion() throws RemoteException {
        // Both parcels come from the pool and are recycled in finally, even when transact or
        // readException throws.
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Flags 0 means a two-way call, which blocks until the service writes its reply.
          mRemote.transact(TRANSACTION_getVersion, _data, _reply, 0);
          // Rethrows any exception the service recorded in place of the no-exception header.
          _reply.readException();
          _result = _reply.readInt();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override
      public List<StorageVolume> getVolumes2() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        List<StorageVolume> _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(TRANSACTION_getVolumes2, _data, _reply, 0);
          _reply.readException();
          // Pairs with writeTypedList on the service side and rebuilds each element through
          // StorageVolume.CREATOR.
          _result = _reply.createTypedArrayList(StorageVolume.CREATOR);
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override
      public FileSystem mountVolume(StorageVolume volume, boolean writable)
          throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        FileSystem _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Writes the presence flag that onTransact reads before it decides whether to unparcel a
          // volume.
          if ((volume != null)) {
            _data.writeInt(1);
            volume.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          _data.writeInt(((writable) ? (1) : (0)));
          mRemote.transact(TRANSACTION_mountVolume, _data, _reply, 0);
          _reply.readException();
          // Wraps the returned binder as a FileSystem; a null binder gives a null result.
          _result = FileSystem.FileSystemStub.asInterface(_reply.readStrongBinder());
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override
      public void registerListener(String fsDevice, int logLevel, ScanListenerInterface listener)
          throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(fsDevice);
          _data.writeInt(logLevel);
          // A null listener is sent as a null binder, so the service receives null after its own
          // asInterface.
          _data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
          mRemote.transact(TRANSACTION_registerListener, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public boolean isRecoverable(String fsDevice, String fsType) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(fsDevice);
          _data.writeString(fsType);
          mRemote.transact(TRANSACTION_isRecoverable, _data, _reply, 0);
          _reply.readException();
          // Any non-zero int from the service means recoverable.
          _result = (0 != _reply.readInt());
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override
      public DatabaseFileInterface openDatabase(String dbPath) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        DatabaseFileInterface _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(dbPath);
          mRemote.transact(TRANSACTION_openDatabase, _data, _reply, 0);
          _reply.readException();
          // The opened database comes back as a binder wrapped in its interface.
          _result = DatabaseFileInterface.DatabaseFileStub.asInterface(_reply.readStrongBinder());
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override
      public void restoreBlock(int blockStart, int blockCount, String destName, int toDatabase)
          throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(blockStart);
          _data.writeInt(blockCount);
          _data.writeString(destName);
          _data.writeInt(toDatabase);
          mRemote.transact(TRANSACTION_restoreBlock, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void scanDevice(String fsDevice, String fsType, int logLevel, int deleteBefore,
          int deleteAfter) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(fsDevice);
          _data.writeString(fsType);
          _data.writeInt(logLevel);
          _data.writeInt(deleteBefore);
          _data.writeInt(deleteAfter);
          mRemote.transact(TRANSACTION_scanDevice, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void closeDatabase(String dbPath) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(dbPath);
          mRemote.transact(TRANSACTION_closeDatabase, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public ParcelFileDescriptor openDescriptor(String path) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        ParcelFileDescriptor _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(path);
          mRemote.transact(TRANSACTION_openDescriptor, _data, _reply, 0);
          _reply.readException();
          // A zero flag means the service had no descriptor to return, so the result is null.
          if ((0 != _reply.readInt())) {
            _result = ParcelFileDescriptor.CREATOR.createFromParcel(_reply);
          } else {
            _result = null;
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override
      public void releaseAll() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(TRANSACTION_releaseAll, _data, _reply, 0);
          // Blocks until the service has finished releasing, or rethrows its exception.
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
  }
}
