package image.png.lib.reader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Walks the chunks of a PNG (or MNG/JNG) stream without decoding pixels, checking each chunk's
 * CRC, so that the stream ends up just past the last chunk. Reads nothing ahead.
 */
public class PngDecoder {

    public PngImageInfo imageInfo;

    private final DataInputStream in;
    private final byte[] buffer = new byte[8192];
    private int pendingLength = -1;
    private final byte[] pendingType = new byte[4];
    private boolean ended;

    public PngDecoder(InputStream in) {
        this.in = new DataInputStream(in);
    }

    /** Reads the signature and the header chunk; null when they are not those of an image. */
    public PngImageInfo readImageInfo() throws IOException {
        final byte[] signature = new byte[8];
        in.readFully(signature);
        // Only byte 1 of the signature is checked: 'P', 'M' or 'J' for PNG, MNG or JNG.
        if (signature[1] != 'P' && signature[1] != 'M' && signature[1] != 'J') return null;
        readHeader();
        final String type = new String(pendingType, "US-ASCII");
        // && binds tighter than ||: the method rejects any other chunk type, or a header shorter
        // than the 8 bytes that width and height need.
        if (!type.equals("IHDR") && !type.equals("MHDR") && !type.equals("JHDR") || pendingLength < 8) return null;
        final byte[] data = readChunkData();
        imageInfo = new PngImageInfo(readInt(data, 0), readInt(data, 4));
        return imageInfo;
    }

    /** Reads chunks up to the first image data chunk (left unread) or through the end chunk. */
    public void readChunks() throws IOException {
        while (!ended) {
            // A header left pending by an earlier call (a data chunk) is not read again.
            if (pendingLength < 0) readHeader();
            // Returns with the data chunk's header read but its data and CRC unread; skipRows
            // continues from there.
            if (isData()) return;
            final boolean last = isEnd();
            readChunkData();
            // ended is set only after the end chunk's CRC has been read, so the stream stops just
            // past it.
            ended = last;
        }
    }

    /** Skips the run of image data chunks that the stream is at. */
    public void skipRows() throws IOException {
        while (!ended) {
            if (pendingLength < 0) readHeader();
            // The first header that is not data stays pending for the next readChunks.
            if (!isData()) return;
            readChunkData();
        }
    }

    private boolean isData() {
        return (pendingType[0] == 'I' || pendingType[0] == 'J') && pendingType[1] == 'D' && pendingType[2] == 'A' && pendingType[3] == 'T';
    }

    private boolean isEnd() {
        return (pendingType[0] == 'I' || pendingType[0] == 'M') && pendingType[1] == 'E' && pendingType[2] == 'N' && pendingType[3] == 'D';
    }

    private void readHeader() throws IOException {
        pendingLength = in.readInt();
        in.readFully(pendingType);
        for (byte b : pendingType) {
            if (!(b >= 'A' && b <= 'Z' || b >= 'a' && b <= 'z')) throw new IOException("Bad chunk type");
        }
        // readInt is signed, so a length of 2^31 or more comes out negative and is rejected here.
        if (pendingLength < 0) throw new IOException("Bad chunk length");
    }

    /** Reads the pending chunk's data and CRC; the data is kept only for a short chunk. */
    private byte[] readChunkData() throws IOException {
        final CRC32 crc = new CRC32();
        // The CRC covers the chunk type and data but not the length.
        crc.update(pendingType);
        // Data over 8192 bytes is checked but not kept, and null is returned for it.
        final byte[] data = pendingLength <= buffer.length ? new byte[pendingLength] : null;
        int left = pendingLength;
        while (left > 0) {
            final int n = Math.min(left, buffer.length);
            in.readFully(buffer, 0, n);
            crc.update(buffer, 0, n);
            // pendingLength - left is the count of bytes already copied.
            if (data != null) System.arraycopy(buffer, 0, data, pendingLength - left, n);
            left -= n;
        }
        // The stored CRC is masked to unsigned before comparing: a stored 0xFFFFFFFF reads as -1
        // and becomes 4294967295, the long that getValue returns.
        if ((in.readInt() & 0xffffffffL) != crc.getValue()) throw new IOException("Bad chunk CRC");
        pendingLength = -1;
        return data;
    }

    private static int readInt(byte[] b, int off) {
        // Big-endian; & 0xff stops each byte from sign-extending.
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
    }
}
