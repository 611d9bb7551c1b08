/*
 * Uses the same string comparison of getFileType as the ascending type sorter with the operands
 * swapped, so types run in reverse lexical order; null maps to "null".
 */
package fennevio.apps.undelete.util;

import fennevio.apps.undelete.storage.FileObject;

import java.util.Comparator;

public final class TypeDescSorter implements Comparator<FileObject> {
    TypeDescSorter() {
    }

    @Override // java.util.Comparator
    public int compare(FileObject lhs, FileObject rhs) {
        return String.valueOf(rhs != null ? rhs.getFileType() : null).compareTo(String.valueOf(lhs != null ? lhs.getFileType() : null));
    }

    public String toString() {
        return "SORTER_TYPE/ORDER_DESC";
    }
}
