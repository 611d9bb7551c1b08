/*
 * Decodes a SQLite-style variable-length integer from the buffer's current position and returns
 * its value with the number of bytes consumed. Any read failure yields the shared EMPTY result
 * instead of an exception.
 */
package fennevio.apps.undelete.storage.sqlite;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class VarInt {
    private VarInt() {
    }

    public static VarIntResult read(ByteBuffer buffer) throws IOException {
        try {
            byte b = buffer.get();

            long result = 0;
            int size = 0;
            while (true) {
                // The ninth byte of a varint gives all its 8 bits.
                if (size == 8) {
                    result = (result << 8) | (b & 0xFF);
                    ++size;
                    break;
                }
                // Each of the first eight bytes adds its low 7 bits, and a set high bit means
                // another byte follows; e.g. bytes 0x81 0x00 give (1 << 7) | 0 = 128, with length
                // 2.
                result = (b & 0x7F) | (result << 7);
                ++size;

                if ((b & 0x80) == 0) break;

                b = buffer.get();
            }

            return new VarIntResult(result, size);
        } catch (Exception e) {
            return EMPTY;
        }
    }

    public static final VarIntResult EMPTY = new VarIntResult(-1, 0);

    public static class VarIntResult {
        public long value;
        public int length;

        public VarIntResult(long value, int length) {
            this.value = value;
            this.length = length;
        }

        @Override
        public String toString() {
            return String.format("{[%s]: %s}", length, value);
        }
    }
}
