package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;

import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.stream.FileContent;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;

import java.io.IOException;

import tiny.lib.misc.annotation.marker.Keep;

/**
 * Recognises Matroska by its EBML header. The size is taken from the Segment element that follows
 * it.
 */
@ProvidesTypes( FileType.MKV )
@Keep
public class MkvAnalyzer extends FileAnalyzer
{
	private static final byte[] ebmlHeaderId =
	{
	    (byte)0x1A, (byte)0x45, (byte)0xDF, (byte)0xA3
	};

	private static final byte[] segmentId =
	{
	    (byte)0x18, (byte)0x53, (byte)0x80, (byte)0x67
	};

    public MkvAnalyzer(Context context)
    {
        super(context);
    }

	@Override
	public boolean detectStructure(FileObject fo, byte[] headerData, int offset) throws Exception
	{
		if ( hasSignatureAt(ebmlHeaderId, headerData, offset) )
		{
			fo.setFileType( FileType.MKV );
			// 4 GiB upper bound until validateData reads the real Segment size.
			fo.setEstimatedSize( 4L * 1024 * 1024 * 1024 ); // Set some default maximum size
			return true;
		}

		return false;
	}

	@Override
	public boolean validateData(FileObject fo, byte[] headerData, int offset) throws Exception
	{
		FileContent fds = fo.createStream( fo.getDevice() );
		// skip over EBML header magic
		fds.seek(offset + MkvAnalyzer.ebmlHeaderId.length);
		final long ebmlHeaderSize = readEbmlVint(fds);
		// Skips the whole EBML header body to reach the Segment element that should follow
		// directly.
		fds.seek(fds.getPosition() + ebmlHeaderSize);

		// read next 4 bytes, should be Segment ID
		byte[] segtmp = new byte[4];
		if (fds.read(segtmp) < segmentId.length) return false;

		if (!hasSignatureAt(segmentId, segtmp, 0)) return false;

		final long segpos = fds.getPosition();

		// size
		final long segmentSize = readEbmlVint(fds);
		// A vint N bytes long holds 7*N value bits. For example, a 1-byte vint gives 1<<7 = 128,
		// and its all-ones value, 127, is reserved to mean an unknown size.
		final long maxSegmentSize = (1L << (int)((fds.getPosition() - segpos) * 7));
		// A live-written or streamed file with an unknown size gives no end bound, so it is
		// rejected.
		if (segmentSize == (maxSegmentSize - 1)) return false; // unknown segment size

		// for MKV, this is the upper bound on the content of this document
		final long length = fds.getPosition() + segmentSize;
		fo.setSize(length);

		return true;
	}

	/**
	 * Reads an EBML variable-length integer.
	 *
	 * @param fds stream to read from
	 * @return long vint
	 * @throws IOException
	 */
	public static long readEbmlVint(FileContent fds) throws IOException
	{
		long l = 0;
		long lengthMask = 0x80;
		// The count of leading zero bits before the first 1 bit gives the vint length of 1 to 8
		// bytes. For example, 0x42 → width 2.
		byte startB = fds.readByte();
		int vintWidth = 0;
		for (int i = 0; i < 8; i++)
		{
            if((startB & lengthMask) == lengthMask)
			{
				vintWidth = i + 1;
				i = 8;
			}
			else
				lengthMask >>>= 1;
		}
		// A first byte of 0x00 is not a valid vint. It returns 0, which is not treated as an
		// error.
		if (vintWidth == 0) return l;
		byte[] vint = new byte[vintWidth];
		// Strips the length marker bit. For example, width 2 uses the mask 0x7F, so 0x42 becomes
		// 0x02.
		vint[0] = (byte) ((0xFF >>> vintWidth) & startB);
		if (vintWidth > 1)
			fds.read(vint, 1, vint.length-1); // start at 1, the first byte is already masked
		// Assembles the bytes big-endian. The shift pair `<<56 >>>56` removes sign extension from
		// negative bytes.
		for (int j = 0; j < vint.length; j++) l = ((((long)vint[vint.length-1-j] << 56) >>> 56) << (j*8)) | l;
		return l;
	}
}
