package fennevio.apps.undelete.storage.base;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A NativeFileSystem read from a block device or image file, never written: its raw reads, and its
 * finds served through a read-only FUSE mount.
 */
public abstract class DeviceFileSystem implements NativeFileSystem {
    private final RandomAccessFile file;
    private FoundFilesFuse fuse;

    protected DeviceFileSystem(RandomAccessFile file) {
        this.file = file;
    }

    /** @return length bytes from offset of the device */
    protected final byte[] read(long offset, int length) throws IOException {
        byte[] buf = new byte[length];
        read(offset, buf, length);
        return buf;
    }

    /** Reads length bytes from offset of the device into the start of buf. */
    protected final synchronized void read(long offset, byte[] buf, int length) throws IOException {
        file.seek(offset);
        file.readFully(buf, 0, length);
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public int mount(String inputFile, String mountPoint, int superblock, int extension, int flags) {
        fuse = new FoundFilesFuse(this, superblock, extension, flags);
        return fuse.serve(mountPoint);
    }

    @Override
    public void unmount() {
        // fuse is null if mount was never called; the file is closed either way, and close errors
        // are dropped.
        if (fuse != null) fuse.umount();
        try {
            file.close();
        } catch (IOException ignored) {
        }
    }
}
