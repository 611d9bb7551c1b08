/*
 * Defines a row cursor that can be used across processes through Android binder IPC, with a Stub
 * that a local implementation extends and a private Proxy that callers in other processes receive.
 * A caller passes an IBinder to Stub.asInterface, which returns the local object when the binder
 * lives in the same process and otherwise wraps it in a Proxy. Each Proxy method packs the
 * interface token and any argument into a Parcel, sends it under a fixed transaction code, and
 * unpacks the reply. Stub.onTransact checks the token, reads the argument in the same order, calls
 * the real method, and writes a status followed by the result. Both sides share the descriptor
 * string and the code table, so a change to either has to be matched on the other side.
 */
package fennevio.apps.undelete.storage.sqlite;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method declares RemoteException because, through a Proxy, it becomes a binder call that
 * can fail, for example when the serving process has died.
 */
public interface DatabaseCursor extends IInterface {

    /**
     * Through the binder a null array is sent with length -1 and rebuilt as null by
     * createStringArray, so a caller can get null as well as an empty array.
     */
    String[] getColumnNames() throws RemoteException;

    int getCount() throws RemoteException;

    /**
     * The name travels as a string written after the token, and the Stub reads it back with
     * readString; the implementation decides what an unknown name returns.
     */
    int getColumnIndex(String columnName) throws RemoteException;

    /**
     * The column index is sent unchecked, so any bounds check is left to the implementation.
     */
    String getString(int columnIndex) throws RemoteException;

    int getPosition() throws RemoteException;

    int getColumnCount() throws RemoteException ;

    /**
     * A null blob is sent with length -1 and comes back as null through createByteArray.
     */
    byte[] getBlob(int columnIndex) throws RemoteException;

    double getDouble(int columnIndex) throws RemoteException;

    int getInt(int columnIndex) throws RemoteException;

    long getLong(int columnIndex) throws RemoteException;

    /**
     * The type code is passed through as a plain int, with no mapping on either side.
     */
    int getType(int columnIndex) throws RemoteException;

    String getColumnName(int columnIndex) throws RemoteException;

    /**
     * This boolean, like every other boolean here, crosses the binder as an int: 1 for true and 0
     * for false. The Proxy treats any nonzero value as true.
     */
    boolean isNull(int columnIndex) throws RemoteException;

    boolean moveToNext() throws RemoteException;

    boolean moveToPrevious() throws RemoteException;

    boolean isFirst() throws RemoteException;

    boolean isLast() throws RemoteException;

    /**
     * The target position is sent as an int; whether out-of-range values are clamped or rejected
     * is up to the implementation.
     */
    boolean moveToPosition(int position) throws RemoteException;

    boolean isBeforeFirst() throws RemoteException;

    boolean isAfterLast() throws RemoteException;

    boolean moveToFirst() throws RemoteException;

    /**
     * The offset may be negative; it is written and read as a signed int, so -2 arrives unchanged.
     */
    boolean moveBy(int i) throws RemoteException;

    boolean moveToLast() throws RemoteException;

    boolean isClosed() throws RemoteException;

    /**
     * Over the binder this returns only after the implementation has run, because the call is
     * synchronous and its reply carries just a status.
     */
    void close() throws RemoteException;

    /**
     * Server side: a subclass supplies the cursor methods, and the Binder base routes incoming
     * transactions to onTransact, which calls them.
     */
    abstract class Stub extends Binder implements DatabaseCursor {

        /**
         * The descriptor is used in three ways: attachInterface registers it for same-process
         * lookup, Proxy writes it first in every request, and enforceInterface checks it before a
         * call runs. Only equality between the two ends matters.
         */
        private final static String MYINTERFACE = "fennevio.apps.undelete.storage.sqlite.IDatabaseCursor";

