/*
 * Recognises MP3 files by an ID3v2 tag header and validates them with mp3agic. detectStructure
 * accepts the ID3 prefix with major version 2, 3 or 4 and revision 0, and sets a 250 MiB estimate.
 * analyzeDeep copies the candidate's bytes to a temporary file and parses it. It takes the real
 * size from the last MPEG frame and records version, layer, bitrate and duration. fillFileInfo
 * then derives a name from tag text, and addCoverArtInfo locates the cover picture within the
 * copy, which is deleted after a parse failure or once the tag steps end.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;
import android.text.format.DateUtils;

import com.mpatric.mp3agic.ID3v2Frame;
import com.mpatric.mp3agic.ID3v2FrameSet;
import com.mpatric.mp3agic.Mp3File;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.FileType.MediaTag;
import fennevio.apps.undelete.storage.stream.FileContent;
import fennevio.apps.undelete.storage.util.StringDecoder;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import tiny.lib.log.TinyLog;
import tiny.lib.misc.annotation.marker.Keep;
import tiny.lib.misc.embedded.StringUtils;

@ProvidesTypes( FileType.MP3 )
@Keep
public class Mp3Analyzer extends TimeoutFileAnalyzer
{
	/**
	 * ID3 Marker bytes.
	 */
	private static final byte[] id3Marker =
	{
	    (byte)0x49, (byte)0x44, (byte)0x33
	};

    public Mp3Analyzer(Context context)
    {
        super(context);
    }

	@Override
	public boolean detectStructure(FileObject fo, byte[] headerData, int offset) throws Exception
	{
		if ( isId3v2Header(headerData, offset) )
		{
			fo.setFileType( FileType.MP3 );
			fo.setEstimatedSize( 250L * 1024 * 1024 ); // Set some default maximum size
			return true;
		}

		return false;
	}

	@Override
	public boolean analyzeDeep(FileObject fo, byte[] headerData, int offset) throws Exception
	{
		TinyLog.debugWithArgs( "Mp3Analyzer", "checkData(): working on mp3...");
		FileContent fds = fo.createStream( fo.getDevice() );

		// mp3agic reads a file, so the candidate's bytes (up to the estimated size) are copied to a
		// temporary one first.
		final File copy = copyToTempFile(fds);
		final Mp3File mp3;
		try
		{
			// 65536 is mp3agic's read buffer size, and true makes it scan the frames. Any parse
			// failure rejects the candidate after the copy is removed.
			mp3 = new Mp3File(copy, 65536, true);
		}
		catch (Exception e)
		{
			copy.delete();
			return false;
		}

		TinyLog.debugWithArgs( "Mp3Analyzer", "checkData(): done : start %s, end %s", mp3.getStartOffset(), mp3.getEndOffset() );

		fo.getAttributes().putAttributeIfValid(MediaTag.VERSION, R.string.meta_key_version, mp3.getVersion());
		fo.getAttributes().putAttributeIfValid(MediaTag.LAYER, R.string.meta_key_layer, mp3.getLayer());
		// Bitrate is stored as decimal text. Duration is added only when positive and formatted as
		// elapsed time, for example 245 seconds becomes 04:05.
		fo.getAttributes().putAttributeIfValid(MediaTag.BITRATE, R.string.meta_key_bitrate, Integer.toString(mp3.getBitrate()));
		long duration = mp3.getLengthInSeconds();
		if (duration > 0) fo.getAttributes().putAttributeIfValid(MediaTag.DURATION, R.string.meta_key_duration, DateUtils.formatElapsedTime(duration));

		// Set real size: the end offset is the last byte of the last MPEG frame. (The stream was
		// read whole for the copy, so its position tells nothing here.)
		final long calcSize = mp3.getEndOffset() + 1;
		// Example: an end offset of 4,095,999 gives a size of 4,096,000 bytes, counted from the
		// candidate's start because the copy begins there.
		fo.setSize(calcSize);
		// This is a default name, which fillFileInfo replaces when tag text is available.
		fo.setName(String.format("Version %s, layer %s", mp3.getVersion(), mp3.getLayer()));

		try
    	{
        	// Tag reading is best effort: a failure is only logged, and the candidate is still
        	// accepted with the default name.
        	fillFileInfo( fo, mp3, copy );
	    }
        catch (Exception th)
        {
            TinyLog.warnWithArgThrowable("Mp3Analyzer", "checkDataSafe()", th);
        }
		finally
		{
			copy.delete();
		}

		return true;
	}

   	/**
   	 * Works on the already parsed file and only adds attributes and a name. Any exception is
   	 * logged and leaves whatever was set before it.
   	 */
   	private void fillFileInfo(FileObject fo, Mp3File mp3, File copy)
    {
    	try
	    {
	    	String title=null, artist=null, album=null;
	    	String date=null, time=null;

	        if (mp3.hasId3v2Tag())
	        {
	        	title = mp3.getId3v2Tag().getTitle();
	        	artist = mp3.getId3v2Tag().getArtist();
	        	album = mp3.getId3v2Tag().getAlbum();
	        	addCoverArtInfo( fo, mp3, copy );
	        }

	        // ID3v1 values fill only the fields the v2 tag left empty, so v2 text wins.
	        if (mp3.hasId3v1Tag())
	        {
	        	if (StringUtils.isEmpty(title)) title = mp3.getId3v1Tag().getTitle();
	        	if (StringUtils.isEmpty(artist)) artist = mp3.getId3v1Tag().getArtist();
	        	if (StringUtils.isEmpty(album)) album = mp3.getId3v1Tag().getAlbum();
	        }

	        ID3v2FrameSet t = null, d = null;
	        StringBuilder finName = new StringBuilder();

	        fo.getAttributes().putAttributeIfValid(MediaTag.ARTIST, R.string.meta_key_artist, artist);
	        fo.getAttributes().putAttributeIfValid(MediaTag.TITLE, R.string.meta_key_title, title);
	        fo.getAttributes().putAttributeIfValid(MediaTag.ALBUM, R.string.meta_key_album, album);

	        // join returns false when it found no parts. Only then are the v2 TIME and TDAT frames
	        // read, and the date and time are offered as attributes too.
	        if ( !StringDecoder.join(finName, " - ", artist, album, title) )
	        {
	        	/* No name parts found, try the recording date and time frames instead. */
		        if (mp3.hasId3v2Tag() && mp3.getId3v2Tag().getFrameSets() != null)
		        {
		            t = mp3.getId3v2Tag().getFrameSets().get("TIME");
		            d = mp3.getId3v2Tag().getFrameSets().get("TDAT");
		            time = (t!=null) && (t.getFrames()!=null) &&
		            						  (t.getFrames().size() > 0) ?
		            						       StringDecoder.decode( t.getFrames().get(0).getData(), 3, t.getFrames().get(0).getDataLength()-4) :
		            						       null;
		            date = (d!=null) && (d.getFrames()!=null) &&
		            						  (d.getFrames().size() > 0) ?
		            						       StringDecoder.decode( d.getFrames().get(0).getData(), 3, d.getFrames().get(0).getDataLength()-4) :
		            						       null;

		        }
		        StringDecoder.join(finName, " - ", date, time);

		        fo.getAttributes().putAttributeIfValid(MediaTag.DATE, R.string.meta_key_date, date);
		        fo.getAttributes().putAttributeIfValid(MediaTag.TIME, R.string.meta_key_time, time);
	        }

	        final String sFinName = finName.toString();
	        // An empty result keeps the earlier version-and-layer name.
	        if(StringUtils.isNotEmpty(sFinName)) fo.setName(sFinName);
	    }
	    catch (Exception e)
	    {
	    	TinyLog.warnWithArgThrowable("Mp3Analyzer", "fillFileInfo()", e);
	    }
	}

    private void addCoverArtInfo(FileObject fo, Mp3File mp3, File copy)
    {
		try
		{
			if( mp3.hasId3v2Tag() )
			{
				// Tags in the older ID3v2 layout hold the picture in a PIC frame and others in an
				// APIC frame. Only the first frame of the set is used.
				ID3v2FrameSet pictures = mp3.getId3v2Tag().getFrameSets().get(mp3.getId3v2Tag().getObseleteFormat() ? "PIC" : "APIC");
				ID3v2Frame cover = pictures != null && !pictures.getFrames().isEmpty() ? pictures.getFrames().get(0) : null;
				// The offset is searched within the copy's first getStartOffset bytes, the region
				// before the first audio frame, and is -1 when the raw frame bytes are not found
				// there.
				if (cover != null)
				{
					// Stores the cover's absolute position: where its frame data lies in the tag.
					fo.getAttributes().putAttribute(MediaTag.INT_MP3_COVER_OFFSET, 0, indexOf(copy, mp3.getStartOffset(), cover.getData()));
					fo.getAttributes().putAttribute(MediaTag.INT_MP3_COVER_SIZE, 0, cover.getDataLength());
					fo.getAttributes().putAttribute(MediaTag.INT_MP3_COVER_OBSOLETE, 0, mp3.getId3v2Tag().getObseleteFormat());
					fo.getAttributes().putAttribute(MediaTag.INT_MP3_COVER_SYNC, 0, mp3.getId3v2Tag().hasUnsynchronisation());
				 }
			}
		}
		catch (Exception ignore) { }
    }

	private static File copyToTempFile(FileContent fds) throws IOException
	{
		// createTempFile picks a unique name in the default temp directory. Copying stops at the
		// first read that returns 0 or less.
		final File copy = File.createTempFile("mp3scan", ".mp3");
		try (OutputStream out = new FileOutputStream(copy))
		{
			final byte[] buf = new byte[65536];
			int n;
			while ((n = fds.read(buf)) > 0) out.write(buf, 0, n);
		}
		return copy;
	}

	/** Offset of the first occurrence of data within the first limit bytes of the file, or -1. */
	private static int indexOf(File file, int limit, byte[] data) throws IOException
	{
		// Only min(limit, file length) bytes are loaded, so memory stays bounded by the tag
		// region. The search compares byte by byte at each start position.
		final byte[] head = new byte[(int) Math.min(limit, file.length())];
		try (RandomAccessFile raf = new RandomAccessFile(file, "r"))
		{
			raf.readFully(head);
		}
		outer:
		for (int i = 0; i + data.length <= head.length; i++)
		{
			for (int j = 0; j < data.length; j++)
				if (head[i + j] != data[j]) continue outer;
			return i;
		}
		return -1;
	}

	private boolean isId3v2Header(byte[] headerData, int offset)
	{
		// headerData must hold at least five bytes from offset: the fourth is the major version
		// and the fifth the revision.
		return hasSignatureAt(id3Marker, headerData, offset) &&
			   ( ((headerData[offset+3] == 3) ||  // ID3v2.3
				  (headerData[offset+3] == 4) ||  // ID3v2.4
	              (headerData[offset+3] == 2)) && // ID3v2.2
			   (headerData[offset+4] == 0) ) ;    // Revision is 0
	}
}
