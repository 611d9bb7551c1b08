package tiny.lib.misc.util.collections;

import java.util.ArrayList;

/**
 * A list that is also consumed from its front: takeNext removes and returns the element added
 * first, so items come back in the order they were added.
 */
public class ClassStack<T> extends ArrayList<T> {

    /** Removes and returns the oldest element; throws IndexOutOfBoundsException when empty. */
    public T takeNext() {
        // Removing index 0 shifts every other element down, so each take costs time in the list's
        // length.
        return remove(0);
    }
}
