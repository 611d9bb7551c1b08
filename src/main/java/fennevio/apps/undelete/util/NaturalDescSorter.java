/*
 * Comparator that puts FileObjects in descending order of getFlags by swapping the operands of the
 * ascending comparison; a null entry counts as flags 0.
 */
package fennevio.apps.undelete.util;

import fennevio.apps.undelete.storage.FileObject;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

public final class NaturalDescSorter implements Comparator<FileObject> {
    NaturalDescSorter() {
    }

    @Override // java.util.Comparator
    public int compare(FileObject lhs, FileObject rhs) {
        return Intrinsics.compare(rhs != null ? rhs.getFlags() : 0, lhs != null ? lhs.getFlags() : 0);
    }

    public String toString() {
        return "SORTER_NATURAL/ORDER_DESC";
    }
}
