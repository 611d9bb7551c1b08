package fennevio.apps.undelete.storage.base;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jnr.ffi.Pointer;
import jnr.ffi.Struct;
import jnr.ffi.types.off_t;
import jnr.ffi.types.size_t;
import ru.serce.jnrfuse.ErrorCodes;
import ru.serce.jnrfuse.FuseFillDir;
import ru.serce.jnrfuse.FuseStubFS;
import ru.serce.jnrfuse.struct.FileStat;
import ru.serce.jnrfuse.struct.FuseFileInfo;

/**
 * The found files of a NativeFileSystem as a read-only FUSE file system, the piece that the generic, ext
 * and FAT file systems share. A name of FileSystemImplBase.buildPath's form is a regular file of that size:
 * "0:&lt;startBlock&gt;:&lt;offsetInBlock&gt;:&lt;size&gt;[.ext]" reads contiguous blocks from the start block (a deep-scan
 * find), "1:&lt;inode&gt;:0:&lt;size&gt;[.ext]" reads the inode's blocks (a fast-scan find).
 */
public class FoundFilesFuse extends FuseStubFS {
    /**
     * The architecture is read once; it picks the stat layout below.
     */
    private static final boolean AARCH64 = "aarch64".equals(System.getProperty("os.arch"));
    private final NativeFileSystem fs;
    private final int uid, gid, mode;
    /**
     * Reads can run at the same time, so the cache map is synchronized.
     */
    private final Map<Integer, long[]> inodeBlocks = Collections.synchronizedMap(new HashMap<Integer, long[]>());

    public FoundFilesFuse(NativeFileSystem fs, int uid, int gid, int mode) {
        this.fs = fs;
        this.uid = uid;
        this.gid = gid;
        // Only the permission bits are kept; getattr adds the file type.
        this.mode = mode & 0777;
    }

    /** Mounts the found files of fs at mountPoint and serves them until unmounted; returns 0, or -1 where it failed. */
    public int serve(String mountPoint) {
        try {
            // Blocking mode, so this returns only after unmount. "ro" makes the kernel refuse
            // writes, and "allow_other" lets other users read.
            mount(Paths.get(mountPoint), true, false, new String[]{"-o", "ro,allow_other"});
            return 0;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** @return {kind, block, offset, size}, or null where the name is not of buildPath's form */
    static long[] parse(String path) {
        // Only the last segment counts, so any directory prefix parses the same.
        String name = path.substring(path.lastIndexOf('/') + 1);
        // The extension starts at the first dot, so "…:4096.tar.gz" has extension "tar.gz" and is
        // rejected. An empty extension passes.
        int dot = name.indexOf('.');
        // a plain extension only: SQLite would take "<name>.db-journal" for a hot journal of the database
        if (dot >= 0 && !name.substring(dot + 1).matches("[A-Za-z0-9]*")) return null;
        // Example: "0:120:512:4096.jpg" gives {0, 120, 512, 4096}.
        String[] parts = (dot < 0 ? name : name.substring(0, dot)).split(":");
        if (parts.length != 4) return null;
        try {
            long[] v = new long[4];
            for (int i = 0; i < 4; i++) v[i] = Long.parseLong(parts[i]);
            // Kind must be 0 or 1 and the size must be non-negative.
            return (v[0] == 0 || v[0] == 1) && v[3] >= 0 ? v : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public int getattr(String path, FileStat stat) {
        // The root is a directory with two links and size 0.
        if (path.equals("/")) return stat(stat, FileStat.S_IFDIR | 0755, 2, 0);
        long[] f = parse(path);
        return f == null ? -ErrorCodes.ENOENT() : stat(stat, FileStat.S_IFREG | mode, 1, f[3]);
    }

    /** jnr-fuse's FileStat has x86_64's field order; aarch64's struct stat is the generic one, written by offset. */
    private int stat(FileStat stat, int mode, int links, long size) {
        // These are the offsets of aarch64's generic struct stat: st_mode at 16, st_nlink at 20,
        // st_uid at 24, st_gid at 28 and st_size at 48.
        if (AARCH64) {
            Pointer m = Struct.getMemory(stat);
            m.putInt(16, mode);
            m.putInt(20, links);
            m.putInt(24, uid);
            m.putInt(28, gid);
            m.putLong(48, size);
            return 0;
        }
        stat.st_mode.set(mode);
        stat.st_nlink.set(links);
        stat.st_uid.set(uid);
        stat.st_gid.set(gid);
        stat.st_size.set(size);
        return 0;
    }

    @Override
    public int readdir(String path, Pointer buf, FuseFillDir filter, @off_t long offset, FuseFileInfo fi) {
        // Only "." and ".." are listed; found files are reachable by name alone.
        if (!path.equals("/")) return -ErrorCodes.ENOENT();
        filter.apply(buf, ".", null, 0);
        filter.apply(buf, "..", null, 0);
        return 0;
    }

    @Override
    public int open(String path, FuseFileInfo fi) {
        return parse(path) == null ? -ErrorCodes.ENOENT() : 0;
    }

    @Override
    public int read(String path, Pointer buf, @size_t long size, @off_t long offset, FuseFileInfo fi) {
        long[] f = parse(path);
        if (f == null) return -ErrorCodes.ENOENT();
        // A read at or past the end returns 0, which is end of file.
        if (offset >= f[3]) return 0;
        int blockSize = (int) fs.getBlockSize();
        byte[] block = new byte[blockSize];
        // For kind 1 the block map is built once per inode, then taken from the cache.
        long[] blocks = f[0] == 1 ? blocksOf((int) f[1], f[3], blockSize) : null;
        // The read is clamped to the end of the file: size 4096, offset 4000 and a request of 512
        // read 96.
        int done = 0, total = (int) Math.min(size, f[3] - offset);
        while (done < total) {
            // A kind 0 file starts offsetInBlock bytes into its start block. Example: blockSize
            // 4096, start 120, offsetInBlock 512, offset 4000 gives position 4512, index 1,
            // physical block 121 and from 416.
            long position = (f[0] == 0 ? f[2] : 0) + offset + done;
            long index = position / blockSize;
            // Past the end of an inode's block map the physical block is -1, which ends the read.
            long physical = f[0] == 0 ? f[1] + index : index < blocks.length ? blocks[(int) index] : -1;
            // A failure after some bytes were copied returns the short count; EIO only comes when
            // nothing was copied.
            if (physical < 0 || !fs.readBlock(physical, block)) return done > 0 ? done : -ErrorCodes.EIO();
            int from = (int) (position % blockSize), n = Math.min(blockSize - from, total - done);
            buf.put(done, block, from, n);
            done += n;
        }
        return done;
    }

    /** The inode's blocks in logical order, as FileSystemImplBase.performFastScan orders them. */
    private long[] blocksOf(int inode, long size, int blockSize) {
        // get and put are separate steps, so concurrent first reads of one inode may each build
        // the map.
        long[] cached = inodeBlocks.get(inode);
        if (cached != null) return cached;
        final List<long[]> pairs = new ArrayList<>();
        fs.enumInodeBlocks(inode, size, new BlockListener() {
            @Override
            public void onEnumBlock(long block, long bytes) {
                pairs.add(new long[]{block, bytes});
            }
        });
        // Sorting by logical position puts the blocks in file order, whatever order they were
        // reported in.
        Collections.sort(pairs, (a, b) -> Long.compare(a[1], b[1]));
        long[] blocks = new long[pairs.size()];
        for (int i = 0; i < blocks.length; i++) blocks[i] = pairs.get(i)[0];
        inodeBlocks.put(inode, blocks);
        return blocks;
    }
}
