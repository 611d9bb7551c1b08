package fennevio.apps.undelete.ui.fragments.restore;

import c.e.b.l;
import c.e.b.m;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import fennevio.apps.undelete.ui.base.CellGroup;

/**
 * Predicate over a CellGroup that is true when at least one entry in its selection map holds true;
 * a shared instance serves every caller.
 */
final class HasSelectedItems extends m implements c.e.a.b_2 {
	public static final HasSelectedItems INSTANCE;

	@Override
	public Object a(Object o) {
		return hasSelection((CellGroup) o);
	}

	public final boolean hasSelection(CellGroup group) {
		boolean result = false;
		l.b(group, "it");
		int count = 0;
		Iterator iterator = ((Map) group.getSelection()).entrySet().iterator();

		while (iterator.hasNext()) {
			// Entries with false values are ignored, so an empty map or an all-false map both give
			// false.
			if (((Boolean) ((Entry) iterator.next()).getValue()).booleanValue()) {
				++count;
			}
		}

		if (count > 0) {
			result = true;
		}

		return result;
	}

	static {
		INSTANCE = new HasSelectedItems();
	}

	HasSelectedItems() {
		super(1);
	}
}
