/*
 * Represents a file found by the deep scan (scan type 2), identified by a start block plus an
 * index and read as a run of consecutive blocks. createStream attaches the device and builds a
 * BlockFileContent over a mapper that counts up from the start block and stops at the device's
 * block count. The parcel part written here is only the index; FileObject writes the type and the
 * shared fields around it. reinitialize lets one instance be reused for another find by resetting
 * the state tied to the previous one.
 */
package fennevio.apps.undelete.storage;

import android.os.Parcel;
import android.os.RemoteException;

import fennevio.apps.undelete.storage.stream.BlockFileContent;
import fennevio.apps.undelete.storage.stream.FileContent;

import tiny.lib.misc.embedded.StringUtils;

public class DeepScanFileObject extends FileObject {

    public static final Creator<DeepScanFileObject> CREATOR = new Creator<DeepScanFileObject>() {
        @Override
        public DeepScanFileObject createFromParcel(Parcel p) {
            // The parcel starts with the scan type that writeToParcel wrote, so FileObject.CREATOR
            // reads it all.
            return (DeepScanFileObject) FileObject.CREATOR.createFromParcel(p);
        }

        @Override
        public DeepScanFileObject[] newArray(int size) {
            return new DeepScanFileObject[size];
        }
    };

    // -------------------------------------------------------

    private int index;

    // -------------------------------------------------------

    private DeepScanFileObject() { super(2); }

    public DeepScanFileObject(long blockOffset, int index) {
        super(2);

        setStartBlock(blockOffset);
        this.index = index;
    }

    public DeepScanFileObject(DeepScanFileObject other) {
        super(other);

        this.index = other.index;
    }

    @Override
    protected void writeTypeData(Parcel p, int flags) {
        p.writeInt(index);
    }

    /**
     * Reads what writeTypeData wrote; the shared fields that follow in the parcel are read by
     * FileObject.CREATOR.
     */
    static DeepScanFileObject readTypeData(Parcel p) {
        DeepScanFileObject o = new DeepScanFileObject();
        o.index = p.readInt();

        return o;
    }

    public void reinitialize(long blockOffset, int index) {

        setStartBlock(blockOffset);
        this.index = index;
        // Clearing the name also drops the cached display name. Both sizes go back to 0, so any
        // size for the new find must be set afresh.
        setName(null);
        setEstimatedSize(0L);
        setSize(0L);
        setPath(null);

        clearAttributes();
    }

    @Override
    public FileContent createStream(FileSystem device) {

        // The device must be stored first, because createBlockMap reads it through getDevice. The
        // length is size when positive, else estimatedSize: size 0 with an estimate of 8192 gives
        // 8192.
        setDevice(device);

        return new BlockFileContent(device, createBlockMap(), getSize() <= 0 ? getEstimatedSize() : getSize(), index);
    }

    @Override
    public String buildPath(String device, String ext, long size) {

        // With device /mnt, start block 100, index 3, size 4096 and ext jpg this gives
        // /mnt/0:100:3:4096.jpg; without ext the suffix is omitted.
        if (StringUtils.isEmpty(ext))
            return String.format("%s/0:%s:%s:%s", device, getStartBlock(), index, size);

        return String.format("%s/0:%s:%s:%s.%s", device, getStartBlock(), index, size, ext);
    }

    public BlockFileContent.BlockMapper createBlockMap() {

        long blocksCount;

        try {
            blocksCount = getDevice().getBlocksCount();
        } catch (RemoteException e) {
            // If the block count cannot be read it stays 0, so every non-negative block maps to
            // -1.
            blocksCount = 0;
        }

        final long iBlocksCount = blocksCount;

        return new BlockFileContent.BlockMapper() {
            @Override
            public long getBlock(long index) {
                // Blocks are contiguous from the start block. With start block 100 and 1000 device
                // blocks, index 5 maps to 105, while index 900 gives 1000 and maps to -1.
                long result = getStartBlock() + index;
                return result >= iBlocksCount ? -1 : result;
            }
        };
    }

    public int getIndex() { return index; }
}
