/*
 * Reads a FAT12, FAT16 or FAT32 volume and reports deleted files found by walking directories from
 * the root. The constructor derives the layout from the boot sector. scanDirectory reads each
 * directory, builds long names, recurses into live subdirectories and records each deleted file's
 * first cluster and size in found. A node id is its index in found, so enumInodeBlocks answers
 * only for ids of the last scan.
 */
package fennevio.apps.undelete.storage.fat;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import fennevio.apps.undelete.storage.base.BlockListener;
import fennevio.apps.undelete.storage.base.DeviceFileSystem;
import fennevio.apps.undelete.storage.base.NodeListener;
import fennevio.apps.undelete.storage.base.RecoveryStatus;
import fennevio.apps.undelete.storage.base.ScanProgressListener;

/**
 * FAT12/16/32 read from a block device or image. Blocks are clusters, block 0 being the first data
 * cluster (cluster 2). A deleted file keeps its directory entry (first byte 0xE5), long name, first
 * cluster and size, but its cluster chain is cleared: its data is taken as contiguous from the first cluster.
 */
public class FatFileSystem extends DeviceFileSystem {
    private final int clusterSize;
    private final long fatOffset;
    private final long rootDirOffset;
    private final int rootEntries;
    private final long dataOffset;
    private final long clusterCount;
    private final int fatBits;
    /**
     * 0 on FAT12/16, where directory() reads the fixed root region instead of a chain.
     */
    private final long rootCluster;

    /** the deleted files found by the last scan: {first cluster, size} by node id */
    private final List<long[]> found = new ArrayList<>();

    /**
     * A 16-bit total or FAT size of 0 sends the read to the 32-bit field at 32 or 36.
     */
    private FatFileSystem(RandomAccessFile file, ByteBuffer b) {
        super(file);
        int bytesPerSector = b.getShort(11) & 0xFFFF;
        int sectorsPerCluster = b.get(13) & 0xFF;
        int reserved = b.getShort(14) & 0xFFFF;
        int fats = b.get(16) & 0xFF;
        rootEntries = b.getShort(17) & 0xFFFF;
        long totalSectors = (b.getShort(19) & 0xFFFF) != 0 ? b.getShort(19) & 0xFFFF : b.getInt(32) & 0xFFFFFFFFL;
        long fatSectors = (b.getShort(22) & 0xFFFF) != 0 ? b.getShort(22) & 0xFFFF : b.getInt(36) & 0xFFFFFFFFL;
        clusterSize = bytesPerSector * sectorsPerCluster;
        fatOffset = (long) reserved * bytesPerSector;
        // The root region follows all FAT copies; it is empty on FAT32, whose root entry count is
        // 0.
        rootDirOffset = fatOffset + fats * fatSectors * bytesPerSector;
        // Rounds up to whole sectors: 512 entries of 32 bytes at 512 bytes per sector give 32
        // sectors.
        long rootDirSectors = ((long) rootEntries * 32 + bytesPerSector - 1) / bytesPerSector;
        dataOffset = rootDirOffset + rootDirSectors * bytesPerSector;
        clusterCount = (totalSectors - (dataOffset / bytesPerSector)) / sectorsPerCluster;
        // The FAT type follows from the cluster count alone.
        fatBits = clusterCount < 4085 ? 12 : clusterCount < 65525 ? 16 : 32;
        rootCluster = fatBits == 32 ? b.getInt(44) & 0x0FFFFFFFL : 0;
    }

