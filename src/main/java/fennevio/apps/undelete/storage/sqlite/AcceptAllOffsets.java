/*
 * Kotlin one-argument function that returns true for any progress value; ScanFilter uses its
 * shared instance as the default offset filter, so progress never stops a scan.
 */
package fennevio.apps.undelete.storage.sqlite;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class AcceptAllOffsets extends Lambda implements Function1 {
	public static final AcceptAllOffsets instance = new AcceptAllOffsets();

	AcceptAllOffsets() {
		super(1);
	}

	@Override
	public Object invoke(Object o) {
		// Unboxes the argument through Number and calls the int overload, which ignores it.
		return invoke(((Number) o).intValue());
	}

	public final boolean invoke(int progress) {
		return true;
	}
}
