/*
 * Recognizes RIFF containers, labels them WAV or AVI from their form type, and sizes them from the
 * chunk size in the header. Both methods read header bytes straight from the supplied buffer,
 * using length as the offset where the candidate starts. No stream is opened for either step.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;

import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;
import fennevio.apps.undelete.storage.util.NumberParser;

import java.nio.ByteOrder;

import tiny.lib.misc.annotation.marker.Keep;

@Keep
@ProvidesTypes({FileType.WAV, FileType.AVI})
public class RiffAnalyzer extends TimeoutFileAnalyzer
{
    private static final byte[] riffHeader =
            {
                    0x52, 0x49, 0x46, 0x46
            };

    private static final byte[] waveId =
            {
                    0x57, 0x41, 0x56, 0x45
            };

    private static final byte[] aviId =
            {
                    0x41, 0x56, 0x49
            };

    public RiffAnalyzer(final Context context)
    {
        super(context);
    }

    @Override
    public boolean detectStructure(FileObject target, byte[] buffer, int length) throws Exception
    {
        boolean result = false;

        // The RIFF id is checked at the given offset and the form type 8 bytes after it.
        if (hasSignatureAt(riffHeader, buffer, length))
        {
            if (hasSignatureAt(waveId, buffer, length + 8))
            {
                target.setEstimatedSize(250 * 1024 * 1024);
                target.setFileType(FileType.WAV);
            } else if (hasSignatureAt(aviId, buffer, length + 8))
            {
                target.setEstimatedSize(500 * 1024 * 1024);
                target.setFileType(FileType.AVI);
            } else
            {
                // Unknown subtype
                target.setFileType(FileType.WAV);
            }
            result = true;
        }
        return result;
    }

    @Override
    public boolean analyzeDeep(FileObject target, byte[] buffer, int length) throws Exception
    {
        boolean result = true;
        // Chunk size 4 bytes into the file excludes the 8 bytes of "RIFF" id and size field
        int size = NumberParser.readInt(buffer, length + 4, ByteOrder.LITTLE_ENDIAN);
        // A size field of 36 gives 44 bytes. A field above 2147483639 wraps to a negative int here
        // and is rejected below, as is any size not smaller than the estimate.
        size += 8;

        if (size <= 0 || size >= target.getEstimatedSize())
            result = false;
        else
            target.setSize(size);
        return result;
    }
}
