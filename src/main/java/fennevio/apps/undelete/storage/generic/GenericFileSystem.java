package fennevio.apps.undelete.storage.generic;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import fennevio.apps.undelete.storage.base.BlockListener;
import fennevio.apps.undelete.storage.base.DeviceFileSystem;
import fennevio.apps.undelete.storage.base.NodeListener;
import fennevio.apps.undelete.storage.base.ScanProgressListener;
import tiny.lib.log.TinyLog;
import tiny.lib.natives.FileNativeUtils;

/**
 * A volume read as raw blocks, whatever its file system: a block device or a disk image file. It
 * has no file records, so only the deep scan works on it.
 */
public class GenericFileSystem extends DeviceFileSystem {
    /**
     * Fixed, since no file system layout is read to give a block size.
     */
    private static final int BLOCK_SIZE = 4096;

    private final long size;

    private GenericFileSystem(RandomAccessFile file, long size) {
        super(file);
        this.size = size;
    }

    /**
     * @return the device or image opened for reading, or null where it can't be read.
     */
    public static GenericFileSystem open(String device) {
        try {
            final RandomAccessFile f = new RandomAccessFile(device, "r");
            long size = f.length();
            if (size == 0) {
                // A block device has no length of its own: the kernel gives its size in sectors.
                size = deviceSectors(device) * 512;
            }
            return new GenericFileSystem(f, size);
        } catch (IOException e) {
            TinyLog.warnWithArgThrowable("GenericFileSystem", "open()", e);
            return null;
        }
    }

    private static long deviceSectors(String device) throws IOException {
        final String name = new File(device).getCanonicalFile().getName();
        // The canonical name resolves links to the kernel's device name; sysfs gives the size in
        // 512-byte units.
        final byte[] b = Files.readAllBytes(new File("/sys/class/block/" + name + "/size").toPath());
        return Long.parseLong(new String(b, "US-ASCII").trim());
    }

    /**
     * Whether a device of /proc/mounts is a volume: a block device.
     */
    public static boolean isSupported(String device) {
        if (device == null || !device.startsWith("/dev/")) {
            return false;
        }
        try {
            final Object mode = Files.getAttribute(new File(device).toPath(), "unix:mode");
            return FileNativeUtils.isBLK((Integer) mode);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Unmounts what is mounted at mountPoint.
     *
     * @return the exit code of umount.
     */
    public static int umount(String mountPoint) {
        try {
            // Blocks until umount exits; 0 means success.
            return Runtime.getRuntime().exec(new String[]{"umount", mountPoint}).waitFor();
        } catch (IOException e) {
            TinyLog.warnWithArgThrowable("GenericFileSystem", "umount()", e);
            return -1;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    @Override
    public long enumInodeBlocks(int id, long filesize, BlockListener listener) {
        // No file records, so no blocks to list.
        return 0;
    }

    @Override
    public long getBlockSize() {
        return BLOCK_SIZE;
    }

    @Override
    public long getBlocksCount() {
        return (size + BLOCK_SIZE - 1) / BLOCK_SIZE;
    }

    @Override
    public boolean hasJournal() {
        return false;
    }

    @Override
    public boolean scanInodes(NodeListener listener, ScanProgressListener scanlistener) {
        // No file records: fast scans find nothing here.
        return false;
    }

    @Override
    public int getBlockStatus(long id) {
        // Every block reads as free, so a deep scan reads all of them.
        return 0;
    }

    /**
     * Reads buf.length bytes from the start of the block; bytes past the end of the device read
     * as 0.
     */
    @Override
    public boolean readBlock(long block, byte[] buf) {
        final long offset = block * BLOCK_SIZE;
        // Size 10000, block 2: offset 8192, 1808 bytes read, the other 2288 filled with 0.
        if (block < 0 || offset >= size) {
            return false;
        }
        final int n = (int) Math.min(buf.length, size - offset);
        try {
            read(offset, buf, n);
        } catch (IOException e) {
            TinyLog.warnWithArgThrowable("GenericFileSystem", "readBlock()", e);
            return false;
        }
        Arrays.fill(buf, n, buf.length, (byte) 0);
        return true;
    }
}
