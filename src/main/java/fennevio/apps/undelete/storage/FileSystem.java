/*
 * Describes one opened volume of the storage service as a Binder interface and carries its calls
 * between processes. FileSystemStub.asInterface gives a client either the service object itself,
 * when the binder lives in the same process, or a Proxy that writes each call into a Parcel. The
 * stub's onTransact reads that Parcel back in the same order, calls the implementation and writes
 * the result. Scans and saves report back through FileSystemListener and SaveListener binders that
 * travel as arguments. Proxy and stub must agree on every transaction code and on the order of
 * every field, so a change to one side needs the same change on the other.
 */
package fennevio.apps.undelete.storage;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * One opened volume in the storage service: scans, block reads, saving and mounting found files.
 */
public interface FileSystem extends IInterface {

  /**
   * The listener crosses as a binder. A null listener arrives at the service as null, and a
   * listener living in the service's own process arrives as the object itself.
   */
  void performFastScan(FileSystemListener listener) throws RemoteException;

  /**
   * Sent as the binder, then smallestSize, then the filter array; a null array is written with
   * length -1 and comes back as null from createIntArray.
   */
  void performDeepScan(FileSystemListener listener, int smallestSize, int[] fileTypeFilters)
      throws RemoteException;

  void abortFastScan() throws RemoteException;

  void abortDeepScan() throws RemoteException;

  void pauseScan() throws RemoteException;

  void resumeScan() throws RemoteException;

  boolean isPaused() throws RemoteException;

  void close() throws RemoteException;

  /**
   * Reads one block into buf (buf.length bytes).
   */
  boolean readBlock(long block, byte[] buf) throws RemoteException;

  boolean isBlockAllocated(long block) throws RemoteException;

  /**
   * Returned as a long, so a count past the int range survives the trip.
   */
  long getBlocksCount() throws RemoteException;

  int getBlockSize() throws RemoteException;

  /**
   * Null travels as a 0 flag; otherwise a 1 flag comes before the parcelled volume.
   */
  StorageVolume getVolume() throws RemoteException;

  boolean canPossiblyWrite(String path) throws RemoteException;

  /**
   * The FileObject is parcelled with a presence flag, and the listener binder lets the service
   * report progress while the save runs.
   */
  boolean saveFile(FileObject file, String fileName, SaveListener listener) throws RemoteException;

  /**
   * Null travels as a 0 flag; otherwise a 1 flag comes before the parcelled descriptor.
   */
  ParcelFileDescriptor openFileDescriptor(String fileName) throws RemoteException;

  /**
   * The three ints travel in declaration order opt, prfd, dopt; swapping two of them on one side
   * only would silently swap their values.
   */
  void mount(String fileName, String mountPoint, int opt, int prfd, int dopt)
      throws RemoteException;

  String getMountPoint() throws RemoteException;

  /**
   * Binder stub. The transaction codes follow declaration order from FIRST_CALL_TRANSACTION.
   */
  abstract class FileSystemStub extends Binder implements FileSystem {
    /**
     * Every proxy call writes this string first, and enforceInterface checks it on every call in
     * range, so both processes must use the same string.
     */
    private static final String DESCRIPTOR = "fennevio.apps.undelete.storage.FileSystem";
    /**
     * Each code is FIRST_CALL_TRANSACTION plus the method's index in declaration order, so
     * inserting a method in the middle renumbers all those after it. onTransact's range check
     * treats performFastScan as the lowest code and getMountPoint as the highest.
     */
    static final int TRANSACTION_performFastScan = IBinder.FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_performDeepScan = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_abortFastScan = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_abortDeepScan = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_pauseScan = IBinder.FIRST_CALL_TRANSACTION + 4;
    static final int TRANSACTION_resumeScan = IBinder.FIRST_CALL_TRANSACTION + 5;
    static final int TRANSACTION_isPaused = IBinder.FIRST_CALL_TRANSACTION + 6;
    static final int TRANSACTION_close = IBinder.FIRST_CALL_TRANSACTION + 7;
    static final int TRANSACTION_readBlock = IBinder.FIRST_CALL_TRANSACTION + 8;
    static final int TRANSACTION_isBlockAllocated = IBinder.FIRST_CALL_TRANSACTION + 9;
    static final int TRANSACTION_getBlocksCount = IBinder.FIRST_CALL_TRANSACTION + 10;
    static final int TRANSACTION_getBlockSize = IBinder.FIRST_CALL_TRANSACTION + 11;
    static final int TRANSACTION_getVolume = IBinder.FIRST_CALL_TRANSACTION + 12;
    static final int TRANSACTION_canPossiblyWrite = IBinder.FIRST_CALL_TRANSACTION + 13;
    static final int TRANSACTION_saveFile = IBinder.FIRST_CALL_TRANSACTION + 14;
    static final int TRANSACTION_openFileDescriptor = IBinder.FIRST_CALL_TRANSACTION + 15;
    static final int TRANSACTION_mount = IBinder.FIRST_CALL_TRANSACTION + 16;
    static final int TRANSACTION_getMountPoint = IBinder.FIRST_CALL_TRANSACTION + 17;

