/*
 * Kotlin one-argument function that returns true for any record; ScanFilter uses its shared
 * instance as the default record filter, so no record ends a scan.
 */
package fennevio.apps.undelete.storage.sqlite;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class AcceptAllRecords extends Lambda implements Function1 {
	public static final AcceptAllRecords instance = new AcceptAllRecords();

	AcceptAllRecords() {
		super(1);
	}

	@Override
	public Object invoke(Object o) {
		return invoke((SQLiteRecord) o);
	}

	public final boolean invoke(SQLiteRecord it) {
		return true;
	}
}
