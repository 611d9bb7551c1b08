package tiny.lib.misc.util.collection;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Makes sets backed by a given map, so a set takes the map's behaviour (weak keys, ordering).
 */
public final class SetFactory {
	private SetFactory() {
	}

	/**
	 * The map must be empty; it is used from then on only through the returned set.
	 */
	public static <E> Set<E> newSet(Map<E, Boolean> map) {
		// Throws IllegalArgumentException when the map is not empty. Order and key equality come
		// from the map.
		return Collections.newSetFromMap(map);
	}
}
