/*
 * Orders storage volumes by path string; a null path counts as empty, so it sorts before any
 * non-empty path.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.storage.StorageVolume

class StorageVolumeComparator : Comparator<StorageVolume> {
    override fun compare(o1: StorageVolume, o2: StorageVolume): Int =
        compareValues(o1.path ?: "", o2.path ?: "")
}
