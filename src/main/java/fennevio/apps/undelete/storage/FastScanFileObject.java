/*
 * Represents a file found by the fast scan (scan type 1), whose blocks need not be contiguous. The
 * object serves as its own block mapper and resolves each index through an explicit table of
 * device blocks. Its parcel data is the recovery mode code followed by the table length and
 * entries, read back by readTypeData in the same order before FileObject reads the shared fields.
 */
package fennevio.apps.undelete.storage;

import android.os.Parcel;

import fennevio.apps.undelete.storage.base.RecoveryStatus;
import fennevio.apps.undelete.storage.stream.BlockFileContent;
import fennevio.apps.undelete.storage.stream.FileContent;

import tiny.lib.misc.embedded.StringUtils;

public class FastScanFileObject extends FileObject implements BlockFileContent.BlockMapper {

    public static final Creator<FastScanFileObject> CREATOR = new Creator<FastScanFileObject>() {
        @Override
        public FastScanFileObject createFromParcel(Parcel p) {
            // The parcel starts with the scan type that writeToParcel wrote, so FileObject.CREATOR
            // reads it all.
            return (FastScanFileObject) FileObject.CREATOR.createFromParcel(p);
        }

        @Override
        public FastScanFileObject[] newArray(int size) {
            return new FastScanFileObject[size];
        }
    };

    // -------------------------------------------------------

    public static class BlockMap implements BlockFileContent.BlockMapper {

        /**
         * Entry i holds the device block for the file's i-th block. getBlock casts the index to
         * int, so an index past the array end throws.
         */
        public final long[] blocks;

        public BlockMap(int blocksCount) {
            this.blocks = new long[blocksCount];
        }

        @Override
        public long getBlock(long index) { return blocks[(int) index]; }
    }

    public RecoveryStatus mode;
    public BlockMap blockMap;

    public int scanType = 0;

    // -------------------------------------------------------

    public FastScanFileObject() { super(1); }

    @Override
    protected void writeTypeData(Parcel p, int flags) {

        // mode must be set before parcelling, because its code is written unconditionally.
        p.writeInt(mode.getCode());

        // A null map is written as length 0, and readTypeData treats 0 as no map, so an empty
        // table also comes back as null.
        if (blockMap != null) {
            p.writeInt(blockMap.blocks.length);
            p.writeLongArray(blockMap.blocks);
        } else p.writeInt(0);

    }

    /**
     * Reads what writeTypeData wrote; the shared fields that follow in the parcel are read by
     * FileObject.CREATOR.
     */
    static FastScanFileObject readTypeData(Parcel p) {

        FastScanFileObject o = new FastScanFileObject();

        o.mode = RecoveryStatus.fromCode(p.readInt());

        int mapSize = p.readInt();
        if (mapSize != 0) {
            // The array is sized from the stored length first because readLongArray fills an
            // existing array, whose length must match what was written.
            o.blockMap = new BlockMap(mapSize);
            p.readLongArray(o.blockMap.blocks);
        }

        return o;
    }

    @Override
    public FileContent createStream(FileSystem device) {
        // The object passes itself as the mapper. It uses size only, with no estimated-size
        // fallback, and index 0.
        return new BlockFileContent(device, this, getSize(), 0);
    }

    @Override
    public String buildPath(String device, String ext, long size) {

        if (StringUtils.isEmpty(ext))
            return String.format("%s/1:%s:%s:%s", device, getStartBlock(), 0, size);

        return String.format("%s/1:%s:%s:%s.%s", device, getStartBlock(), 0, size, ext);
    }

    @Override
    public long getBlock(long index) {
        // Without a map, every block resolves to -1.
        return blockMap == null ? -1 : blockMap.getBlock(index);
    }
}
