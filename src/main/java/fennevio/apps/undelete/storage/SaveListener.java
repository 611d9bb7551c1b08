/*
 * Lets the storage service report save progress to the app over Binder and get back whether to go
 * on. The service calls onBlockSaved on a Proxy, which waits for the app's Stub to run the method
 * and write its answer back as 1 or 0.
 */
package fennevio.apps.undelete.storage;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Progress of {@link FileSystem#saveFile}: the bytes written so far; false asks the writer to stop.
 */
public interface SaveListener extends IInterface {

  boolean onBlockSaved(long bytes) throws RemoteException;

  abstract class Stub extends Binder implements SaveListener {
    private static final String DESCRIPTOR = "fennevio.apps.undelete.storage.SaveListener";
    static final int TRANSACTION_onBlockSaved = IBinder.FIRST_CALL_TRANSACTION + 0;

    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    public static SaveListener asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin != null && iin instanceof SaveListener) {
        return (SaveListener) iin;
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
      switch (code) {
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        case TRANSACTION_onBlockSaved: {
          data.enforceInterface(DESCRIPTOR);
          // The byte count is read as a long, and the result follows the exception header in the
          // reply.
          boolean _result = onBlockSaved(data.readLong());
          reply.writeNoException();
          // false travels as 0, and the proxy turns any nonzero value into true.
          reply.writeInt(_result ? 1 : 0);
          return true;
        }
      }
      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy implements SaveListener {
      private final IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      @Override
      public boolean onBlockSaved(long bytes) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeLong(bytes);
          // Flags 0 makes the call synchronous, so the caller waits for the app's answer before
          // reading it.
          mRemote.transact(TRANSACTION_onBlockSaved, data, reply, 0);
          reply.readException();
          return 0 != reply.readInt();
        } finally {
          // Both parcels are recycled even when transact or readException throws.
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
