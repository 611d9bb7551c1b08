/*
 * Reads an ext2/3/4 volume through DeviceFileSystem's positioned reads and finds deleted regular
 * files to recover. The constructor decodes the superblock and group descriptors once. scanInodes
 * then does four things: it indexes the journal, lists inodes whose delete time is set and link
 * count is zero, names them by walking live directories and their journal copies from the root,
 * and for each picks an inode image that still held a block map. Those images stay in recovered.
 * So enumInodeBlocks restores a cleared block list only after a scan, and each scan replaces that
 * state.
 */
package fennevio.apps.undelete.storage.ext;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fennevio.apps.undelete.storage.base.BlockListener;
import fennevio.apps.undelete.storage.base.DeviceFileSystem;
import fennevio.apps.undelete.storage.base.NodeListener;
import fennevio.apps.undelete.storage.base.RecoveryStatus;
import fennevio.apps.undelete.storage.base.ScanProgressListener;

/**
 * ext2/3/4 read from a block device or image: superblock, group descriptors, inode tables, extents and
 * indirect blocks, the block bitmap, directory entries (deleted ones too) and the jbd2 journal, whose
 * copies of inode table blocks give back the block maps that a delete cleared.
 */
public class ExtFileSystem extends DeviceFileSystem {
    /**
     * Tested against the inode flags at offset 32; when set, the 60 bytes at offset 40 hold an
     * extent tree root instead of 15 block pointers.
     */
    private static final int EXT4_EXTENTS_FL = 0x80000;
    /**
     * First word of each jbd2 block header; journal structures are big-endian, so it is compared
     * through buffers left in ByteBuffer's default order.
     */
    private static final int JBD2_MAGIC = 0xC03B3998;

    private final int blockSize;
    private final long blocksCount;
    private final long firstDataBlock;
    private final long blocksPerGroup;
    private final int inodesPerGroup;
    private final int inodeSize;
    private final int groupCount;
    /**
     * These three arrays are indexed by group number: the absolute block of each group's block
     * bitmap and inode table, and the descriptor flags, whose bits 0x1 and 0x2 mark inodes and
     * blocks never initialised.
     */
    private final long[] blockBitmaps;
    private final long[] inodeTables;
    private final int[] groupFlags;
    private final boolean hasJournal;
    private final int journalInode;

    /** fs block number -> its copies in the journal: {sequence, log block, escaped}, newest first */
    private Map<Long, List<long[]>> journalCopies;
    /** inode -> the inode as it stood before its delete */
    private final Map<Integer, ByteBuffer> recovered = new HashMap<>();

