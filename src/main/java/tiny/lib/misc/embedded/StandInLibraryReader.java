package tiny.lib.misc.embedded;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import tiny.lib.log.TinyLog;
import tiny.lib.misc.stream.BlockInputStream;

/**
 * Delivers the licence library as the zip that BlockInputStream.extractTo unpacks: the class-path
 * resource tinymisc.zip beside this class, which build/prepare.sh packs from the stand-in in
 * stubs/tinymisc, built for this machine. The readers that AbiLibraryFactory names all read it;
 * the encoded builds they carried are absent. No resource gives an empty stream, which fails to
 * unpack.
 */
abstract class StandInLibraryReader extends BlockInputStream {
	private static final String RESOURCE = "tinymisc.zip";
	private final byte[] data;

	StandInLibraryReader() {
		// readBlock uses blockSize to find each block's start in data.
		blockSize = 4096;
		data = load();
		// 0 when the resource is missing or unreadable, so every read then returns 0.
		dataSize = data.length;
	}

	private static byte[] load() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = StandInLibraryReader.class.getResourceAsStream(RESOURCE);
		if (in == null) {
			TinyLog.reportError("Missing " + RESOURCE);
			return new byte[0];
		}
		try {
			byte[] buff = new byte[4096];
			// read gives -1 at the end of the stream. A 0 also stops the loop.
			int n;
			while ((n = in.read(buff)) > 0) out.write(buff, 0, n);
		} catch (Exception e) {
			TinyLog.errorWithThrowable("Error reading " + RESOURCE, e);
			return new byte[0];
		} finally {
			try {
				in.close();
			} catch (Exception ignored) {
			}
		}
		return out.toByteArray();
	}

	@Override
	protected int readBlock(int blockIndex, byte[] buffer, int offset, int size, int readed) {
		int start = blockIndex * blockSize + offset;
		// Clamped to what is left of data, never negative. With blockSize 4096, block 2 at offset
		// 100 starts at 8292 and copies nothing from shorter data.
		int count = Math.max(0, Math.min(size, dataSize - start));
		if (count > 0) System.arraycopy(data, start, buffer, readed, count);
		return count;
	}
}
