/*
 * Recognises Ogg streams by the page capture pattern and measures them by walking their packets.
 * detectStructure sets OGG with a 250 MiB estimate and switches to OGM when a Theora header prefix
 * follows at offset + 28. analyzeDeep builds the Vorbis view through one reader, then rewinds and
 * walks the packets with a second reader to find the size. Finally it names the file from the
 * Vorbis comment.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.FileType.MediaTag;
import fennevio.apps.undelete.storage.stream.FileContent;
import fennevio.apps.undelete.storage.util.StringDecoder;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;

import org.gagravarr.ogg.OggFile;
import org.gagravarr.ogg.OggPacket;
import org.gagravarr.ogg.OggPacketReader;
import org.gagravarr.vorbis.VorbisFile;

import tiny.lib.misc.annotation.marker.Keep;

@ProvidesTypes( {FileType.OGG, FileType.OGM} )
@Keep
public class OggAnalyzer extends TimeoutFileAnalyzer
{
	/**
	 * OGG Marker bytes.
	 */
	private static byte[] oggCapturePattern =
	{
	    (byte) 0x4F, (byte) 0x67, (byte) 0x67, (byte) 0x53
	};

	/**
	 * Theora Marker bytes.
	 */
	private static byte[] theoraHeaderPrefix =
	{
	    (byte) 0x80, (byte) 0x74, (byte) 0x68, (byte) 0x65,
	    (byte) 0x6f, (byte) 0x72, (byte) 0x61
	};

    public OggAnalyzer(Context context)
    {
        super(context);
    }

	@Override
	public boolean detectStructure(FileObject fo, byte[] headerData, int offset) throws Exception
	{
		if ( hasSignatureAt(oggCapturePattern, headerData, offset) )
		{
			fo.setFileType( FileType.OGG );
			fo.setEstimatedSize( 250L * 1024 * 1024 ); // Set some default maximum size

			if( hasSignatureAt(theoraHeaderPrefix, headerData, offset + 28) )
			{
				fo.setFileType( FileType.OGM );
			}

			return true;
		}

		return false;
	}

	@Override
	public boolean analyzeDeep(FileObject fo, byte[] headerData, int offset) throws Exception
	{
		FileContent fds = fo.createStream( fo.getDevice() );

		OggFile oggFile = new OggFile(fds);
		// The Vorbis view is built before the rewind below, so its headers come from the stream's
		// start, and the second reader gets a fresh walk.
		VorbisFile vf = new VorbisFile(oggFile);

		long currentStreamPos = 0;
		/* Now find end position. */
		fds.seek(0);
		/* Scan through the data packets to find the end of the stream. */
		OggFile oggFile2 = new OggFile(fds);
		OggPacketReader pr = oggFile2.getPacketReader();
		OggPacket op = pr.getNextPacket();
		try
		{
			// The position is recorded after each read, so the size is where the last packet read
			// ended. An exception stops the walk and keeps the last recorded value. A stream whose
			// first packet is missing or already ends the stream gives size 0.
			while( (op != null) && !op.isEndOfStream() )
			{
				op = pr.getNextPacket();
				currentStreamPos = fds.getStreamPosition();
			}
		}
		catch(Exception ignore) { }
		fo.setSize( currentStreamPos );

		/* Obtain metadata. */
		if(vf.getComment() != null)
		{
			// Artist, album and title go into attributes and, joined with " - " in that order,
			// into the name.
			StringBuilder finName = new StringBuilder();
			// Add some attributes.
			fo.getAttributes().putAttributeIfValid(MediaTag.ARTIST, R.string.meta_key_artist, vf.getComment().getArtist());
			fo.getAttributes().putAttributeIfValid(MediaTag.TITLE, R.string.meta_key_title, vf.getComment().getTitle());
			fo.getAttributes().putAttributeIfValid(MediaTag.ALBUM, R.string.meta_key_album, vf.getComment().getAlbum());

			StringDecoder.join( finName, " - ",
			                      vf.getComment().getArtist(),
			                      vf.getComment().getAlbum(),
			                      vf.getComment().getTitle() );
			fo.setName( finName.toString() ); // Set name
		}

		return true;
	}
}