    /** @return the file system on the device or image, or null where it holds no FAT */
    public static FatFileSystem open(String device) {
        try {
            RandomAccessFile f = new RandomAccessFile(device, "r");
            byte[] boot = new byte[512];
            f.readFully(boot);
            ByteBuffer b = ByteBuffer.wrap(boot).order(ByteOrder.LITTLE_ENDIAN);
            int bytesPerSector = b.getShort(11) & 0xFFFF;
            int sectorsPerCluster = b.get(13) & 0xFF;
            // A boot sector needs its end signature, a power-of-two sector size of at least 512, a
            // nonzero power-of-two cluster size, at least one FAT and nonzero reserved sectors;
            // otherwise the file is closed and null returned.
            if ((b.getShort(510) & 0xFFFF) != 0xAA55 || Integer.bitCount(bytesPerSector) != 1 || bytesPerSector < 512
                    || sectorsPerCluster == 0 || Integer.bitCount(sectorsPerCluster) != 1 || b.get(16) == 0
                    || (b.getShort(14) & 0xFFFF) == 0) {
                f.close();
                return null;
            }
            return new FatFileSystem(f, b);
        } catch (IOException e) {
            return null;
        }
    }

    private long fatEntry(long cluster) throws IOException {
        // FAT32 entries keep only their low 28 bits.
        if (fatBits == 32) return ByteBuffer.wrap(read(fatOffset + cluster * 4, 4)).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0x0FFFFFFFL;
        if (fatBits == 16) return ByteBuffer.wrap(read(fatOffset + cluster * 2, 2)).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFFL;
        // FAT12 entries take 1.5 bytes: cluster n starts at byte n*3/2, an even cluster takes the
        // low 12 bits, an odd one the high 12; cluster 5 reads bytes 7 and 8 and shifts right by
        // 4.
        byte[] b = read(fatOffset + cluster * 3 / 2, 2);
        int v = (b[0] & 0xFF) | (b[1] & 0xFF) << 8;
        return (cluster & 1) == 0 ? v & 0xFFF : v >> 4;
    }

    private boolean isEnd(long next) {
        // Values below 2 and those in each type's end-of-chain range end a chain.
        return next < 2 || next >= (fatBits == 32 ? 0x0FFFFFF8L : fatBits == 16 ? 0xFFF8 : 0xFF8);
    }

    @Override
    public long getBlockSize() {
        return clusterSize;
    }

    @Override
    public long getBlocksCount() {
        return clusterCount;
    }

    /** FAT has no journal, but a deleted file's directory entry keeps what a fast scan needs, as a journal would. */
    @Override
    public boolean hasJournal() {
        return true;
    }

