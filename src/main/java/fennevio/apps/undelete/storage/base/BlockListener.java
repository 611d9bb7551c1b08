package fennevio.apps.undelete.storage.base;

/**
 * One block of a file from {@link NativeFileSystem#enumInodeBlocks}: its physical block and its
 * logical position in the file.
 */
public interface BlockListener {
    /**
     * Calls may come in any order; FoundFilesFuse sorts them by position.
     */
    void onEnumBlock(long block, long position);
}