    public FileSystemStub() {
      // attachInterface registers this object under DESCRIPTOR, which is what lets
      // queryLocalInterface in asInterface find it in the same process.
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * The local object in the same process, a proxy otherwise; null for a null binder.
     */
    public static FileSystem asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      // A binder created in this process answers queryLocalInterface with its owner, and calls
      // then go straight to the object with no Parcel round trip.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin != null && iin instanceof FileSystem) {
        return (FileSystem) iin;
      }
      // Otherwise the binder is wrapped, and every call on the returned proxy becomes a transact.
      return new Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      // Answers the framework's interface query with DESCRIPTOR before the range check, since
      // INTERFACE_TRANSACTION lies outside the call range.
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString(DESCRIPTOR);
        return true;
      }
      // Codes outside performFastScan..getMountPoint go to Binder's own handling and are never
      // checked against DESCRIPTOR.
      if (code < TRANSACTION_performFastScan || code > TRANSACTION_getMountPoint) {
        return super.onTransact(code, data, reply, flags);
      }
      // Checks the interface token that Proxy.begin wrote; a caller with a different token gets a
      // SecurityException instead of a dispatched call.
      data.enforceInterface(DESCRIPTOR);
      switch (code) {
        case TRANSACTION_performFastScan:
          // asInterface turns the incoming binder back into a FileSystemListener, which is a proxy
          // calling into the app's process when the app is remote.
          performFastScan(FileSystemListener.Stub.asInterface(data.readStrongBinder()));
          reply.writeNoException();
          break;
        case TRANSACTION_performDeepScan: {
          // The locals fix the read order (binder, then smallestSize, then the filter array),
          // matching performDeepScan in Proxy.
          FileSystemListener _arg0 = FileSystemListener.Stub.asInterface(data.readStrongBinder());
          int _arg1 = data.readInt();
          performDeepScan(_arg0, _arg1, data.createIntArray());
          reply.writeNoException();
          break;
        }
        case TRANSACTION_abortFastScan:
          abortFastScan();
          reply.writeNoException();
          break;
        case TRANSACTION_abortDeepScan:
          abortDeepScan();
          reply.writeNoException();
          break;
        case TRANSACTION_pauseScan:
          pauseScan();
          reply.writeNoException();
          break;
        case TRANSACTION_resumeScan:
          resumeScan();
          reply.writeNoException();
          break;
        case TRANSACTION_isPaused: {
          boolean _result = isPaused();
          reply.writeNoException();
          // Booleans travel as an int, 1 or 0; callBoolean treats any nonzero value as true.
          reply.writeInt(_result ? 1 : 0);
          break;
        }
        case TRANSACTION_close:
          close();
          reply.writeNoException();
          break;
        case TRANSACTION_readBlock: {
          long _arg0 = data.readLong();
          // The buffer is an out argument: only its length comes in, its bytes go back.
          int _len = data.readInt();
          // A negative length means the caller passed a null buffer, and the implementation
          // receives null. Otherwise it fills a fresh zeroed array: a 4096-byte buffer arrives as
          // new byte[4096].
          byte[] _arg1 = _len < 0 ? null : new byte[_len];
          boolean _result = readBlock(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(_result ? 1 : 0);
          // The bytes go back after the result flag, even when readBlock returned false, and Proxy
          // reads them in that order.
          reply.writeByteArray(_arg1);
          break;
        }
        case TRANSACTION_isBlockAllocated: {
          boolean _result = isBlockAllocated(data.readLong());
          reply.writeNoException();
          reply.writeInt(_result ? 1 : 0);
          break;
        }
        case TRANSACTION_getBlocksCount: {
          long _result = getBlocksCount();
          reply.writeNoException();
          reply.writeLong(_result);
          break;
        }
        case TRANSACTION_getBlockSize: {
          int _result = getBlockSize();
          reply.writeNoException();
          reply.writeInt(_result);
          break;
        }
        case TRANSACTION_getVolume: {
          StorageVolume _result = getVolume();
          reply.writeNoException();
          // A flag comes before the object so the proxy can tell null from a value: 0 alone for
          // null, or 1 and then the parcelled volume.
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          break;
        }
        case TRANSACTION_canPossiblyWrite: {
          boolean _result = canPossiblyWrite(data.readString());
          reply.writeNoException();
          reply.writeInt(_result ? 1 : 0);
          break;
        }
        case TRANSACTION_saveFile: {
          // Reads the presence flag the proxy wrote; 0 means a null file, and no parcel follows
          // it.
          FileObject _arg0 = (0 != data.readInt()) ? FileObject.CREATOR.createFromParcel(data) : null;
          String _arg1 = data.readString();
          // The save listener arrives as a binder, so the implementation can call back through it
          // while saveFile runs.
          SaveListener _arg2 = SaveListener.Stub.asInterface(data.readStrongBinder());
          boolean _result = saveFile(_arg0, _arg1, _arg2);
          reply.writeNoException();
          reply.writeInt(_result ? 1 : 0);
          break;
        }
        case TRANSACTION_openFileDescriptor: {
          ParcelFileDescriptor _result = openFileDescriptor(data.readString());
          reply.writeNoException();
          if (_result != null) {
            reply.writeInt(1);
            // With PARCELABLE_WRITE_RETURN_VALUE, a ParcelFileDescriptor closes its own descriptor
            // after writing it, so the service keeps no copy open and the client gets its own
            // duplicate from the reply.
            _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          break;
        }
        case TRANSACTION_mount: {
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          // The three ints are read as opt, prfd, dopt, the order in which Proxy.mount writes
          // them.
          int _arg2 = data.readInt();
          int _arg3 = data.readInt();
          mount(_arg0, _arg1, _arg2, _arg3, data.readInt());
          reply.writeNoException();
          break;
        }
        case TRANSACTION_getMountPoint: {
          String _result = getMountPoint();
          reply.writeNoException();
          // A null mount point travels as a null string and reaches the client as null.
          reply.writeString(_result);
          break;
        }
      }
      // Every code that passed the range check has a case above, so each one is reported as
      // handled.
      return true;
    }

    /**
     * Client-side proxy; writes the arguments in the order onTransact reads them.
     */
    private static class Proxy implements FileSystem {
      /**
       * The binder of the remote FileSystemStub; every method sends one transaction through it.
       */
      private final IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      /**
       * Sends a call; the reply, its exception already read, is left for the caller to read and
       * recycle.
       */
      private Parcel call(int code, Parcel data) throws RemoteException {
        // This method owns the reply until it returns; after that, the caller must read it and
        // recycle it.
        Parcel reply = Parcel.obtain();
        try {
          // Flags 0 makes the call synchronous: the thread waits until the service's onTransact
          // returns.
          mRemote.transact(code, data, reply, 0);
          // Rethrows, in this process, an exception the stub reported. After writeNoException it
          // reads only the header and leaves the result next.
          reply.readException();
        } catch (RemoteException | RuntimeException e) {
          // On failure no caller ever sees this reply, so it is recycled here before the exception
          // goes on.
          reply.recycle();
          throw e;
        } finally {
          // The request parcel is spent whether the call succeeded or not, so it is recycled here
          // in every case.
          data.recycle();
        }
        return reply;
      }

      /**
       * Every request starts with the interface token, which the stub's enforceInterface checks
       * before it reads any argument.
       */
      private Parcel begin() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        return data;
      }

      private void callVoid(int code, Parcel data) throws RemoteException {
        // A void call's reply holds only the exception header, already read in call, so it is
        // recycled at once.
        call(code, data).recycle();
      }

      private boolean callBoolean(int code, Parcel data) throws RemoteException {
        Parcel reply = call(code, data);
        try {
          // Reads the 1 or 0 the stub wrote; the reply is recycled even if reading throws.
          return 0 != reply.readInt();
        } finally {
          reply.recycle();
        }
      }

      @Override
      public void performFastScan(FileSystemListener listener) throws RemoteException {
        Parcel data = begin();
        // A null listener is sent as a null binder, which the stub's asInterface turns back into
        // null.
        data.writeStrongBinder(listener != null ? listener.asBinder() : null);
        callVoid(TRANSACTION_performFastScan, data);
      }

      @Override
      public void performDeepScan(FileSystemListener listener, int smallestSize,
          int[] fileTypeFilters) throws RemoteException {
        Parcel data = begin();
        data.writeStrongBinder(listener != null ? listener.asBinder() : null);
        data.writeInt(smallestSize);
        // writeIntArray sends the length and then the elements, with -1 for a null array.
        data.writeIntArray(fileTypeFilters);
        callVoid(TRANSACTION_performDeepScan, data);
      }

      @Override
      public void abortFastScan() throws RemoteException {
        callVoid(TRANSACTION_abortFastScan, begin());
      }

      @Override
      public void abortDeepScan() throws RemoteException {
        callVoid(TRANSACTION_abortDeepScan, begin());
      }

      @Override
      public void pauseScan() throws RemoteException {
        callVoid(TRANSACTION_pauseScan, begin());
      }

      @Override
      public void resumeScan() throws RemoteException {
        callVoid(TRANSACTION_resumeScan, begin());
      }

      @Override
      public boolean isPaused() throws RemoteException {
        return callBoolean(TRANSACTION_isPaused, begin());
      }

      @Override
      public void close() throws RemoteException {
        callVoid(TRANSACTION_close, begin());
      }

      @Override
      public boolean readBlock(long block, byte[] buf) throws RemoteException {
        Parcel data = begin();
        data.writeLong(block);
        // Only the buffer's length is sent, not its bytes; -1 for a null buffer matches the stub's
        // negative-length check.
        data.writeInt(buf != null ? buf.length : -1);
        Parcel reply = call(TRANSACTION_readBlock, data);
        try {
          // The result is read before the bytes because the stub writes them in that order.
          boolean result = 0 != reply.readInt();
          if (buf != null) {
            // readByteArray copies the returned bytes into the caller's own buffer, so the
            // caller's array is filled in place.
            reply.readByteArray(buf);
          }
          return result;
        } finally {
          reply.recycle();
        }
      }

      @Override
      public boolean isBlockAllocated(long block) throws RemoteException {
        Parcel data = begin();
        data.writeLong(block);
        return callBoolean(TRANSACTION_isBlockAllocated, data);
      }

      @Override
      public long getBlocksCount() throws RemoteException {
        // The count is read as a long, matching the stub's writeLong.
        Parcel reply = call(TRANSACTION_getBlocksCount, begin());
        try {
          return reply.readLong();
        } finally {
          reply.recycle();
        }
      }

      @Override
      public int getBlockSize() throws RemoteException {
        Parcel reply = call(TRANSACTION_getBlockSize, begin());
        try {
          return reply.readInt();
        } finally {
          reply.recycle();
        }
      }

      @Override
      public StorageVolume getVolume() throws RemoteException {
        Parcel reply = call(TRANSACTION_getVolume, begin());
        try {
          // A 0 flag means the service returned no volume; otherwise the volume follows.
          return 0 != reply.readInt() ? StorageVolume.CREATOR.createFromParcel(reply) : null;
        } finally {
          reply.recycle();
        }
      }

      @Override
      public boolean canPossiblyWrite(String path) throws RemoteException {
        Parcel data = begin();
        data.writeString(path);
        return callBoolean(TRANSACTION_canPossiblyWrite, data);
      }

      @Override
      public boolean saveFile(FileObject file, String fileName, SaveListener listener)
          throws RemoteException {
        Parcel data = begin();
        // The presence flag lets the stub tell a null file from a parcelled one.
        if (file != null) {
          data.writeInt(1);
          // Flags are 0 because the file is an argument, not a return value.
          file.writeToParcel(data, 0);
        } else {
          data.writeInt(0);
        }
        data.writeString(fileName);
        // Passing the listener binder lets the service call onBlockSaved on it while the save
        // runs.
        data.writeStrongBinder(listener != null ? listener.asBinder() : null);
        return callBoolean(TRANSACTION_saveFile, data);
      }

      @Override
      public ParcelFileDescriptor openFileDescriptor(String fileName) throws RemoteException {
        Parcel data = begin();
        data.writeString(fileName);
        Parcel reply = call(TRANSACTION_openFileDescriptor, data);
        try {
          // A 0 flag means no descriptor; otherwise the reply carries a descriptor that now
          // belongs to this process.
          return 0 != reply.readInt() ? ParcelFileDescriptor.CREATOR.createFromParcel(reply) : null;
        } finally {
          reply.recycle();
        }
      }

      @Override
      public void mount(String fileName, String mountPoint, int opt, int prfd, int dopt)
          throws RemoteException {
        Parcel data = begin();
        data.writeString(fileName);
        data.writeString(mountPoint);
        data.writeInt(opt);
        data.writeInt(prfd);
        data.writeInt(dopt);
        // opt, prfd and dopt are written in the order the stub reads them back.
        callVoid(TRANSACTION_mount, data);
      }

      @Override
      public String getMountPoint() throws RemoteException {
        Parcel reply = call(TRANSACTION_getMountPoint, begin());
        try {
          // Returns null when the service's mount point was null.
          return reply.readString();
        } finally {
          reply.recycle();
        }
      }
    }
  }
}