    @Override
    public int getBlockStatus(long id) {
        try {
            // Block id is cluster id - 2; a nonzero FAT entry counts as in use, and out-of-range
            // ids and failed reads as free.
            return id >= 0 && id < clusterCount && fatEntry(id + 2) != 0 ? 1 : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public boolean readBlock(long block, byte[] buf) {
        try {
            read(dataOffset + block * clusterSize, buf, Math.min(buf.length, clusterSize));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** A directory's bytes: the fixed root of FAT12/16, else its cluster chain. */
    private byte[] directory(long cluster) throws IOException {
        // The FAT12/16 root holds rootEntries 32-byte entries at a fixed place.
        if (cluster == 0) return read(rootDirOffset, rootEntries * 32);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // The cluster range check and the cap of clusterCount steps end a chain that loops or
        // points outside the volume.
        for (int n = 0; !isEnd(cluster) && cluster < clusterCount + 2 && n < clusterCount; n++) {
            out.write(read(dataOffset + (cluster - 2) * clusterSize, clusterSize));
            cluster = fatEntry(cluster);
        }
        return out.toByteArray();
    }

    @Override
    public boolean scanInodes(NodeListener listener, ScanProgressListener progress) {
        // Ids restart at 0 with each scan.
        found.clear();
        try {
            scanDirectory(fatBits == 32 ? rootCluster : 0, "/", listener, progress, 0);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void scanDirectory(long cluster, String path, NodeListener listener, ScanProgressListener progress,
                               int depth) throws IOException {
        if (depth > 32) return;
        byte[] dir = directory(cluster);
        ByteBuffer b = ByteBuffer.wrap(dir).order(ByteOrder.LITTLE_ENDIAN);
        StringBuilder longName = new StringBuilder();
        for (int o = 0; o + 32 <= dir.length; o += 32) {
            // Progress counts the entries of the directory being read, restarting for each
            // directory.
            progress.onProgress(dir.length / 32, o / 32, 1, 0);
            int first = dir[o] & 0xFF;
            if (first == 0) break;
            int attr = dir[o + 11] & 0xFF;
            if (attr == 0x0F) { // a long name part: they come last part first
                StringBuilder part = new StringBuilder();
                // Each long-name entry holds 13 UTF-16 units at these offsets, ending at a 0
                // terminator or 0xFFFF padding. Byte 0, which a delete overwrites, is not used, so
                // deleted long names still read.
                for (int p : new int[]{1, 3, 5, 7, 9, 14, 16, 18, 20, 22, 24, 28, 30}) {
                    char c = (char) (b.getShort(o + p) & 0xFFFF);
                    if (c == 0 || c == 0xFFFF) break;
                    part.append(c);
                }
                longName.insert(0, part);
                continue;
            }
            // The gathered long name belongs to this short entry and is reset so it never carries
            // to the next one, even when this entry is then skipped.
            String name = longName.length() > 0 ? longName.toString() : shortName(dir, o, first == 0xE5);
            longName.setLength(0);
            if ((attr & 0x08) != 0) continue; // volume label
            // The high 16 bits at offset 20 count only on FAT32.
            long start = (b.getShort(o + 26) & 0xFFFFL) | (fatBits == 32 ? (b.getShort(o + 20) & 0xFFFFL) << 16 : 0);
            long size = b.getInt(o + 28) & 0xFFFFFFFFL;
            if ((attr & 0x10) != 0) {
                // Dot entries, start clusters below 2 and deleted directories are not entered.
                if (first != 0xE5 && first != '.' && start >= 2) scanDirectory(start, path + name + "/", listener, progress, depth + 1);
                continue;
            }
            if (first != 0xE5) continue; // only deleted files are recovered
            int id = found.size();
            found.add(new long[]{start, size});
            listener.onNodeFound(id, name, path, status(start, size).getCode(), 0, size);
        }
    }

    private static String shortName(byte[] dir, int o, boolean deleted) {
        String base = new String(dir, o, 8, StandardCharsets.ISO_8859_1).trim();
        String ext = new String(dir, o + 8, 3, StandardCharsets.ISO_8859_1).trim();
        // A delete overwrites the first name byte, so it shows as an underscore.
        if (deleted) base = "_" + base.substring(1);
        return ext.isEmpty() ? base : base + "." + ext;
    }

    /**
     * The data is taken as contiguous from start, so any nonzero FAT entry in the run means reuse.
     * With 4096-byte clusters, size 10000 needs 3 clusters, so start 100 checks entries 100 to
     * 102; a run past the last cluster gives NoDataFound.
     */
    private RecoveryStatus status(long start, long size) throws IOException {
        if (start < 2 || size == 0 || start >= clusterCount + 2) return RecoveryStatus.NoDataFound;
        long clusters = (size + clusterSize - 1) / clusterSize;
        if (start - 2 + clusters > clusterCount) return RecoveryStatus.NoDataFound;
        for (long c = 0; c < clusters; c++) if (fatEntry(start + c) != 0) return RecoveryStatus.SpaceReallocated;
        return RecoveryStatus.Success;
    }

    @Override
    public long enumInodeBlocks(int id, long filesize, BlockListener listener) {
        if (id < 0 || id >= found.size()) return 0;
        long start = found.get(id)[0];
        // The count comes from the filesize passed in, rounded up; cluster 100 is block 98, and
        // three clusters go out at byte offsets 0, 4096 and 8192.
        long clusters = (filesize + clusterSize - 1) / clusterSize;
        for (long c = 0; c < clusters; c++) listener.onEnumBlock(start - 2 + c, c * clusterSize);
        return clusters;
    }
}
