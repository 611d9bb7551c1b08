package tiny.lib.misc.embedded;

import java.util.Arrays;

/**
 * Base64 encoder and decoder.
 */
public class Base64 {

	/** Base64 alphabet. */
	private static final char ALPHABET[] =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
					.toCharArray();
	/**
	 * Maps a char code to its 6-bit value or -1; '=' maps to 0 so padding decodes as zero bits.
	 * Chars at 256 or above would index past this table.
	 */
	private static final int[] DECODE_TABLE = new int[256];
	static {
		Arrays.fill(DECODE_TABLE, -1);
		int iS = ALPHABET.length;
		for (int i = 0; i < iS; i++)
			DECODE_TABLE[ALPHABET[i]] = i;
		// For decoding
		DECODE_TABLE['='] = 0;
	}

	/**
	 * Encodes a given byte sequence to an output buffer according to the Base64 rules.
	 *
	 * @param in           input buffer to read from
	 * @param isBreakLines whether to add line breaks to the output buffer
	 * @return returns output buffer.
	 */
	public static final char[] encode(final byte[] in, final boolean isBreakLines) {

		// Checking length and initializing sizes
		int iLen = in != null ? in.length : 0; // in length
		if (iLen == 0) {
			return new char[0];
		}

		// Groups of 3 bytes rounded up, 4 chars each; 5 bytes give 2 groups, so 8 chars.
		final int oDataLen = ((iLen - 1) / 3 + 1) << 2; // output length with padding
		final int oLen =
				oDataLen + (isBreakLines ? ((oDataLen - 1) / 76 << 1) : 0); // char count
		final char[] out = new char[oLen]; // char buffer out

		// Main cycle
		int ip = 0; // ip = input pos
		int op = 0; // op = output pos

		int tmpLineLength = 0;

		// Every 3 input bytes become 4 output chars
		while (ip < iLen - iLen % 3) {
			final int i0 = (in[ip++] & 0xff) << 16;
			final int i1 = (in[ip++] & 0xff) << 8;
			final int i2 = in[ip++] & 0xff;
			final int o0 = i0 | i1 | i2;
			out[op++] = ALPHABET[(o0 >>> 18) & 0x3f];
			out[op++] = ALPHABET[(o0 >>> 12) & 0x3f];
			out[op++] = ALPHABET[(o0 >>> 6) & 0x3f];
			out[op++] = ALPHABET[o0 & 0x3f];
			tmpLineLength++;
			// Breaking line
			if (isBreakLines && tmpLineLength == 19 && op < oLen - 2) {
				out[op++] = '\r';
				out[op++] = '\n';
				tmpLineLength = 0;
			}
		}

		// Bytes covered by the main cycle; the rest is padded
		final int tail = iLen - iLen % 3;
		if (iLen - tail > 0) {
			// The one or two leftover bytes are written into the last four slots, e.g. one byte
			// gives "XX==".
			final int t0 = (in[tail] & 0xff) << 10;
			final int t1 =
					iLen - tail == 2 ? (in[iLen - 1] & 0xff) << 2
							: 0;
			final int octet_tri = t0 | t1;
			out[oLen - 4] = ALPHABET[octet_tri >> 12];
			out[oLen - 3] = ALPHABET[(octet_tri >>> 6) & 0x3f];
			out[oLen - 2] = iLen - tail == 2 ? ALPHABET[octet_tri & 0x3f]
					: '=';
			out[oLen - 1] = '=';
		}
		return out;
	}

	/**
	 * Encodes a given byte sequence to an string according to the Base64 rules.
	 *
	 * @param in            input buffer to read from
	 * @param isBreakLines  whether to add line breaks to the output
	 * @return              returns Base64 representation of the buffer.
	 */
	public static final String encodeToString(final byte[] in,
	                                          final boolean isBreakLines) {
		return new String(encode(in, isBreakLines));
	}

	/**
	 * Decodes a string
	 * @param in            Base64 string to read from
	 * @return              returns decoded byte[]
	 */
	public static final byte[] decode(final String in) {
		int iLen = in != null ? in.length() : 0;
		if (iLen == 0) {
			return new byte[0];
		}

		// Check count of sep and pad chars and recalc output arr size
		int oLen = 0;
		for (int i = 0; i < iLen; i++) {
			final char c = in.charAt(i);
			// Counts chars outside the alphabet, such as CR and LF, which the decoder skips.
			if (DECODE_TABLE[c] < 0) {
				oLen++;
			}
		}
		// Returns null, not an empty array, when the count of real chars is not a multiple of 4.
		if ((iLen - oLen) % 4 != 0) {
			return null;
		}
		int pad = 0;
		// Scans backward over trailing separators and '=' to count the padding.
		for (int i = iLen; i > 1 && DECODE_TABLE[in.charAt(--i)] <= 0;) {
			if (in.charAt(i) == '=') {
				pad++;
			}
		}

		// Check optimal out array size and define out byte buffer
		oLen = ((iLen - oLen) * 6 >> 3) - pad;
		final byte[] out = new byte[oLen];

		// Main cycle
		for (int ip = 0, op = 0; op < oLen;) {

			int i0 = 0;

			// Collect 4 valid chars, skipping separators
			for (int i = 0; i < 4; i++) {
				final int i1 = DECODE_TABLE[in.charAt(ip++)];
				if (i1 >= 0) {
					i0 |= i1 << (18 - i * 6);
				} else {
					i--;
				}
			}
			// firstly fill first byte (0xff not necessary)
			out[op++] = (byte) (i0 >> 16);
			// The last group can yield just 1 or 2 bytes once the padding is removed.
			if (op < oLen) {
				out[op++] = (byte) (i0 >> 8);
				if (op < oLen) {
					out[op++] = (byte) i0;
				}
			}
		}
		return out;
	}

}
