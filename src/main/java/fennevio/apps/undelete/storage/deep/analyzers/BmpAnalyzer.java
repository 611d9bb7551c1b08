/*
 * Recognises BMP images by a two-byte signature with a 10 MiB estimate, and checks the header's
 * declared size before delegating to the ImageAnalyzer superclass, which decides the final result.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;

import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;
import fennevio.apps.undelete.storage.util.NumberParser;

import java.nio.ByteOrder;

import tiny.lib.misc.annotation.marker.Marker;

@ProvidesTypes({FileType.BMP})
@Marker
public class BmpAnalyzer extends ImageAnalyzer
{
    private static byte[] header = new byte[]{0x42, 0x4D};

    public BmpAnalyzer(Context context)
    {
        super(context);
    }

    @Override
    public boolean detectStructure(FileObject file, byte[] buffer, int offset) throws Exception
    {
        if (hasSignatureAt(header, buffer, offset))
        {
            file.setFileType(FileType.BMP);
            file.setEstimatedSize(10 * 1024 * 1024);
            return true;
        }
        return false;
    }

    @Override
    public boolean analyzeDeep(FileObject file, byte[] buffer, int offset) throws Exception
    {
        // file size field of the BMP header
        int size = NumberParser.readInt(buffer, offset + 2, ByteOrder.LITTLE_ENDIAN);
        // Example: with the 10 MiB estimate from detectStructure, a declared size of 1078 passes,
        // while 0, a negative value, or 10485760 or more returns false without calling super.
        if (size > 0 && size < file.getEstimatedSize())
        {
            file.setSize(size);
            return super.analyzeDeep(file, buffer, offset);
        }

        return false;
    }
}
