/*
 * Reads a file scattered over device blocks. Each position becomes a logical block index, the
 * mapper turns that index into a physical block, and the physical block is read whole into a
 * one-block cache. readAt loops block by block until the request is met, the mapping has a hole or
 * a device read fails, and returns the bytes gathered so far.
 */
package fennevio.apps.undelete.storage.stream;

import android.os.RemoteException;

import fennevio.apps.undelete.storage.FileSystem;

import java.io.IOException;

/**
 * Content laid out in device blocks: the mapper turns the n-th block of the file into a block of
 * the device (-1 where there is none). The file starts startOffset bytes into its first block.
 */
public class BlockFileContent extends FileContent {

    public interface BlockMapper {
        long getBlock(long index);
    }

    private final FileSystem device;
    private final BlockMapper mapper;
    private final long size;
    private final int startOffset;
    private final int blockSize;
    private final byte[] block;
    /**
     * The physical block now held in block. -1 means none, since a negative mapping stops the loop
     * before any read.
     */
    private long cachedBlock = -1;

    public BlockFileContent(FileSystem device, BlockMapper mapper, long size, int startOffset) {
        this.device = device;
        this.mapper = mapper;
        this.size = size;
        this.startOffset = startOffset;
        int bs;
        try {
            bs = device.getBlockSize();
        } catch (RemoteException e) {
            bs = 0;
        }
        blockSize = bs;
        block = new byte[Math.max(bs, 0)];
    }

    @Override
    public int readAt(long position, byte[] buf, int offset, int length) throws IOException {
        if (blockSize <= 0 || position < 0 || position >= size) return -1;
        length = (int) Math.min(length, size - position);
        int done = 0;
        while (done < length) {
            // Positions count from the file's start, so adding startOffset moves them into block
            // space. With 512-byte blocks and startOffset 100, position 450 is byte 550: block
            // index 1, offset 38 within it.
            final long abs = startOffset + position + done;
            final long physical = mapper.getBlock(abs / blockSize);
            if (physical < 0) break;
            if (physical != cachedBlock) {
                try {
                    if (!device.readBlock(physical, block)) break;
                } catch (RemoteException e) {
                    throw new IOException(e);
                }
                cachedBlock = physical;
            }
            final int inBlock = (int) (abs % blockSize);
            final int n = Math.min(length - done, blockSize - inBlock);
            System.arraycopy(block, inBlock, buf, offset + done, n);
            done += n;
        }
        return done == 0 ? -1 : done;
    }

    @Override
    public long size() {
        return size;
    }
}
