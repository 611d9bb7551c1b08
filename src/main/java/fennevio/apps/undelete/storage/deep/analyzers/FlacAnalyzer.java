/*
 * Recognises FLAC audio by a four-byte signature and sizes it by decoding. detectStructure sets a
 * 300 MiB estimate; analyzeDeep runs a jflac FLACDecoder over the file's device stream, reads
 * metadata, then frames until the stream ends or a bad frame appears, and takes the decoder's byte
 * count as the size. Within the estimate the file is accepted and Vorbis comment tags are stored
 * as attributes.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.stream.FileContent;
import fennevio.apps.undelete.storage.util.StringDecoder;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;

import org.jflac.FLACDecoder;
import org.jflac.frame.Frame;
import org.jflac.metadata.Metadata;
import org.jflac.metadata.VorbisComment;

import tiny.lib.misc.annotation.marker.Marker;

@ProvidesTypes({FileType.FLAC})
@Marker
public class FlacAnalyzer extends TimeoutFileAnalyzer
{
    private static byte[] header = new byte[]{0x66, 0x4C, 0x61, 0x43};

    public FlacAnalyzer(Context context)
    {
        super(context);
    }

    @Override
    public boolean detectStructure(FileObject file, byte[] buffer, int offset) throws Exception
    {
        boolean match = false;
        if (hasSignatureAt(header, buffer, offset))
        {
            file.setFileType(FileType.FLAC);
            file.setEstimatedSize(300 * 1024 * 1024);
            match = true;
        }

        return match;
    }

    // Yields the first value of a multi-valued tag, or null when the tag is absent or empty.
    private static String first(String[] values)
    {
        return values != null && values.length > 0 ? values[0] : null;
    }

    // Returns the first VorbisComment block, or null; callers must pass a non-null array.
    private VorbisComment findVorbisComment(Metadata[] metas)
    {
        for (int i = 0; i < metas.length; i++)
        {
            if (metas[i] instanceof VorbisComment)
            {
                return (VorbisComment) metas[i];
            }
        }

        return null;
    }

    @Override
    public boolean analyzeDeep(FileObject file, byte[] buffer, int offset) throws Exception
    {
        boolean valid = false;
        FileContent fs = file.createStream(file.getDevice());
        FLACDecoder decoder = new FLACDecoder(fs);
        Metadata[] metas = decoder.readMetadata();
        // Skips decoding when stream info promises more raw sample bytes than the estimate; e.g.
        // 1,000,000 samples at 16 bits give 2,000,000 bytes, far under 300 MiB, so decoding
        // proceeds. Missing stream info also proceeds.
        if (decoder.getStreamInfo() == null ||
                Math.round((float) decoder.getStreamInfo().getTotalSamples() * decoder.getStreamInfo().getBitsPerSample() / 8.0f) <= file.getEstimatedSize())
        {
            Frame frame = decoder.readNextFrame();
            // An exception while reading further frames is swallowed so the bytes read so far
            // still count; failures in readMetadata or the first readNextFrame propagate to the
            // caller.
            try
            {
                while (frame != null && decoder.getBadFrames() == 0)
                {
                    frame = decoder.readNextFrame();
                }
            }
            catch (Exception e)
            {
            }

            file.setSize(decoder.getTotalBytesRead());
            // A byte count beyond the estimate rejects the file.
            if (file.getEstimatedSize() >= file.getSize())
            {
                valid = true;
                if (metas != null)
                {
                    VorbisComment comment = findVorbisComment(metas);
                    if (comment != null)
                    {
                        StringBuilder title = new StringBuilder();

                        // Tags missing from the comment block are passed on as null by first().
                        file.getAttributes().putAttribute(FileType.MediaTag.ARTIST, R.string.meta_key_artist, first(comment.getCommentByName("artist")));
                        file.getAttributes().putAttribute(FileType.MediaTag.ALBUM, R.string.meta_key_album, first(comment.getCommentByName("album")));
                        file.getAttributes().putAttribute(FileType.MediaTag.TITLE, R.string.meta_key_title, first(comment.getCommentByName("title")));

                        StringDecoder.join(title, " - ",
                                first(comment.getCommentByName("artist")),
                                first(comment.getCommentByName("album")),
                                first(comment.getCommentByName("title")));
                    }
                }
            }
        }

        return valid;
    }
}
