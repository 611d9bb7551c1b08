package fennevio.apps.undelete.storage.base;

/**
 * Progress of {@link NativeFileSystem#scanInodes}: max (-1 unknown), current, stage, a stage value.
 */
public interface ScanProgressListener {
    /**
     * ExtFileSystem reports stage 1 once per inode group, then stage 3 per deleted inode with the
     * inode number as value.
     */
    void onProgress(long max, long current, int stage, long value);
}
