package fennevio.apps.undelete.ui.fragments.restore;

import c.e.b.l;
import c.e.b.m;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import fennevio.apps.undelete.ui.base.CellGroup;

/**
 * Same test as the selected-items predicate: true only if some selection value is true.
 */
final class HasCheckedItems extends m implements c.e.a.b_2 {
	public static final HasCheckedItems INSTANCE = new HasCheckedItems();

	@Override
	public Object a(Object o) {
		return hasSelection((CellGroup) o);
	}

	public final boolean hasSelection(CellGroup group) {
		boolean result = false;
		l.b(group, "it");
		int count = 0;
		// A null value in the map would fail on unboxing here.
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
