package fennevio.apps.undelete.storage.base;

/**
 * A file record that {@link NativeFileSystem#scanInodes} found: id, name, path, recovery status
 * code (see {@link RecoveryStatus}), status, size.
 */
public interface NodeListener {
    /**
     * ExtFileSystem and FatFileSystem pass the RecoveryStatus code as mode and always 0 as status.
     */
    void onNodeFound(int id, String name, String path, int mode, int status, long size);
}
