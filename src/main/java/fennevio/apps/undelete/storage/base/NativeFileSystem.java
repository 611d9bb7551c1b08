package fennevio.apps.undelete.storage.base;

/**
 * Backend used by FileSystemImplBase. getBlockStatus values above 0 are treated as allocated, the
 * NodeListener mode is read as a RecoveryStatus code, and enumInodeBlocks receives the node's
 * start block as its id.
 */
public interface NativeFileSystem {
    /**
     * Enum inode blocks.
     *
     * @param id       the id
     * @param filesize the filesize
     * @param listener the listener
     * @return the long
     */
    long enumInodeBlocks(final int id, final long filesize, final BlockListener listener);

    /**
     * Gets block size.
     *
     * @return the block size
     */
    long getBlockSize();

    /**
     * Gets blocks count.
     *
     * @return the blocks count
     */
    long getBlocksCount();

    /**
     * Test if fs is read only.
     *
     * @return the boolean
     */
    boolean isReadOnly();

    /**
     * Test if filesystem has journal.
     *
     * @return the boolean
     */
    boolean hasJournal();

    /**
     * Scan inodes.
     *
     * @param listener    the listener
     * @param scanlistener the scanlistener
     * @return the boolean
     */
    boolean scanInodes(final NodeListener listener, final ScanProgressListener scanlistener);

    /**
     * Gets block status.
     *
     * @param id the id
     * @return the block status
     */
    int getBlockStatus(final long id);

    /**
     * Read block boolean.
     *
     * @param block the block
     * @param buf   the buf
     * @return the boolean
     */
    boolean readBlock(final long block, final byte[] buf);

    /**
     * Mounts filesystem
     * @param inputFile input device
     * @param mountPoint mount point
     */
    int mount(String inputFile, String mountPoint, int superblock, int extension, int flags);

    /**
     * Unmount filesystem.
     */
    void unmount();
}