    /**
     * The descriptor table starts in the block after the one holding the superblock: with 1 KiB
     * blocks firstDataBlock is 1 and the table is at block 2, with 4 KiB blocks it is 0 and the
     * table is at block 1.
     */
    private ExtFileSystem(RandomAccessFile file, ByteBuffer sb) throws IOException {
        super(file);
        // The block size is stored as a shift of 1024: a value of 2 gives 4096.
        blockSize = 1024 << sb.getInt(24);
        int incompat = sb.getInt(96);
        // The 64-bit feature widens block numbers and descriptors; without it every high half is
        // taken as 0.
        boolean is64 = (incompat & 0x80) != 0;
        blocksCount = (sb.getInt(4) & 0xFFFFFFFFL) | (is64 ? (sb.getInt(336) & 0xFFFFFFFFL) << 32 : 0);
        firstDataBlock = sb.getInt(20) & 0xFFFFFFFFL;
        blocksPerGroup = sb.getInt(32) & 0xFFFFFFFFL;
        inodesPerGroup = sb.getInt(40);
        // Revision 0 volumes have fixed 128-byte inodes; later revisions store the size at offset
        // 88.
        inodeSize = sb.getInt(76) >= 1 ? sb.getShort(88) & 0xFFFF : 128;
        hasJournal = (sb.getInt(92) & 0x4) != 0;
        journalInode = sb.getInt(224);
        int descSize = is64 ? Math.max(32, sb.getShort(254) & 0xFFFF) : 32;
        // Rounds up so a partial last group counts: 100000 blocks from block 0 at 32768 per group
        // give 4 groups.
        groupCount = (int) ((blocksCount - firstDataBlock + blocksPerGroup - 1) / blocksPerGroup);
        blockBitmaps = new long[groupCount];
        inodeTables = new long[groupCount];
        groupFlags = new int[groupCount];
        byte[] gdt = read((firstDataBlock + 1) * blockSize, groupCount * descSize);
        ByteBuffer g = ByteBuffer.wrap(gdt).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < groupCount; i++) {
            int o = i * descSize;
            blockBitmaps[i] = (g.getInt(o) & 0xFFFFFFFFL) | (descSize >= 64 ? (g.getInt(o + 32) & 0xFFFFFFFFL) << 32 : 0);
            inodeTables[i] = (g.getInt(o + 8) & 0xFFFFFFFFL) | (descSize >= 64 ? (g.getInt(o + 40) & 0xFFFFFFFFL) << 32 : 0);
            groupFlags[i] = g.getShort(o + 18) & 0xFFFF;
        }
    }

    /** @return the file system on the device or image, or null where it holds no ext2/3/4 */
    public static ExtFileSystem open(String device) {
        try {
            RandomAccessFile f = new RandomAccessFile(device, "r");
            byte[] sb = new byte[1024];
            f.seek(1024);
            f.readFully(sb);
            ByteBuffer b = ByteBuffer.wrap(sb).order(ByteOrder.LITTLE_ENDIAN);
            if ((b.getShort(56) & 0xFFFF) != 0xEF53) {
                f.close();
                return null;
            }
            return new ExtFileSystem(f, b);
        } catch (IOException e) {
            return null;
        }
    }

    private byte[] block(long block) throws IOException {
        return read(block * blockSize, blockSize);
    }

    @Override
    public long getBlockSize() {
        return blockSize;
    }

    @Override
    public long getBlocksCount() {
        return blocksCount;
    }

    @Override
    public boolean hasJournal() {
        // Both the feature flag and a nonzero journal inode number are needed, since readJournal
        // starts from that inode.
        return hasJournal && journalInode != 0;
    }

    @Override
    public int getBlockStatus(long id) {
        if (id < firstDataBlock || id >= blocksCount) return 0;
        int group = (int) ((id - firstDataBlock) / blocksPerGroup);
        if ((groupFlags[group] & 0x2) != 0) return 0; // BLOCK_UNINIT: nothing allocated
        // With firstDataBlock 0 and 32768 blocks per group, block 40000 is group 1, bit 7232,
        // which is bit 0 of byte 904 of that group's bitmap; only that one byte is read.
        long bit = (id - firstDataBlock) % blocksPerGroup;
        try {
            byte[] b = read(blockBitmaps[group] * blockSize + bit / 8, 1);
            return (b[0] >> (bit % 8)) & 1;
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public boolean readBlock(long block, byte[] buf) {
        try {
            read(block * blockSize, buf, Math.min(buf.length, blockSize));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Inode numbers start at 1, so inode n is entry (n-1) mod inodesPerGroup of group (n-1) /
     * inodesPerGroup.
     */
    private ByteBuffer inode(int ino) throws IOException {
        int group = (ino - 1) / inodesPerGroup;
        long offset = inodeTables[group] * blockSize + (long) ((ino - 1) % inodesPerGroup) * inodeSize;
        return ByteBuffer.wrap(read(offset, inodeSize)).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static long size(ByteBuffer inode) {
        // Joins the low 32 bits at offset 4 with the high 32 bits at offset 108.
        return (inode.getInt(4) & 0xFFFFFFFFL) | (inode.getInt(108) & 0xFFFFFFFFL) << 32;
    }

    /** Lists the data blocks of an inode in logical order: (physical block, logical block) pairs. */
    private void mapBlocks(ByteBuffer inode, long maxBlocks, List<long[]> out) throws IOException {
        // The extent root is copied out so the extent code can index from 0; the relative get
        // moves the inode's position, so it is set back to 0.
        if ((inode.getInt(32) & EXT4_EXTENTS_FL) != 0) {
            byte[] root = new byte[60];
            inode.position(40);
            inode.get(root);
            inode.position(0);
            mapExtents(ByteBuffer.wrap(root).order(ByteOrder.LITTLE_ENDIAN), maxBlocks, out);
            return;
        }
        // Otherwise the 15 pointers are 12 direct blocks, then single, double and triple indirect
        // roots (depth i-11 for i = 12, 13, 14); maxBlocks stops the walk once the file's length
        // is covered.
        long logical = 0;
        for (int i = 0; i < 15 && logical < maxBlocks; i++) {
            long b = inode.getInt(40 + i * 4) & 0xFFFFFFFFL;
            int depth = i < 12 ? 0 : i - 11;
            logical = mapIndirect(b, depth, logical, maxBlocks, out);
        }
    }

    /**
     * Returns the next logical block number after this subtree. span, (blockSize/4)^depth, is how
     * many data blocks a pointer at this depth covers: with 4096-byte blocks that is 1, 1024,
     * 1048576. A zero or out-of-range pointer is a hole that advances logical by span, so later
     * blocks keep their positions; a zero single-indirect pointer moves logical from 12 to 1036.
     */
    private long mapIndirect(long block, int depth, long logical, long maxBlocks, List<long[]> out) throws IOException {
        long span = 1;
        for (int d = 0; d < depth; d++) span *= blockSize / 4;
        if (block == 0 || block >= blocksCount) return logical + span;
        if (depth == 0) {
            out.add(new long[]{block, logical});
            return logical + 1;
        }
        ByteBuffer b = ByteBuffer.wrap(block(block)).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < blockSize / 4 && logical < maxBlocks; i++)
            logical = mapIndirect(b.getInt(i * 4) & 0xFFFFFFFFL, depth - 1, logical, maxBlocks, out);
        return logical;
    }

    /**
     * Each node is a 12-byte header (entry count at 2, depth at 6) followed by 12-byte entries. A
     * node whose header magic does not match adds nothing. Leaf entries add their blocks, index
     * entries recurse into the child block.
     */
    private void mapExtents(ByteBuffer node, long maxBlocks, List<long[]> out) throws IOException {
        if ((node.getShort(0) & 0xFFFF) != 0xF30A) return;
        int entries = node.getShort(2) & 0xFFFF;
        int depth = node.getShort(6) & 0xFFFF;
        for (int i = 0; i < entries; i++) {
            int o = 12 + i * 12;
            // The 60-byte root copied from the inode fits four entries, so a larger count stops at
            // the buffer's end.
            if (o + 12 > node.capacity()) break;
            if (depth == 0) {
                long logical = node.getInt(o) & 0xFFFFFFFFL;
                int len = node.getShort(o + 4) & 0xFFFF;
                // For example, a stored length of 32770 means 2 blocks.
                if (len > 32768) len -= 32768; // an unwritten extent
                // The leaf start joins 16 high bits at offset 6 with 32 low bits at 8; index
                // entries keep their child low at 4 and high at 8.
                long start = (node.getShort(o + 6) & 0xFFFFL) << 32 | (node.getInt(o + 8) & 0xFFFFFFFFL);
                for (int j = 0; j < len && logical + j < maxBlocks; j++)
                    out.add(new long[]{start + j, logical + j});
            } else {
                long child = (node.getShort(o + 8) & 0xFFFFL) << 32 | (node.getInt(o + 4) & 0xFFFFFFFFL);
                mapExtents(ByteBuffer.wrap(block(child)).order(ByteOrder.LITTLE_ENDIAN), maxBlocks, out);
            }
        }
    }

    /** Reads every descriptor block of the journal's log, old transactions too: fs block -> its copies. */
    private Map<Long, List<long[]>> readJournal() throws IOException {
        // Journal blocks are mapped through the journal inode into log, so log[k] is the fs block
        // that holds journal block k; holes stay 0.
        Map<Long, List<long[]>> copies = new HashMap<>();
        ByteBuffer ji = inode(journalInode);
        List<long[]> blocks = new ArrayList<>();
        mapBlocks(ji, (size(ji) + blockSize - 1) / blockSize, blocks);
        if (blocks.isEmpty()) return copies;
        long[] log = new long[blocks.size()];
        for (long[] b : blocks) if (b[1] < log.length) log[(int) b[1]] = b[0];
        // Journal block 0 is the journal superblock; without the magic there, no copies are
        // returned.
        ByteBuffer jsb = ByteBuffer.wrap(block(log[0]));
        if (jsb.getInt(0) != JBD2_MAGIC) return copies;
        // Incompatible features at 0x28 fix the tag size: 16 bytes with csum v3, otherwise 12,
        // plus 2 with csum v2, minus 4 without 64-bit numbers, so 8 for a plain 32-bit journal.
        int incompat = jsb.getInt(0x28);
        boolean csum3 = (incompat & 0x10) != 0, csum2 = (incompat & 0x8) != 0, is64 = (incompat & 0x2) != 0;
        int tagBytes = csum3 ? 16 : (12 + (csum2 ? 2 : 0) - (is64 ? 0 : 4));
        // Every log block is checked, so descriptors of old transactions still yield copies while
        // their blocks survive.
        for (int j = 1; j < log.length; j++) {
            ByteBuffer d = ByteBuffer.wrap(block(log[j]));
            if (d.getInt(0) != JBD2_MAGIC || d.getInt(4) != 1) continue; // descriptor blocks only
            long sequence = d.getInt(8) & 0xFFFFFFFFL;
            // Tags start after the 12-byte header, and each tag describes the next log block in
            // turn; data is bumped before each tag, so the first tag's copy is log[j + 1].
            int o = 12, data = j;
            while (o + tagBytes <= blockSize && ++data < log.length) {
                long fsBlock = d.getInt(o) & 0xFFFFFFFFL;
                // With csum v3 the flags are a 32-bit word at tag offset 4; otherwise a 16-bit
                // word at offset 6.
                int flags = csum3 ? d.getInt(o + 4) : d.getShort(o + 6) & 0xFFFF;
                if (is64) fsBlock |= (d.getInt(o + 8) & 0xFFFFFFFFL) << 32;
                List<long[]> list = copies.get(fsBlock);
                if (list == null) copies.put(fsBlock, list = new ArrayList<>());
                list.add(new long[]{sequence, log[data], flags & 1});
                // Unless flag 2 is set, a 16-byte UUID follows the tag; flag 8 marks the
                // descriptor's last tag. Flag 1, kept above, marks an escaped copy.
                o += tagBytes + ((flags & 2) == 0 ? 16 : 0);
                if ((flags & 8) != 0) break;
            }
        }
        // Orders each block's copies by descending sequence so callers meet the newest first.
        for (List<long[]> list : copies.values())
            java.util.Collections.sort(list, (a, b) -> Long.compare(b[0], a[0]));
        return copies;
    }

    /** The journal's copies of a block, newest first. */
    private List<byte[]> copiesOf(long fsBlock) throws IOException {
        // Empty before a scan has loaded journalCopies or on a volume without a journal.
        List<byte[]> out = new ArrayList<>();
        List<long[]> list = journalCopies != null ? journalCopies.get(fsBlock) : null;
        if (list != null) for (long[] c : list) {
            byte[] copy = block(c[1]);
            // Puts the magic back into the first word, which the journal zeroed when storing the
            // block.
            if (c[2] != 0) ByteBuffer.wrap(copy).putInt(0, JBD2_MAGIC); // escaped
            out.add(copy);
        }
        return out;
    }

    /** Reads the directory entries of a block, those that a delete left in the gaps too: inode -> name. */
    private void readEntries(byte[] block, Map<Integer, String> names) {
        // Records are followed by rec_len (offset 4), and the walk stops at the first one too
        // short, misaligned or overrunning. Within a record, entries step by their real size, 8
        // header bytes plus the name rounded up to 4, so a 5-byte name takes 16 bytes; the
        // leftover space is then searched for deleted entries merged into it.
        ByteBuffer b = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN);
        int o = 0;
        while (o + 8 <= block.length) {
            int recLen = b.getShort(o + 4) & 0xFFFF;
            if (recLen < 8 || recLen % 4 != 0 || o + recLen > block.length) break;
            int s = o;
            // an entry longer than its name may hide deleted entries behind it
            while (s + 8 <= o + recLen && entry(b, s, o + recLen, names)) s += (8 + (b.get(s + 6) & 0xFF) + 3) & ~3;
            o += recLen;
        }
    }

    /**
     * A false result stops the walk of that record. The name is kept only for an inode number
     * within the volume's inode count that has no name yet, so the first name seen wins.
     */
    private boolean entry(ByteBuffer b, int o, int end, Map<Integer, String> names) {
        int ino = b.getInt(o), nameLen = b.get(o + 6) & 0xFF, type = b.get(o + 7) & 0xFF;
        if (nameLen == 0 || o + 8 + nameLen > end || type > 7) return false;
        if (ino > 0 && ino <= inodesPerGroup * groupCount && !names.containsKey(ino))
            names.put(ino, new String(b.array(), o + 8, nameLen, StandardCharsets.UTF_8));
        return true;
    }

    /**
     * Reads each block of the directory, then the journal's copies of that block, into one map;
     * the current block comes first, so a live name beats an older one. New inodes get a name and
     * parent path, and the walk recurses below 64 levels.
     */
    private void walkDirectories(int dirIno, String path, Map<Integer, String> names, Map<Integer, String> paths,
                                 int depth) throws IOException {
        if (depth > 64) return;
        ByteBuffer dir = inode(dirIno);
        List<long[]> blocks = new ArrayList<>();
        mapBlocks(dir, (size(dir) + blockSize - 1) / blockSize, blocks);
        Map<Integer, String> here = new HashMap<>();
        for (long[] b : blocks) {
            readEntries(block(b[0]), here);
            for (byte[] copy : copiesOf(b[0])) readEntries(copy, here);
        }
        for (Map.Entry<Integer, String> e : here.entrySet()) {
            int ino = e.getKey();
            String name = e.getValue();
            if (name.equals(".") || name.equals("..") || ino < 1 || ino > inodesPerGroup * groupCount) continue;
            if (!names.containsKey(ino)) {
                names.put(ino, name);
                paths.put(ino, path);
            }
            ByteBuffer child = inode(ino);
            // Enters only directories with a nonzero link count, and never the directory itself;
            // deleted directories are named but not walked.
            if ((child.getShort(0) & 0xF000) == 0x4000 && child.getShort(26) != 0 && ino != dirIno)
                walkDirectories(ino, path + name + "/", names, paths, depth + 1);
        }
    }

    @Override
    public boolean scanInodes(NodeListener listener, ScanProgressListener progress) {
        try {
            // Clearing first keeps enumInodeBlocks from using images of an earlier scan.
            recovered.clear();
            // The journal index is built once per scan and serves every copiesOf call that
            // follows.
            journalCopies = hasJournal() ? readJournal() : null;
            int total = inodesPerGroup * groupCount;
            List<Integer> deleted = new ArrayList<>();
            for (int g = 0; g < groupCount; g++) {
                if ((groupFlags[g] & 0x1) != 0) continue; // INODE_UNINIT: never used
                byte[] table = read(inodeTables[g] * blockSize, inodesPerGroup * inodeSize);
                ByteBuffer t = ByteBuffer.wrap(table).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < inodesPerGroup; i++) {
                    int o = i * inodeSize;
                    int ino = g * inodesPerGroup + i + 1;
                    // A deleted inode has a nonzero delete time (offset 20) and a zero link count
                    // (offset 26); inodes 1 to 11 are never listed.
                    if (ino > 11 && t.getInt(o + 20) != 0 && t.getShort(o + 26) == 0) deleted.add(ino);
                }
                progress.onProgress(total, (long) (g + 1) * inodesPerGroup, 1, 0);
            }
            Map<Integer, String> names = new HashMap<>(), paths = new HashMap<>();
            // The name walk starts at inode 2, the ext root directory.
            walkDirectories(2, "/", names, paths, 0);
            int n = 0;
            for (int ino : deleted) {
                // Stage 3 reports deleted inodes handled so far, with the inode number as value.
                progress.onProgress(deleted.size(), ++n, 3, ino);
                if ((inode(ino).getShort(0) & 0xF000) != 0x8000) continue; // regular files only
                ByteBuffer before = beforeDelete(ino);
                RecoveryStatus status = status(ino, before);
                // Only recoverable inodes keep their pre-delete image for enumInodeBlocks.
                if (status == RecoveryStatus.Success) recovered.put(ino, before);
                String name = names.containsKey(ino) ? names.get(ino) : String.valueOf(ino);
                // The recovery code goes in the fourth argument and 0 in the fifth. Unnamed inodes
                // are listed by number under /, and size is 0 where no image was found.
                listener.onNodeFound(ino, name, paths.containsKey(ino) ? paths.get(ino) : "/", status.getCode(), 0,
                        before != null ? size(before) : 0);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The inode as it stood before its delete: itself where its block map stands, else its newest live journal copy. */
    private ByteBuffer beforeDelete(int ino) throws IOException {
        // The live inode serves where the delete kept size and block map. Otherwise its table
        // block is sought in the journal: with 256-byte inodes and 4096-byte blocks, inode 20 is
        // byte 4864 of its group's table, so table block + 1, byte 768.
        ByteBuffer now = inode(ino);
        if (size(now) > 0 && hasBlocks(now)) return now;
        int group = (ino - 1) / inodesPerGroup;
        long offset = (long) ((ino - 1) % inodesPerGroup) * inodeSize;
        for (byte[] copy : copiesOf(inodeTables[group] + offset / blockSize)) {
            // slice() starts the view at the inode, so the usual fixed offsets apply; the newest
            // copy that still had links, a size and a block map wins.
            ByteBuffer old = ByteBuffer.wrap(copy, (int) (offset % blockSize), inodeSize).slice().order(ByteOrder.LITTLE_ENDIAN);
            if (old.getShort(26) != 0 && size(old) > 0 && hasBlocks(old)) return old;
        }
        return null;
    }

    private boolean hasBlocks(ByteBuffer inode) {
        // With extents, the root header's entry count at offset 42 must be nonzero; with pointers,
        // any of the 15 must be set.
        if ((inode.getInt(32) & EXT4_EXTENTS_FL) != 0) return (inode.getShort(42) & 0xFFFF) > 0;
        for (int i = 0; i < 15; i++) if (inode.getInt(40 + i * 4) != 0) return true;
        return false;
    }

    private RecoveryStatus status(int ino, ByteBuffer before) throws IOException {
        // NoJournal without a journal index, NoJournalForNode when the journal never held the
        // inode's table block, else NoDataFound, since copies exist but none kept a block map.
        if (before == null) {
            if (journalCopies == null) return RecoveryStatus.NoJournal;
            int group = (ino - 1) / inodesPerGroup;
            long offset = (long) ((ino - 1) % inodesPerGroup) * inodeSize;
            return copiesOf(inodeTables[group] + offset / blockSize).isEmpty()
                    ? RecoveryStatus.NoJournalForNode : RecoveryStatus.NoDataFound;
        }
        List<long[]> blocks = new ArrayList<>();
        mapBlocks(before, (size(before) + blockSize - 1) / blockSize, blocks);
        if (blocks.isEmpty()) return RecoveryStatus.NoDataFound;
        // A single data block now marked in use makes the whole file SpaceReallocated.
        for (long[] b : blocks) if (getBlockStatus(b[0]) != 0) return RecoveryStatus.SpaceReallocated;
        return RecoveryStatus.Success;
    }

    @Override
    public long enumInodeBlocks(int id, long filesize, BlockListener listener) {
        try {
            // Uses the image kept by the last scan for recoverable inodes, else the inode as it
            // stands now.
            ByteBuffer inode = recovered.containsKey(id) ? recovered.get(id) : inode(id);
            List<long[]> blocks = new ArrayList<>();
            mapBlocks(inode, (filesize + blockSize - 1) / blockSize, blocks);
            // Each block goes out with its byte offset in the file; the count returned excludes
            // holes.
            for (long[] b : blocks) listener.onEnumBlock(b[0], b[1] * blockSize);
            return blocks.size();
        } catch (IOException e) {
            return 0;
        }
    }
}