        /**
         * Code table shared by Stub and Proxy. With FIRST_CALL_TRANSACTION equal to 1, the codes
         * run from 1 to 25; for example, TXN_GETCOLNAMES is 1 and TXN_CLOSE is 25. Each code must
         * stay unique, or requests reach the wrong case.
         */
        private final static int TXN_GETCOLNAMES    = IBinder.FIRST_CALL_TRANSACTION + 0;
        private final static int TXN_GETCOUNT       = IBinder.FIRST_CALL_TRANSACTION + 1;
        private final static int TXN_GETCOLINDEX    = IBinder.FIRST_CALL_TRANSACTION + 2;
        private final static int TXN_GETSTRING      = IBinder.FIRST_CALL_TRANSACTION + 3;
        private final static int TXN_GETPOSTITION   = IBinder.FIRST_CALL_TRANSACTION + 4;
        private final static int TXN_GETCOLUMNCOUNT = IBinder.FIRST_CALL_TRANSACTION + 5;
        private final static int TXN_GETBLOB        = IBinder.FIRST_CALL_TRANSACTION + 6;
        private final static int TXN_GETDOUBLE      = IBinder.FIRST_CALL_TRANSACTION + 7;
        private final static int TXN_GETINT         = IBinder.FIRST_CALL_TRANSACTION + 8;
        private final static int TXN_GETLONG        = IBinder.FIRST_CALL_TRANSACTION + 9;
        private final static int TXN_GETTYPE        = IBinder.FIRST_CALL_TRANSACTION + 10;
        private final static int TXN_GETCOLUMNNAME  = IBinder.FIRST_CALL_TRANSACTION + 11;
        private final static int TXN_ISNULL         = IBinder.FIRST_CALL_TRANSACTION + 12;
        private final static int TXN_MOVETONEXT     = IBinder.FIRST_CALL_TRANSACTION + 13;
        private final static int TXN_MOVETOPREV     = IBinder.FIRST_CALL_TRANSACTION + 14;
        private final static int TXN_ISFIRST        = IBinder.FIRST_CALL_TRANSACTION + 15;
        private final static int TXN_ISLAST         = IBinder.FIRST_CALL_TRANSACTION + 16;
        private final static int TXN_MOVETOPOS      = IBinder.FIRST_CALL_TRANSACTION + 17;
        private final static int TXN_ISBEFOREFIRST  = IBinder.FIRST_CALL_TRANSACTION + 18;
        private final static int TXN_ISAFTERLAST    = IBinder.FIRST_CALL_TRANSACTION + 19;
        private final static int TXN_MOVETOFIRST    = IBinder.FIRST_CALL_TRANSACTION + 20;
        private final static int TXN_MOVEBY         = IBinder.FIRST_CALL_TRANSACTION + 21;
        private final static int TXN_MOVETOLAST     = IBinder.FIRST_CALL_TRANSACTION + 22;
        private final static int TXN_ISCLOSED       = IBinder.FIRST_CALL_TRANSACTION + 23;
        private final static int TXN_CLOSE          = IBinder.FIRST_CALL_TRANSACTION + 24;

        /**
         * Registering this object under the descriptor lets queryLocalInterface find it, which is
         * what makes asInterface skip the Proxy inside the same process.
         */
        public Stub() {
            this.attachInterface(this, MYINTERFACE);
        }

        /**
         * Converts a binder received from elsewhere into a cursor; for a null binder the result is
         * null, so callers must check for that.
         */
        public static DatabaseCursor asInterface(IBinder obj) {

            if (obj == null)
                return null;

            // This is non-null only when the binder is a local Stub registered by the constructor;
            // a binder from another process yields null here and gets wrapped.
            IInterface iif = obj.queryLocalInterface(MYINTERFACE);
            if (iif != null && iif instanceof DatabaseCursor)
                return ((DatabaseCursor) iif);

            // Each call creates a new Proxy that holds only the binder, so several wrappers of one
            // binder all send to the same target.
            return new Proxy(obj);
        }

        /**
         * The Stub is its own binder, unlike Proxy, which hands back the remote one.
         */
        @Override public IBinder asBinder() { return this; }

