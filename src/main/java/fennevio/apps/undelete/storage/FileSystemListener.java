/*
 * Carries scan progress, errors and found files from the storage service back to the app over
 * Binder. The app's Stub decodes each transaction and calls its own methods, while the service
 * holds a Proxy that parcels each callback. A file's block map may span several calls:
 * onFileFoundWithBlocks carries the total and the first slice, and onFileBlocks carries later
 * slices at their offsets. For example, a map of 2500 entries sent in slices of 1000 arrives as
 * blocksCount 2500 with count 1000, then as offsets 1000 and 2000 with counts 1000 and 500.
 */
package fennevio.apps.undelete.storage;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * What a scan in the storage service reports back to the app.
 */
public interface FileSystemListener extends IInterface {

  void onProgress(int progress, String message) throws RemoteException;

  void onError(int code, String message) throws RemoteException;

  void onFileFound(FileObject file) throws RemoteException;

  /**
   * A fast-scan file whose block map comes in slices: blocksCount entries in all, the first
   * count of them in blocks.
   */
  void onFileFoundWithBlocks(FileObject file, int blocksCount, long[] blocks, int count)
      throws RemoteException;

  /**
   * The next slice of a block map: count entries of blocks go to the map from offset on.
   */
  void onFileBlocks(FileObject file, int offset, long[] blocks, int count) throws RemoteException;

  abstract class Stub extends Binder implements FileSystemListener {
    /**
     * Proxy writes this token first, and each case in onTransact checks it with enforceInterface.
     */
    private static final String DESCRIPTOR = "fennevio.apps.undelete.storage.FileSystemListener";
    /**
     * Codes follow declaration order from FIRST_CALL_TRANSACTION, and the proxy and stub in both
     * processes must number them alike.
     */
    static final int TRANSACTION_onProgress = IBinder.FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_onFileFound = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_onFileFoundWithBlocks = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_onFileBlocks = IBinder.FIRST_CALL_TRANSACTION + 4;

    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns the listener itself when the binder was made in this process, a proxy otherwise, and
     * null for a null binder.
     */
    public static FileSystemListener asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin != null && iin instanceof FileSystemListener) {
        return (FileSystemListener) iin;
      }
      return new Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      // Each case checks the token itself, and unknown codes fall through to Binder's own
      // handling.
      switch (code) {
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        case TRANSACTION_onProgress: {
          data.enforceInterface(DESCRIPTOR);
          // The int is read before the string, matching Proxy.onProgress.
          int _arg0 = data.readInt();
          onProgress(_arg0, data.readString());
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onError: {
          data.enforceInterface(DESCRIPTOR);
          int _arg0 = data.readInt();
          onError(_arg0, data.readString());
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onFileFound: {
          data.enforceInterface(DESCRIPTOR);
          onFileFound(readFile(data));
          reply.writeNoException();
          return true;
        }
        // Both block-map calls share one layout (file, int, long array, int), so they are read
        // together and only the dispatch depends on the code.
        case TRANSACTION_onFileFoundWithBlocks:
        case TRANSACTION_onFileBlocks: {
          data.enforceInterface(DESCRIPTOR);
          FileObject _arg0 = readFile(data);
          int _arg1 = data.readInt();
          // A null array sent as length -1 comes back as null here.
          long[] _arg2 = data.createLongArray();
          int _arg3 = data.readInt();
          if (code == TRANSACTION_onFileBlocks) {
            onFileBlocks(_arg0, _arg1, _arg2, _arg3);
          } else {
            onFileFoundWithBlocks(_arg0, _arg1, _arg2, _arg3);
          }
          reply.writeNoException();
          return true;
        }
      }
      return super.onTransact(code, data, reply, flags);
    }

    /**
     * Reads the presence flag written by Proxy.begin; 0 means a null file with no parcel after it.
     */
    private static FileObject readFile(Parcel data) {
      return (0 != data.readInt()) ? FileObject.CREATOR.createFromParcel(data) : null;
    }

    private static class Proxy implements FileSystemListener {
      private final IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      /**
       * Only the exception header of the reply is read, since none of these callbacks returns a
       * value.
       */
      private void send(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
          // Flags 0 makes each callback synchronous, so the scanning thread in the service waits
          // until the app's Stub has returned.
          mRemote.transact(code, data, reply, 0);
          reply.readException();
        } finally {
          // Both parcels are recycled in finally, also when transact or readException throws.
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * withFile is false for progress and error, which carry no file. Otherwise the file goes
       * first with a 1 or 0 presence flag, the layout readFile expects.
       */
      private static Parcel begin(FileObject file, boolean withFile) {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        if (withFile) {
          if (file != null) {
            data.writeInt(1);
            file.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
        }
        return data;
      }

      @Override
      public void onProgress(int progress, String message) throws RemoteException {
        Parcel data = begin(null, false);
        data.writeInt(progress);
        data.writeString(message);
        send(TRANSACTION_onProgress, data);
      }

      @Override
      public void onError(int code, String message) throws RemoteException {
        Parcel data = begin(null, false);
        data.writeInt(code);
        data.writeString(message);
        send(TRANSACTION_onError, data);
      }

      @Override
      public void onFileFound(FileObject file) throws RemoteException {
        send(TRANSACTION_onFileFound, begin(file, true));
      }

      @Override
      public void onFileFoundWithBlocks(FileObject file, int blocksCount, long[] blocks, int count)
          throws RemoteException {
        Parcel data = begin(file, true);
        data.writeInt(blocksCount);
        // The whole array is sent; per the slice contract only its first count entries belong to
        // the map.
        data.writeLongArray(blocks);
        data.writeInt(count);
        send(TRANSACTION_onFileFoundWithBlocks, data);
      }

      @Override
      public void onFileBlocks(FileObject file, int offset, long[] blocks, int count)
          throws RemoteException {
        Parcel data = begin(file, true);
        data.writeInt(offset);
        data.writeLongArray(blocks);
        data.writeInt(count);
        send(TRANSACTION_onFileBlocks, data);
      }
    }
  }
}
