/*
 * Binder callback interface through which a scan reports found entries, scanned pages and restored
 * entries. ScanListenerStub decodes incoming transactions by code (1 found, 2 page scanned, 3
 * restored) after checking the interface token. ScanListenerProxy encodes calls with the same
 * codes and argument order. All three proxy calls are one-way, so they do not wait for the
 * listener and get no reply.
 */
package fennevio.apps.undelete.storage.sqlite;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ScanListenerInterface extends IInterface {
	public abstract void onEntryFound(int rowId, String tableName) throws RemoteException;

	public abstract void onPageScanned(int page, String tableName) throws RemoteException;

	public abstract void onEntryRestored(SQLiteRestoredEntry restoredEntry) throws RemoteException;

	static abstract class ScanListenerStub extends Binder implements ScanListenerInterface {

		public ScanListenerStub() {
			this.attachInterface(this, "fennevio.apps.undelete.storage.sqlite.ISQLiteScanListener");
		}

		/**
		 * A null binder gives null, and a binder from this process is returned as its local
		 * object; otherwise calls go through a proxy.
		 */
		public static ScanListenerInterface asInterface(IBinder iBinder) {
			ScanListenerInterface ret;
			if (iBinder == null) {
				ret = null;
			} else {
				IInterface iInterface = iBinder.queryLocalInterface("fennevio.apps.undelete.storage.sqlite.ISQLiteScanListener");
				if ((iInterface == null) || !(iInterface instanceof ScanListenerInterface)) {
					ret = new ScanListenerProxy(iBinder);
				} else {
					ret = (ScanListenerInterface) iInterface;
				}
			}
			return ret;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			boolean ret = true;
			switch (code) {
				case INTERFACE_TRANSACTION:
					reply.writeString("fennevio.apps.undelete.storage.sqlite.ISQLiteScanListener");
					ret = true;
					break;

				case 1:
					data.enforceInterface("fennevio.apps.undelete.storage.sqlite.ISQLiteScanListener");
					// Nothing is written to the reply, because the proxy sends these calls one-way
					// with no reply parcel.
					onEntryFound(data.readInt(), data.readString());
					ret = true;
					break;

				case 2:
					data.enforceInterface("fennevio.apps.undelete.storage.sqlite.ISQLiteScanListener");
					onPageScanned(data.readInt(), data.readString());
					ret = true;
					break;

				case 3:
					data.enforceInterface("fennevio.apps.undelete.storage.sqlite.ISQLiteScanListener");
					// A leading int marks whether an entry follows: 0 yields null, and any other
					// value parses the entry with its CREATOR.
					SQLiteRestoredEntry ren = data.readInt() != 0 ? SQLiteRestoredEntry.CREATOR.createFromParcel(data) : null;
					onEntryRestored(ren);
					ret = true;
					break;

				default:
					ret = super.onTransact(code, data, reply, flags);
					break;
			}
			return ret;
		}


		private static class ScanListenerProxy implements ScanListenerInterface {
			private IBinder mRemote;

			ScanListenerProxy(IBinder iBinder) {
				mRemote = iBinder;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void onEntryFound(int rowId, String tableName) throws RemoteException {
				// Only a data parcel is obtained, since one-way calls get no reply.
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken("fennevio.apps.undelete.storage.sqlite.ISQLiteScanListener");
					data.writeInt(rowId);
					data.writeString(tableName);
					// FLAG_ONEWAY returns as soon as the data is sent, so the caller neither waits
					// for the listener nor sees exceptions the listener throws.
					mRemote.transact(1, data, null, FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void onPageScanned(int page, String tableName) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken("fennevio.apps.undelete.storage.sqlite.ISQLiteScanListener");
					data.writeInt(page);
					data.writeString(tableName);
					mRemote.transact(2, data, null, FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void onEntryRestored(SQLiteRestoredEntry restoredEntry) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken("fennevio.apps.undelete.storage.sqlite.ISQLiteScanListener");
					// The presence flag must come before the entry to match what the stub reads
					// for code 3.
					if (restoredEntry != null) {
						data.writeInt(1);
						restoredEntry.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					mRemote.transact(3, data, null, FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}
		}
	}
}
