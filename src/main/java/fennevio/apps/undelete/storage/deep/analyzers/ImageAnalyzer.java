/*
 * Recognises JPEG candidates by their first four bytes and confirms them by decoding.
 * detectStructure marks a match as JPG with a 30 MiB size estimate. analyzeDeep first reads the
 * image bounds, then decodes a subsampled copy, and takes the real size from findJpegEnd or,
 * failing that, from how far the decoder read. It then records the dimensions. readExifDates runs
 * last over the same stream and turns EXIF dates into the file name and EXIF fields into
 * attributes; each pass rewinds that one shared stream to byte 0 before reading.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.FileType.MediaTag;
import fennevio.apps.undelete.storage.stream.FileContent;
import fennevio.apps.undelete.util.Utils;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import tiny.lib.log.TinyLog;
import tiny.lib.misc.annotation.marker.Keep;

/**
 * Base for the JPEG file analyzers. detectStructure recognises a JPEG by its SOI marker followed by
 * one of four application or comment segment markers, and analyzeDeep confirms it by decoding the
 * image.
 */
@Keep
public abstract class ImageAnalyzer extends TimeoutFileAnalyzer
{
	/**
	 * Each array is the SOI bytes followed by one segment marker byte, and detectStructure
	 * compares all four bytes at the candidate offset.
	 */
	static byte[] jpegJfifMarker =
	{
		(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0
	};

	static byte[] jpegExifMarker =
	{
		(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe1
	};

	static byte[] jpegDuckyMarker =
	{
		(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xec
	};

	static byte[] jpegAdobeMarker =
	{
		(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xfe
	};

    public ImageAnalyzer(Context context)
    {
        super(context);
    }

	@Override
	public boolean detectStructure(FileObject fo, byte[] headerData, int offset) throws Exception
	{
		// Any one of the four prefixes is enough. The 30 MiB estimate is only an upper bound until
		// analyzeDeep measures the real size.
		if ( hasSignatureAt(jpegJfifMarker, headerData, offset) ||
				hasSignatureAt(jpegExifMarker, headerData, offset) ||
				hasSignatureAt(jpegDuckyMarker, headerData, offset) ||
				hasSignatureAt(jpegAdobeMarker, headerData, offset) )
		{
            fo.setFileType(FileType.JPG);
            fo.setEstimatedSize( 30L * 1024 * 1024 );
            return true;
		}

		return false;
	}

	@Override
	public boolean analyzeDeep(FileObject fo, byte[] headerData, int offset) throws Exception
	{
		// Position 0 of this stream is the candidate's SOI byte, so positions read from it, such
		// as getMaxReadPosition, are sizes counted from the file start.
		FileContent fds = fo.createStream( fo.getDevice() );

		// Check bounds
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// With inJustDecodeBounds set, only the header is parsed to fill outWidth and outHeight. A
		// zero in either means no image header was recognised, and the candidate is rejected.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(fds, null, opt);
		if( (opt.outHeight == 0) || (opt.outWidth == 0) )
		{
			TinyLog.debugWithArgs("IA", "Found: %sx%s", opt.outWidth, opt.outHeight);
			return false;
		}

		// Always set 30mb estimated size.
		fo.setEstimatedSize( 30L * 1024 * 1024 );

		// Now bitmap is valid, try to recover it
		try
		{
			// The bounds pass already consumed part of the stream, so the full decode must start
			// again from byte 0.
			fds.seek(0); // Reset stream.
            // The full dimensions are saved now because the decode below reuses the same options
            // object and overwrites outWidth and outHeight with the subsampled size.
            final int width = opt.outWidth;
            final int height = opt.outHeight;

	        // Smallest size we need.
	        Utils.calculateInSampleSize(opt, 128, 128);
	        opt.inJustDecodeBounds = false;
	        // A null result means the data did not decode and the candidate is rejected.
	        if( BitmapFactory.decodeStream(fds, null, opt) != null )
	        {
                // The decoder reads ahead of the image's end, so the furthest position it read is
                // only a bound: a JPEG ends at its EOI marker within it, found by its segments.
                final long readEnd = fds.getMaxReadPosition();
                // Example: if the decoder read up to 65,536 and the EOI ends at 48,000, the size
                // is 48,000. When findJpegEnd gives -1 or the type is not JPG, the read extent is
                // used instead.
                final long jpegEnd = fo.getFileType() == FileType.JPG ? findJpegEnd(fds, readEnd) : -1;
                fo.setSize( jpegEnd > 0 ? jpegEnd : readEnd ); // Set real size
                // Set basic attributes.
                fo.getAttributes().putAttributeIfValid(MediaTag.WIDTH, R.string.meta_key_width, width);
                fo.getAttributes().putAttributeIfValid(MediaTag.HEIGHT, R.string.meta_key_height, height);
                fo.getAttributes().putAttributeIfValid(MediaTag.DIMENSIONS, R.string.meta_key_dimensions,
		               String.format( Locale.getDefault(), "%sx%s", width, height)
                );

				// The decode and findJpegEnd left the stream elsewhere, so metadata reading
				// rewinds to the start.
				fds.seek(0);
                readExifDates(fo, fds);
		        return true;
	        }
        }
        catch (Throwable th)
        {
        }

        // Exceptions from decoding or the size search are swallowed above and end here as a
        // rejection.
        return false;
	}

	/**
	 * Offset just past a JPEG's EOI marker, walking its marker segments and the entropy-coded data
	 * after each SOS up to limit; -1 when no EOI comes before limit.
	 */
	static long findJpegEnd(FileContent fds, long limit) throws IOException
	{
		// pos is kept at the start of the next marker. Each segment advances it by 2 marker bytes
		// plus its length field, which counts itself; for example, FF E0 00 10 at offset 2 moves
		// pos to 4 and then by 16 to 20.
		long pos = 2; // past SOI
		while (pos + 2 <= limit)
		{
			fds.seek(pos);
			// A byte other than 0xFF where a marker must start means the structure is broken, so
			// no end is reported.
			if (fds.read() != 0xFF) return -1;
			int marker = fds.read();
			pos += 2;
			// Repeated 0xFF bytes before a marker code are padding, and each one advances pos.
			while (marker == 0xFF) { marker = fds.read(); pos++; } // fill bytes
			if (marker == 0xD9) return pos; // EOI
			// These standalone markers have no length field, so the walk goes straight on to the
			// next marker.
			if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) continue; // no length
			final int length = (fds.read() << 8) | fds.read();
			// A length below 2 cannot even cover its own field, so the data is treated as corrupt.
			if (length < 2) return -1;
			pos += length;
			if (marker == 0xDA) // SOS: entropy-coded data up to the next marker
			{
				fds.seek(pos);
				// The compressed data after a scan header has no length. It is read byte by byte
				// until an 0xFF is followed by something other than a stuffed 0x00 or a restart
				// marker. Then pos moves back 2 bytes to that 0xFF, so the outer loop reads it as
				// the next marker.
				int prev = 0, c;
				while (pos < limit && (c = fds.read()) >= 0)
				{
					pos++;
					if (prev == 0xFF && c != 0 && (c < 0xD0 || c > 0xD7)) { pos -= 2; break; }
					prev = c;
				}
			}
		}
		// Reached when limit runs out before an EOI, and the caller then falls back to the
		// decoder's read extent.
		return -1;
	}

	/**
	 * Every failure is swallowed, so missing or unreadable EXIF leaves the name and attributes as
	 * they were. The setName calls overwrite one another in order, so the final name is the
	 * DateTimeOriginal date if present, else the IFD0 DateTime date, else unchanged. Dates use the
	 * default locale's date-only format, so the time of day is dropped.
	 */
	protected void readExifDates(FileObject fo, FileContent fds)
	{
        Date dateOriginal = null, dateTag = null;

        Metadata p;
        ExifIFD0Directory exifDirectory = null;
        ExifSubIFDDirectory exifSubIfdDirectory = null;

        try
        {
            // metadata-extractor reads from the stream's current position, which the caller has
            // rewound to 0.
            p = ImageMetadataReader.readMetadata(fds);
        }
        catch(Exception ignore)
        {
            return;
        }

        if( p == null ) return;

        try
        {
            exifSubIfdDirectory = p.getFirstDirectoryOfType( ExifSubIFDDirectory.class );
        }
        catch(Exception ignore){}

        if( exifSubIfdDirectory != null )
        {
            try
            {
                dateOriginal = exifSubIfdDirectory.getDate( 36867 ); // DateTimeOriginal
                if(dateOriginal != null) fo.setName(DateFormat.getDateInstance().format(dateOriginal));
            }
            catch(Exception ignore) {}
        }

        try
        {
            exifDirectory = p.getFirstDirectoryOfType( ExifIFD0Directory.class );
        }
        catch(Exception ignore)
        {
        }

        if( exifDirectory != null )
        {
            try
            {
                dateTag = exifDirectory.getDate( 306 ); // DateTime
				if( dateTag != null) fo.setName(DateFormat.getDateInstance().format(dateTag));
            }
            catch(Exception ignore) {}
        }

        try
        {
            if( exifDirectory != null )
            {
                dateTag = exifDirectory.getDate( 306 );
                final String date = dateTag != null ? DateFormat.getDateInstance().format(dateTag) : null;

                /* Generate name from date taken. */
                if(dateTag != null) fo.setName(date);

                fo.getAttributes().putAttributeIfValid(MediaTag.DATE_CREATED, R.string.meta_key_created, date);
                /* Set camera values. */
                fo.getAttributes().putAttributeIfValid(MediaTag.CAMERA, R.string.meta_key_camera, exifDirectory.getString(272));
                fo.getAttributes().putAttributeIfValid(MediaTag.SOFTWARE, R.string.meta_key_software, exifDirectory.getString(305));
                fo.getAttributes().putAttributeIfValid(MediaTag.ARTIST, R.string.meta_key_artist, exifDirectory.getString(315));
                fo.getAttributes().putAttributeIfValid(MediaTag.COPYRIGHT, R.string.meta_key_copyright, exifDirectory.getString(33432));
            }

            if( exifSubIfdDirectory != null )
            {
                dateTag = exifSubIfdDirectory.getDate( 36867 );
                final String date = dateTag != null ? DateFormat.getDateInstance().format(dateTag) : null;
                /* Generate name from date taken. */
                if(dateTag != null) fo.setName(date);

                fo.getAttributes().putAttributeIfValid(MediaTag.DATE_CREATED, R.string.meta_key_created, date);

                /* Set lens and owner info. */
	            fo.getAttributes().putAttributeIfValid(MediaTag.LENS, R.string.meta_key_lens, exifSubIfdDirectory.getString( 65002 ));
	            fo.getAttributes().putAttributeIfValid(MediaTag.LENS_MODEL, R.string.meta_key_lens_model, exifSubIfdDirectory.getString( 42036 ));
	            fo.getAttributes().putAttributeIfValid( MediaTag.CAMERA_OWNER, R.string.meta_key_camera_owner, exifSubIfdDirectory.getString( 42032 ));
            }
        }
        catch (Exception ignore)
        {

        }
	}
}
