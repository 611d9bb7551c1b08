/*
 * Comparator that orders FileObjects from largest to smallest getSize by comparing rhs before lhs;
 * a null entry is treated as size 0L.
 */
package fennevio.apps.undelete.util;

import fennevio.apps.undelete.storage.FileObject;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

public final class SizeDescSorter implements Comparator<FileObject> {
    SizeDescSorter() {
    }

    @Override // java.util.Comparator
    public int compare(FileObject lhs, FileObject rhs) {
        return Intrinsics.compare(rhs != null ? rhs.getSize() : 0L, lhs != null ? lhs.getSize() : 0L);
    }

    public String toString() {
        return "SORTER_SIZE/ORDER_DESC";
    }
}
