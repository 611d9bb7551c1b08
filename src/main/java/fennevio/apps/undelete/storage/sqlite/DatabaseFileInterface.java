/*
 * Binder interface for a remote database file with two calls: query, which takes a string and a
 * string array and returns a DatabaseCursor binder, and sync. DatabaseFileStub is the receiving
 * side. Its onTransact checks the interface token and dispatches by code, 1 for query and 2 for
 * sync. DatabaseFileProxy is the calling side and writes the same token, codes and argument order,
 * so any change must be made on both sides.
 */
package fennevio.apps.undelete.storage.sqlite;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DatabaseFileInterface extends IInterface {
	DatabaseCursor query(String s, String[] astring) throws RemoteException;

	void sync() throws RemoteException;

	public static abstract class DatabaseFileStub extends Binder implements DatabaseFileInterface {
		public DatabaseFileStub() {
			this.attachInterface(this, "fennevio.apps.undelete.storage.sqlite.IDatabaseFile");
		}

		/**
		 * Returns null for a null binder, and the local object itself when the binder lives in
		 * this process. Otherwise it returns a proxy that sends transactions.
		 */
		public static DatabaseFileInterface asInterface(IBinder iBinder) {
			DatabaseFileInterface ret;
			if (iBinder == null) {
				ret = null;
			} else {
				IInterface iInterface = iBinder.queryLocalInterface("fennevio.apps.undelete.storage.sqlite.IDatabaseFile");
				if (iInterface != null && (iInterface instanceof DatabaseFileInterface)) {
					ret = (DatabaseFileInterface) iInterface;
				}else {
					ret = new DatabaseFileProxy(iBinder);
				}
			}
			return ret;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			boolean ret = true;
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString("fennevio.apps.undelete.storage.sqlite.IDatabaseFile");
				ret = true;
				break;

			case 1:
				// Throws SecurityException if the token written by the caller does not match this
				// descriptor.
				data.enforceInterface("fennevio.apps.undelete.storage.sqlite.IDatabaseFile");
				DatabaseCursor dbcursor = query(data.readString(), data.createStringArray());
				reply.writeNoException();
				// A null cursor is sent as a null binder, which the proxy's
				// DatabaseCursor.Stub.asInterface turns back into null.
				reply.writeStrongBinder(dbcursor != null ? dbcursor.asBinder() : null);
				ret = true;
				break;

			case 2:
				data.enforceInterface("fennevio.apps.undelete.storage.sqlite.IDatabaseFile");
				sync();
				reply.writeNoException();
				ret = true;
				break;

			default:
				ret = super.onTransact(code, data, reply, flags);
				break;
			}

			return ret;
		}

		private static class DatabaseFileProxy implements DatabaseFileInterface {
			private IBinder mRemote;

			DatabaseFileProxy(IBinder iBinder) {
				mRemote = iBinder;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public DatabaseCursor query(String s, String[] astring) throws RemoteException {
				DatabaseCursor dbcursor = null;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("fennevio.apps.undelete.storage.sqlite.IDatabaseFile");
					data.writeString(s);
					data.writeStringArray(astring);
					mRemote.transact(1, data, reply, 0);
					// Rethrows on this side an exception written to the reply by the remote side;
					// otherwise the cursor binder follows in the reply.
					reply.readException();
					dbcursor = DatabaseCursor.Stub.asInterface(reply.readStrongBinder());
				} finally {
					// Recycled in finally so both parcels go back to the pool even when the
					// transaction throws.
					reply.recycle();
					data.recycle();
				}
				return dbcursor;
			}

			@Override
			public void sync() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("fennevio.apps.undelete.storage.sqlite.IDatabaseFile");
					mRemote.transact(2, data, reply, 0);
					reply.readException();
				}finally {
					reply.recycle();
					data.recycle();
				}
			}
		}

	}
}
