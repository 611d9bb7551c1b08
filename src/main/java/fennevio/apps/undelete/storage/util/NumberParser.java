package fennevio.apps.undelete.storage.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class NumberParser {

    private NumberParser() {}

    /** The 4-byte int at offset in the given byte order. */
    public static int readInt(byte[] data, int offset, ByteOrder order) {
        // Throws IndexOutOfBoundsException when fewer than 4 bytes follow offset.
        return ByteBuffer.wrap(data, offset, 4).order(order).getInt();
    }
}
