/*
 * Comparator that orders FileObjects from smallest to largest getSize, treating a null entry as
 * size 0L so it sorts with empty files.
 */
package fennevio.apps.undelete.util;

import fennevio.apps.undelete.storage.FileObject;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

public final class SizeAscSorter implements Comparator<FileObject> {
    SizeAscSorter() {
    }

    @Override // java.util.Comparator
    public int compare(FileObject lhs, FileObject rhs) {
        return Intrinsics.compare(lhs != null ? lhs.getSize() : 0L, rhs != null ? rhs.getSize() : 0L);
    }

    public String toString() {
        return "SORTER_SIZE/ORDER_ASC";
    }
}
