package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;
import android.text.format.DateUtils;

import com.d.a.m;
import com.d.a.n;
import com.d.a.s;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.FileType.MediaTag;
import fennevio.apps.undelete.storage.stream.FileContent2;
import fennevio.apps.undelete.storage.text.StringDecoder;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;

import tiny.lib.log.TinyLog;
import tiny.lib.misc.annotation.marker.Keep;
import tiny.lib.misc.embedded.StringUtils;

/**
 * Recognises MP3 files that start with an ID3v2 tag. Bare MPEG frames without a tag are not
 * matched.
 */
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
	public boolean checkHeader(FileObject fo, byte[] headerData, int offset) throws Exception
	{
		if ( isId3v2Header(headerData, offset) )
		{
			fo.setFileType( FileType.MP3 );
			// 250 MiB upper bound until analyzeDeep computes the real end.
			fo.setEstimatedSize( 250L * 1024 * 1024 ); // Set some default maximum size
			return true;
		}

		return false;
	}

	@Override
	public boolean analyzeDeep(FileObject fo, byte[] headerData, int offset) throws Exception
	{
		TinyLog.d( "Mp3Analyzer", "checkData(): working on mp3...");
		FileContent2 fds = fo.createStream( fo.getDevice() );

		// Now initialize mp3 reader to read it
		s mp3 = new s(fds, 65536, true);

		TinyLog.d( "Mp3Analyzer", "checkData(): done : start %s, end %s", mp3.a(), mp3.b() );

		fo.getAttributes().add(MediaTag.VERSION, R.string.meta_key_version, mp3.g());
		fo.getAttributes().add(MediaTag.LAYER, R.string.meta_key_layer, mp3.f());
		fo.getAttributes().add(MediaTag.BITRATE, R.string.meta_key_bitrate, Integer.toString(mp3.e()));
		long duration = mp3.d();
		if (duration > 0) fo.getAttributes().add(MediaTag.DURATION, R.string.meta_key_duration, DateUtils.formatElapsedTime(duration));

		// Set real size
		final long calcSize = Math.max(mp3.b(), fds.getStreamPosition());
		fo.setSize(calcSize);
		// This is a default name, which fillFileInfo2 replaces when tag text is available.
		fo.setName(String.format("Version %s, layer %s", mp3.g(), mp3.f()));

		try
    	{
        	fillFileInfo2( fo, mp3 );
	    }
        catch (Exception th)
        {
            TinyLog.w("Mp3Analyzer", "checkDataSafe()", th);
        }

		return true;
	}

   	/**
   	 * Builds the name as "artist - album - title" from the v2 tag, filling gaps from the v1 tag.
   	 * It falls back to the TDAT and TIME frames only when no part exists.
   	 */
   	private void fillFileInfo2(FileObject fo, s mp3)
    {
    	try
	    {
	    	String title=null, artist=null, album=null;
	    	String date=null, time=null;

	        if (mp3.k())
	        {
	        	title = mp3.l().f();
	        	artist = mp3.l().e();
	        	album = mp3.l().g();
	        	addCoverArtInfo( fo, mp3 );
	        }

	        if (mp3.i())
	        {
	        	// Values from the v2 tag take priority. The v1 tag only fills fields that are
	        	// still empty.
	        	if (StringUtils.isEmpty(title)) title = mp3.j().f();
	        	if (StringUtils.isEmpty(artist)) artist = mp3.j().e();
	        	if (StringUtils.isEmpty(album)) album = mp3.j().g();
	        }

	        n t = null, d = null;
	        StringBuilder finName = new StringBuilder();

	        fo.getAttributes().add(MediaTag.ARTIST, R.string.meta_key_artist, artist);
	        fo.getAttributes().add(MediaTag.TITLE, R.string.meta_key_title, title);
	        fo.getAttributes().add(MediaTag.ALBUM, R.string.meta_key_album, album);

	        if ( !StringDecoder.join(finName, " - ", artist, album, title) )
	        {
	        	/* No name parts found, try the recording date and time frames instead. */
		        if (mp3.k() && mp3.l().c() != null)
		        {
		            t = (n) mp3.l().c().get("TIME");
		            d = (n) mp3.l().c().get("TDAT");
		            // Decoding skips 3 bytes at the start of the frame data and uses 4 fewer than
		            // the reported length.
		            time = (t!=null) && (t.b()!=null) &&
		            						  (t.b().size() > 0) ?
		            						       StringDecoder.decode( ((m) t.b().get(0)).e(), 3, ((m) t.b().get(0)).c()-4) :
		            						       null;
		            date = (d!=null) && (d.b()!=null) &&
		            						  (d.b().size() > 0) ?
		            						       StringDecoder.decode( ((m) d.b().get(0)).e(), 3, ((m) d.b().get(0)).c()-4) :
		            						       null;

		        }
		        StringDecoder.join(finName, " - ", date, time);

		        fo.getAttributes().add(MediaTag.DATE, R.string.meta_key_date, date);
		        fo.getAttributes().add(MediaTag.TIME, R.string.meta_key_time, time);
	        }

	        final String sFinName = finName.toString();
	        // Keeps the earlier "Version, layer" name when every part is empty.
	        if(StringUtils.isNotEmpty(sFinName)) fo.setName(sFinName);
	    }
	    catch (Exception e)
	    {
	    	TinyLog.warnWithArgThrowable("Mp3Analyzer", "fillFileInfo()", e);
	    }
	}

    private void addCoverArtInfo(FileObject fo, s mp3)
    {
		try
		{
			if( mp3.k() )
			{
				m cover = mp3.l().h();
				if (cover != null)
				{
					// Stores the cover's absolute position as a base offset plus the frame offset.
					// It is cast to int, so it wraps past 2 GiB.
					fo.getAttributes().put(MediaTag.INT_MP3_COVER_OFFSET, 0, (int) (mp3.b+cover.e));
					fo.getAttributes().put(MediaTag.INT_MP3_COVER_SIZE, 0, cover.c());
					fo.getAttributes().put(MediaTag.INT_MP3_COVER_OBSOLETE, 0, mp3.l().a());
					fo.getAttributes().put(MediaTag.INT_MP3_COVER_SYNC, 0, mp3.l().d());
				 }
			}
		}
		catch (Exception ignore) { }
    }

	private boolean isId3v2Header(byte[] headerData, int offset)
	{
		// Requires "ID3", a major version of 2, 3 or 4, and a revision byte of 0. The caller must
		// supply at least offset+5 bytes.
		return matchesMarker(id3Marker, headerData, offset) &&
			   ( ((headerData[offset+3] == 3) ||  // ID3v2.3
				  (headerData[offset+3] == 4) ||  // ID3v2.4
	              (headerData[offset+3] == 2)) && // ID3v2.2
			   (headerData[offset+4] == 0) ) ;    // Revision is 0
	}
}
