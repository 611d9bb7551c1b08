/*
 * Comparator that puts FileObjects in ascending order of their getFlags value, counting a null
 * entry as flags 0; toString returns the sorter and order label.
 */
package fennevio.apps.undelete.util;

import fennevio.apps.undelete.storage.FileObject;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

public final class NaturalAscSorter implements Comparator<FileObject> {
    NaturalAscSorter() {
    }

    @Override // java.util.Comparator
    public int compare(FileObject lhs, FileObject rhs) {
        return Intrinsics.compare(lhs != null ? lhs.getFlags() : 0, rhs != null ? rhs.getFlags() : 0);
    }

    public String toString() {
        return "SORTER_NATURAL/ORDER_ASC";
    }
}