        /**
         * A request is laid out as the token followed by at most one int or string argument, and
         * the reply as the status int followed by the result. Reads must match the Proxy's writes
         * in kind and order, because a Parcel keeps no field names.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // each call runs before writeNoException so that its result follows the status
            switch (code) {
                // This is the framework's descriptor query; it is answered without a token check
                // and with no status before the string, as that query expects.
                case INTERFACE_TRANSACTION: reply.writeString(MYINTERFACE); return true;
                // enforceInterface throws SecurityException when the token is missing or differs,
                // so no implementation method runs for a mismatched request.
                case TXN_GETCOLNAMES:       { data.enforceInterface(MYINTERFACE); String[] result = getColumnNames(); reply.writeNoException(); reply.writeStringArray(result);  return true; }
                case TXN_GETCOUNT:          { data.enforceInterface(MYINTERFACE); int result = getCount(); reply.writeNoException(); reply.writeInt(result);               return true; }
                // The name is read only after enforceInterface, because the token sits first in
                // the parcel and reading it moves the position past it.
                case TXN_GETCOLINDEX:       { data.enforceInterface(MYINTERFACE); int result = getColumnIndex(data.readString()); reply.writeNoException(); reply.writeInt(result);       return true; }
                case TXN_GETSTRING:         { data.enforceInterface(MYINTERFACE); String result = getString(data.readInt()); reply.writeNoException(); reply.writeString(result);         return true; }
                case TXN_GETPOSTITION:      { data.enforceInterface(MYINTERFACE); int result = getPosition(); reply.writeNoException(); reply.writeInt(result);                return true; }
                case TXN_GETCOLUMNCOUNT:    { data.enforceInterface(MYINTERFACE); int result = getColumnCount(); reply.writeNoException(); reply.writeInt(result);             return true; }
                // writeByteArray records length -1 for null, matching createByteArray on the Proxy
                // side.
                case TXN_GETBLOB:           { data.enforceInterface(MYINTERFACE); byte[] result = getBlob(data.readInt()); reply.writeNoException(); reply.writeByteArray(result); return true; }
                case TXN_GETDOUBLE:         { data.enforceInterface(MYINTERFACE); double result = getDouble(data.readInt()); reply.writeNoException(); reply.writeDouble(result);  return true; }
                case TXN_GETINT:            { data.enforceInterface(MYINTERFACE); int result = getInt(data.readInt()); reply.writeNoException(); reply.writeInt(result);        return true; }
                case TXN_GETLONG:           { data.enforceInterface(MYINTERFACE); long result = getLong(data.readInt()); reply.writeNoException(); reply.writeLong(result);       return true; }
                case TXN_GETTYPE:           { data.enforceInterface(MYINTERFACE); int result = getType(data.readInt()); reply.writeNoException(); reply.writeInt(result);        return true; }
                case TXN_GETCOLUMNNAME:     { data.enforceInterface(MYINTERFACE); String result = getColumnName(data.readInt()); reply.writeNoException(); reply.writeString(result);  return true; }
                // Booleans are encoded as 1 for true and 0 for false. For example, isNull
                // returning true puts status 0 and then 1 in the reply.
                case TXN_ISNULL:            { data.enforceInterface(MYINTERFACE); boolean result = isNull(data.readInt()); reply.writeNoException(); reply.writeInt(result ? 1 : 0); return true; }

                // close has no result, so the reply holds only the status, and the Proxy reads
                // nothing after readException.
                case TXN_CLOSE:         data.enforceInterface(MYINTERFACE); close(); reply.writeNoException();              return true;
                // The cases below are in a different order from the constants, which does not
                // matter because the switch selects by value.
                case TXN_ISCLOSED:      { data.enforceInterface(MYINTERFACE); boolean result = isClosed(); reply.writeNoException(); reply.writeInt(result ? 1 : 0);       return true; }
                case TXN_MOVETOLAST:    { data.enforceInterface(MYINTERFACE); boolean result = moveToLast(); reply.writeNoException(); reply.writeInt(result ? 1 : 0);    return true; }
                // The offset is read as the signed int the Proxy wrote after the token.
                case TXN_MOVEBY:        { data.enforceInterface(MYINTERFACE); boolean result = moveBy(data.readInt()); reply.writeNoException(); reply.writeInt(result ? 1 : 0); return true; }
                case TXN_MOVETOFIRST:   { data.enforceInterface(MYINTERFACE); boolean result = moveToFirst(); reply.writeNoException(); reply.writeInt(result ? 1 : 0);  return true; }
                case TXN_ISAFTERLAST:   { data.enforceInterface(MYINTERFACE); boolean result = isAfterLast(); reply.writeNoException(); reply.writeInt(result ? 1 : 0);  return true; }
                case TXN_ISBEFOREFIRST: { data.enforceInterface(MYINTERFACE); boolean result = isBeforeFirst(); reply.writeNoException(); reply.writeInt(result ? 1 : 0); return true; }
                case TXN_MOVETOPOS:     { data.enforceInterface(MYINTERFACE); boolean result = moveToPosition(data.readInt()); reply.writeNoException(); reply.writeInt(result ? 1 : 0); return true; }
                case TXN_ISLAST:        { data.enforceInterface(MYINTERFACE); boolean result = isLast(); reply.writeNoException(); reply.writeInt(result ? 1 : 0);       return true; }
                case TXN_ISFIRST:       { data.enforceInterface(MYINTERFACE); boolean result = isFirst(); reply.writeNoException(); reply.writeInt(result ? 1 : 0);      return true; }
                case TXN_MOVETOPREV:    { data.enforceInterface(MYINTERFACE); boolean result = moveToPrevious(); reply.writeNoException(); reply.writeInt(result ? 1 : 0); return true; }
                case TXN_MOVETONEXT:    { data.enforceInterface(MYINTERFACE); boolean result = moveToNext(); reply.writeNoException(); reply.writeInt(result ? 1 : 0);     return true; }
            }

            // Codes not handled above go to the Binder base class, which handles its own system
            // codes and returns false for unknown ones.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side, used when the binder belongs to another process: each method becomes one
         * synchronous transact with its own pair of pooled parcels, so no state is kept between
         * calls apart from the binder.
         */
        private static class Proxy implements DatabaseCursor {

