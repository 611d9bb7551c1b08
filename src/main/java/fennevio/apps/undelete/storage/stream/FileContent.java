package fennevio.apps.undelete.storage.stream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Random-access content of a found file, read as a stream. Subclasses read at a given position;
 * the sequential reads here move {@link #position} and keep count of what was read.
 */
public abstract class FileContent extends InputStream {

    protected long position;
    private long maxReadPosition;
    private long bytesRead;

    public abstract int readAt(long position, byte[] buf, int offset, int length) throws IOException;

    /** One byte read at the position, which moves on past it. */
    @Override
    public int read() throws IOException {
        final byte[] b = new byte[1];
        return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
    }

    @Override
    public int read(byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }

    @Override
    public int read(byte[] buf, int offset, int length) throws IOException {
        // A zero-length read returns 0 and leaves the position and counters as they are.
        if (length == 0) return 0;
        // Only bytes actually read move the position; -1 or 0 from readAt leaves it in place.
        final int n = readAt(position, buf, offset, length);
        if (n > 0) {
            position += n;
            bytesRead += n;
            if (position > maxReadPosition) maxReadPosition = position;
        }
        return n;
    }

    public byte readByte() throws IOException {
        final byte[] b = new byte[1];
        if (read(b, 0, 1) != 1) throw new EOFException();
        return b[0];
    }

    @Override
    public long skip(long n) throws IOException {
        if (n <= 0) return 0;
        final long size = size();
        // With a known size the skip is capped at what remains and is never negative. For example,
        // size 100, position 90, skip 50 gives 10. With an unknown size (-1) all n bytes are
        // skipped.
        final long skipped = size >= 0 ? Math.max(0, Math.min(n, size - position)) : n;
        position += skipped;
        // Skipped bytes count as passed over, as read ones do.
        if (position > maxReadPosition) maxReadPosition = position;
        return skipped;
    }

    /**
     * Any position is accepted, even past the end, where reads then return -1. maxReadPosition and
     * bytesRead are not changed.
     */
    public void seek(long position) throws IOException {
        this.position = position;
    }

    public void setPosition(long position) throws IOException {
        seek(position);
    }

    public long getPosition() {
        return position;
    }

    public long getStreamPosition() {
        return position;
    }

    /** The furthest position that any read has reached. */
    public long getMaxReadPosition() {
        return maxReadPosition;
    }

    /**
     * Counts bytes read only; skipped bytes are not included.
     */
    public long getBytesRead() {
        return bytesRead;
    }

    /** The content's length, or -1 when the subclass does not know it. */
    public long size() {
        return -1;
    }
}
