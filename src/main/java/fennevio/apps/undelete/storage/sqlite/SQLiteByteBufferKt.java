/*
 * Reads from a ByteBuffer at its position: a two-byte value masked to 0..65535, or one
 * sign-extended byte.
 */
package fennevio.apps.undelete.storage.sqlite;

import java.nio.ByteBuffer;

public final class SQLiteByteBufferKt {
	public static final int readUnsignedShort(ByteBuffer buffer) {
		return buffer.getShort() & '\uffff';
	}

	public static final int readByte(ByteBuffer buffer) {
		return buffer.get();
	}
}
