/*
 * Recognises MP4 candidates by an ftyp box and measures them with JAAD's MP4 parser.
 * detectStructure sets MP4 with a 3 GiB estimate. analyzeDeep parses the container and records
 * movie metadata. It grows the size from three sources in turn: how far the parser read, the
 * declared ends of the top-level boxes, and the chunk offsets in co64 and stco boxes. The tracks
 * then choose between MP4 for video and MP4A for audio only. Errors after a movie is found are
 * logged and the candidate is kept, while a failed parse rejects it.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;
import android.text.format.DateUtils;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.FileType.MediaTag;
import fennevio.apps.undelete.storage.stream.FileContent;
import fennevio.apps.undelete.storage.util.StringDecoder;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sourceforge.jaad.mp4.MP4Container;
import net.sourceforge.jaad.mp4.api.MetaData;
import net.sourceforge.jaad.mp4.api.Movie;
import net.sourceforge.jaad.mp4.api.Track;
import net.sourceforge.jaad.mp4.api.Type;
import net.sourceforge.jaad.mp4.boxes.Box;
import net.sourceforge.jaad.mp4.boxes.impl.ChunkOffsetBox;

import tiny.lib.log.TinyLog;
import tiny.lib.misc.annotation.marker.Keep;
import tiny.lib.misc.embedded.StringUtils;

@ProvidesTypes( {FileType.MP4, FileType.MP4A } )
@Keep
public class Mp4Analyzer extends TimeoutFileAnalyzer
{
	/**
	 * FtypBoxType Marker bytes.
	 */
	private static final byte[] ftypBoxType =
	{
	    (byte)0x66, (byte)0x74, (byte)0x79, (byte)0x70
	};

	/**
	 * ISO base media brand bytes.
	 */
	private static final byte[] isomBrand =
	{
	    (byte)0x69, (byte)0x73, (byte)0x6F, (byte)0x6D
	};

    public Mp4Analyzer(Context context)
    {
        super(context);
    }

	@Override
	public boolean detectStructure(FileObject fo, byte[] headerData, int offset) throws Exception
	{
		// The "ftyp" type is checked 4 bytes after offset, because the box size takes the 4 bytes
		// before it.
		if ( hasSignatureAt(ftypBoxType, headerData, offset + 4) )
		{
			fo.setEstimatedSize( 3L * 1024 * 1024 * 1024 ); // Set some default maximum size
            fo.setFileType( FileType.MP4 );
			return true;
		}

		return false;
	}

	// Searches depth-first. A matching box is collected, and its own children are not searched
	// further.
	private void findBoxes(List<Box> boxes, long type, List<Box> list)
	{
		for (Box b : boxes)
		{
			if (b.getType() == type) list.add(b);
			else if (b.hasChildren())
				findBoxes(b.getChildren(), type, list);
		}
	}

	@Override
	protected boolean sameType(FileType type, FileType type2)
	{
		// Returns true whenever the first type is MP4, whatever the second is.
		return FileType.MP4 == type;
	}

	@Override
	protected boolean analyzeDeep(FileObject fo, byte[] headerData, int offset) throws Exception
	{
		FileContent fds = fo.createStream( fo.getDevice() );

		try
		{
			MP4Container mp4 = new MP4Container(fds);
			Movie movie = mp4.getMovie();

			// Without a movie box there are no tracks or metadata to check, so the candidate is
			// rejected.
			if( movie == null ) return false;

			TinyLog.debugWithArgs("Mp4Analyzer", "checkData(): found movie here");

			addMovieMetadata(fo, movie);

			fo.setSize(fds.getMaxReadPosition());
			List<Box> boxes = mp4.getBoxes();

			if(boxes == null) return true; // Has metadata already

			// The parser stops after the header of the media data box that follows the movie box,
			// so the file reaches at least to the end of the last top-level box as declared.
			for (Box b : boxes)
				fo.setSize( Math.max( fo.getSize(), b.getOffset() + b.getSize() ) );

			try
			{
				List<Track> tracks = movie.getTracks( Type.VIDEO );
				List<Track> atracks = movie.getTracks( Type.AUDIO );
				if( (tracks != null) && (tracks.size() > 0) )
				{
					// Video takes precedence: a file with both kinds of track stays MP4, and one
					// with neither keeps the type set by detectStructure.
					fo.setFileType( FileType.MP4 );
				}
				else if( (atracks != null) && (atracks.size() > 0) )
				{
					fo.setFileType( FileType.MP4A );
				}
			}
			catch(Throwable th)
			{
				TinyLog.warnWithArgThrowable( "Mp4Analyzer", "checkData(): failed to detect file type", th );
			}

			List<Box> fBoxes = new ArrayList<Box>();
			try
			{
				findBoxes(boxes, 0x636F3634L, fBoxes); /* co64 */
				findBoxes(boxes, 0x7374636FL, fBoxes); /* stco */
			}
			catch (Throwable th)
			{
				TinyLog.warnWithArgThrowable("Mp4Analyzer", "checkData()", th);
				return true;
			}
			try
			{
				for(Box b : fBoxes)
				{
					try
					{
						TinyLog.debugWithArgs("Mp4Analyzer", "checkData(): found Box: %s", b);
						if( b instanceof ChunkOffsetBox )
						{
							// Calculate estimated maximum file size.
							ChunkOffsetBox chunkOffset = (ChunkOffsetBox)b;
							long location = 0;

							// Example: offsets 1000, 5000 and 9000 give a largest offset of 9000
							// plus the last gap of 4000, so 13000. The gap is taken from the last
							// two entries in table order.
							long[] chunks = chunkOffset.getChunks();
							if( chunks != null )
							{
								for (long chunk : chunks)
									if( chunk > location ) location = chunk;
								// Add last chunk distance again to get real size
								if (chunks.length > 1) location += chunks[chunks.length - 1] - chunks[chunks.length - 2];
							}

							// An estimate above 6 GiB is replaced with 3 GiB. Because of Math.max,
							// a chunk table can only grow the size, never shrink it.
							if( location > 6L * 1024 * 1024 * 1024 ) location = 3L * 1024 * 1024 * 1024;

							TinyLog.debugWithArgs("Mp4Analyzer", "checkData(): detected size: %s", location);
							fo.setSize( Math.max( fo.getSize(), location ) );
						}
					}
					catch (Throwable th)
					{
						TinyLog.warnWithArgThrowable("Mp4Analyzer", "checkData()", th);
					}
				}
			}
			catch (Throwable th)
			{
				TinyLog.warnWithArgThrowable("Mp4Analyzer", "checkData()", th);
			}
		}
		catch(Throwable th)
		{
			TinyLog.warnWithArgThrowable("Mp4Analyzer", "checkData()", th);
			return false;
		}

		return true;
	}

	private void addMovieMetadata(FileObject fo, Movie movie)
	{
		if(movie == null) return;
		try
		{
			/* Get duration. */
			double dur = movie.getDuration();
			// Duration is rounded to whole seconds before formatting.
			if( dur > 0 ) fo.getAttributes().putAttributeIfValid( MediaTag.DURATION,
			                 R.string.meta_key_duration,
			                 DateUtils.formatElapsedTime( Math.round( dur ) ) );
			// Any exception here or below abandons the remaining metadata steps, while the
			// analysis carries on.
			fo.getAttributes().putAttributeIfValid(MediaTag.DATE_CREATED,
			                      R.string.meta_key_created,
								  DateFormat.getDateInstance().format( new Date(movie.getCreationTime().getTime() ) ) );

			MetaData metaData = movie.getMetaData();
			if( metaData != null )
			{
				String title = metaData.get( MetaData.Field.TITLE );
				String album = metaData.get( MetaData.Field.ALBUM );
				String artist = metaData.get( MetaData.Field.ARTIST );

				fo.getAttributes().putAttributeIfValid(MediaTag.TITLE, R.string.meta_key_title, title);
				fo.getAttributes().putAttributeIfValid(MediaTag.ALBUM, R.string.meta_key_album, album);
				fo.getAttributes().putAttributeIfValid(MediaTag.ARTIST, R.string.meta_key_artist, artist);

				StringBuilder finName = new StringBuilder();
				final boolean hasParts = StringDecoder.join( finName, " - ", artist, album, title );
				/* Now set the file name. */
				final String finNameS = finName.toString();
				// The name is replaced only when at least one of artist, album and title was
				// present.
				if( hasParts && StringUtils.isNotEmpty(finName) ) fo.setName(finNameS);
			}
		}
		catch (Exception ignore){}
	}
}
