/*
 * Looks up a contact's display name for a phone number through the contacts provider's
 * phone-lookup filter URI. It returns null when the cursor is null, has no rows, or the query
 * throws. It also holds a URI constant for the SMS provider.
 */
package tiny.lib.contacts;

import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;

import tiny.lib.log.TinyLog;
import tiny.lib.misc.InstanceFactory;

public class ContactNames {

	public final static class Contracts {
		public final static class Sms implements BaseColumns {
			public static final Uri CONTENT_URI = Uri.parse("content://sms");
		}

	}

	@SuppressWarnings("deprecation")
	public static String lookUpNameByNumber(final String number) {

		// build the PhoneLookup Uri
		String name = null;
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		// A null projection asks for all columns, and the number is URI-encoded so characters such
		// as '+' or '#' survive in the path.
		Cursor nameCursor = InstanceFactory.getContentResolver().query(uri,
				null, null, null, null);
		try {
			if (nameCursor != null) {
				// Only the first row is read, so if several contacts share the number, the name is
				// whichever one the provider lists first.
				if (nameCursor.moveToFirst()) {
					name = nameCursor.getString(nameCursor
							.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
				}
			}
		} catch (Exception e) {
			TinyLog.errorWithArgAndThrowable("PhoneBookUtils",
					"lookUpNameByNumber", e);
		} finally {
			// The cursor is closed in finally so it is released on both the success path and the
			// failure path.
			if (nameCursor != null) {
				nameCursor.close();
			}
		}
		return name;
	}

}
