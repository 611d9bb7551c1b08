package fennevio.apps.undelete.storage.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class StringDecoder {

    private StringDecoder() {}

    /**
     * Appends the non-empty parts to out, separated by separator (also from text already in out).
     * Returns whether any part was appended.
     */
    public static boolean join(StringBuilder out, String separator, String... parts) {
        boolean any = false;
        for (String part : parts) {
            if (part == null || part.isEmpty()) continue;
            // A separator goes before every part whenever out is not empty. For example, "a"
            // joined with ", ", null and "b" gives "a, b".
            if (out.length() > 0) out.append(separator);
            out.append(part);
            any = true;
        }
        return any;
    }

    public static Charset defaultCharset() {
        return StandardCharsets.UTF_8;
    }

    public static String decode(byte[] data, int offset, int length) {
        return decode(defaultCharset(), data, offset, length);
    }

    public static String decode(Charset charset, byte[] data, int offset, int length) {
        // Bytes that do not decode become the replacement character; this never throws on bad
        // input.
        return new String(data, offset, length, charset);
    }
}
