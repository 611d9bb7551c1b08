/*
 * Kotlin predicate over a CellGroup that answers whether any entry of its selection map is marked
 * true; INSTANCE is the shared stateless object used as a Function1.
 */
package fennevio.apps.undelete.ui.fragments.restore;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import fennevio.apps.undelete.ui.base.CellGroup;

final class HasCheckedItems extends Lambda<Boolean> implements Function1<CellGroup, Boolean> {
	public static final HasCheckedItems INSTANCE = new HasCheckedItems();

	@Override
	public Boolean invoke(CellGroup o) {
		return hasSelection(o);
	}

	public final boolean hasSelection(CellGroup group) {
		boolean result = false;
		// Throws if group is null, before the selection is read.
		Intrinsics.checkParameterIsNotNull(group, "it");
		int count = 0;
		// Counts the true values: {a=true, b=false} gives count 1 and returns true, and an empty
		// map returns false. Each value is unboxed, so a null value throws.
		Iterator iterator = ((Map) group.getSelection()).entrySet().iterator();

		while (iterator.hasNext()) {
			if (((Boolean) ((Entry) iterator.next()).getValue()).booleanValue()) {
				++count;
			}
		}

		if (count > 0) {
			result = true;
		}

		return result;
	}

	HasCheckedItems() {
		super(1);
	}
}