            /**
             * Set once in the constructor and used for every transaction; it is never null when
             * reached through asInterface, which returns before wrapping a null binder.
             */
            private IBinder remote;

            Proxy(IBinder obj) { remote = obj; }

            /**
             * Returns the remote binder, so anything that serialises this cursor forwards the
             * underlying binder rather than a new one.
             */
            @Override public IBinder asBinder() { return remote; }

            @Override
            public String[] getColumnNames() throws RemoteException {
                // Every Proxy method follows the same pattern: obtain two pooled parcels, write
                // the token and then any argument, transact, let readException rethrow a reported
                // failure, read the result, and recycle both parcels.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(MYINTERFACE);
                    // Flags 0 make this a two-way call that waits for the reply. transact can
                    // throw RemoteException, for example DeadObjectException, and the finally
                    // block still recycles both parcels.
                    remote.transact(TXN_GETCOLNAMES, data, reply, 0);

                    // This must come before reading the result: it consumes the status int, and a
                    // nonzero status is rethrown here instead of being misread as data.
                    reply.readException();
                    // The array is built from the reply before finally recycles it, so the
                    // returned value does not depend on the recycled parcel.
                    return reply.createStringArray();
                } finally {
                    // Recycling returns both parcels for reuse by later obtain calls, so neither
                    // may be used after this.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getCount() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(MYINTERFACE);
                    // TXN_GETCOUNT is 2 on both ends and selects the getCount case in onTransact.
                    remote.transact(TXN_GETCOUNT, data, reply, 0);

                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getColumnIndex(String columnName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(MYINTERFACE);
                    // The name is written after the token, matching the Stub's order of
                    // enforceInterface and then readString.
                    data.writeString(columnName);
                    remote.transact(TXN_GETCOLINDEX, data, reply, 0);

                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getString(int columnIndex) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(MYINTERFACE);
                    // The index is sent as given; the Stub passes it straight to getString.
                    data.writeInt(columnIndex);
                    remote.transact(TXN_GETSTRING, data, reply, 0);

                    reply.readException();
                    // readString returns null when the Stub wrote a null string, so a null column
                    // value reaches the caller as null.
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getPosition() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(MYINTERFACE);
                    remote.transact(TXN_GETPOSTITION, data, reply, 0);

                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getColumnCount() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(MYINTERFACE);
                    remote.transact(TXN_GETCOLUMNCOUNT, data, reply, 0);

                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public byte[] getBlob(int columnIndex) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(MYINTERFACE);
                    data.writeInt(columnIndex);
                    remote.transact(TXN_GETBLOB, data, reply, 0);

                    reply.readException();
                    // A null blob, sent as length -1, comes back as null.
                    return reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public double getDouble(int columnIndex) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(MYINTERFACE);
                    data.writeInt(columnIndex);
                    remote.transact(TXN_GETDOUBLE, data, reply, 0);

                    reply.readException();
                    // readDouble keeps all 64 bits, so the value arrives exactly as the Stub wrote
                    // it.
                    return reply.readDouble();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getInt(int columnIndex) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(MYINTERFACE);
                    data.writeInt(columnIndex);
                    remote.transact(TXN_GETINT, data, reply, 0);

                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public long getLong(int columnIndex) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(MYINTERFACE);
                    data.writeInt(columnIndex);
                    remote.transact(TXN_GETLONG, data, reply, 0);

                    reply.readException();
                    // readLong matches the Stub's writeLong; reading an int here would take only
                    // half the value and misalign any later read.
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getType(int columnIndex) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(MYINTERFACE);
                    data.writeInt(columnIndex);
                    remote.transact(TXN_GETTYPE, data, reply, 0);

                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getColumnName(int columnIndex) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(MYINTERFACE);
                    data.writeInt(columnIndex);
                    remote.transact(TXN_GETCOLUMNNAME, data, reply, 0);

                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isNull(int columnIndex) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(MYINTERFACE);
                    data.writeInt(columnIndex);
                    remote.transact(TXN_ISNULL, data, reply, 0);

                    reply.readException();
                    // This decodes the 1 or 0 written by the Stub; the other boolean calls repeat
                    // the same step.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean moveToNext() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(MYINTERFACE);
                    remote.transact(TXN_MOVETONEXT, data, reply, 0);

                    reply.readException();
                    // If the implementation returns true, the reply holds status 0 then 1, and 1
                    // != 0 yields true.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean moveToPrevious() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(MYINTERFACE);
                    remote.transact(TXN_MOVETOPREV, data, reply, 0);

                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isFirst() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(MYINTERFACE);
                    remote.transact(TXN_ISFIRST, data, reply, 0);

                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isLast() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(MYINTERFACE);
                    remote.transact(TXN_ISLAST, data, reply, 0);

                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean moveToPosition(int position) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(MYINTERFACE);
                    // The target position follows the token, and the Stub reads it with readInt
                    // before calling moveToPosition.
                    data.writeInt(position);
                    remote.transact(TXN_MOVETOPOS, data, reply, 0);

                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isBeforeFirst() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(MYINTERFACE);
                    remote.transact(TXN_ISBEFOREFIRST, data, reply, 0);

                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isAfterLast() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(MYINTERFACE);
                    remote.transact(TXN_ISAFTERLAST, data, reply, 0);

                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean moveToFirst() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(MYINTERFACE);
                    remote.transact(TXN_MOVETOFIRST, data, reply, 0);

                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean moveBy(int i) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(MYINTERFACE);
                    // A negative offset is written as it is, and the Stub reads back the same
                    // signed int.
                    data.writeInt(i);
                    remote.transact(TXN_MOVEBY, data, reply, 0);

                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean moveToLast() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(MYINTERFACE);
                    remote.transact(TXN_MOVETOLAST, data, reply, 0);

                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isClosed() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(MYINTERFACE);
                    remote.transact(TXN_ISCLOSED, data, reply, 0);

                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void close() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(MYINTERFACE);
                    // This blocks until the far side has run close, since flags 0 make the call
                    // synchronous rather than one-way.
                    remote.transact(TXN_CLOSE, data, reply, 0);

                    // Only the status is read here; a failure reported in it is rethrown.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
