package fennevio.apps.undelete.storage.io;

import fennevio.apps.undelete.storage.stream.FileContent;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Reads an open file descriptor (for instance a found file served under the mount) up to size
 * bytes, at any position.
 */
public class FileDescriptorStream extends FileContent {

    private final FileChannel channel;
    private final long size;

    public FileDescriptorStream(FileDescriptor fd, long size) {
        // The channel is built once and reused; every read goes through it.
        this.channel = new FileInputStream(fd).getChannel();
        this.size = size;
    }

    @Override
    public int readAt(long position, byte[] buf, int offset, int length) throws IOException {
        // Past the given size the content ends, even if the descriptor holds more.
        if (position >= size) return -1;
        // A positional read, capped at size: at position 90 of 100, a 64-byte request reads 10
        // bytes at most.
        return channel.read(ByteBuffer.wrap(buf, offset, (int) Math.min(length, size - position)), position);
    }

    @Override
    public long size() {
        return size;
    }
}
