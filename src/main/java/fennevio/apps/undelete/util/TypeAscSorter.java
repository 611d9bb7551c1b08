/*
 * Comparator that orders FileObjects by the string form of getFileType, ascending; a null file or
 * type becomes the string "null" and sorts among the others.
 */
package fennevio.apps.undelete.util;

import fennevio.apps.undelete.storage.FileObject;

import java.util.Comparator;

public final class TypeAscSorter implements Comparator<FileObject> {
    TypeAscSorter() {
    }

    @Override // java.util.Comparator
    public int compare(FileObject lhs, FileObject rhs) {
        return String.valueOf(lhs != null ? lhs.getFileType() : null).compareTo(String.valueOf(rhs != null ? rhs.getFileType() : null));
    }

    public String toString() {
        return "SORTER_TYPE/ORDER_ASC";
    }
}
