/*
 * Recognises AMR audio by a six-byte signature and sizes it by walking frames. detectStructure
 * tags the file with a 10 MiB estimate; analyzeDeep reads one header byte per frame from the
 * device stream, advances by the length its mode selects, and stops on an unknown mode or once the
 * position reaches the estimate.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;

import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.stream.FileContent;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;

import tiny.lib.misc.annotation.marker.Marker;

@ProvidesTypes({FileType.AMR})
@Marker
public class AmrAnalyzer extends TimeoutFileAnalyzer
{
    private static byte[] header = new byte[]{0x23, 0x21, 0x41, 0x4D, 0x52, 0x0A};

    public AmrAnalyzer(Context context)
    {
        super(context);
    }


    @Override
    public boolean detectStructure(FileObject file, byte[] buffer, int offset) throws Exception
    {
        if (hasSignatureAt(header, buffer, offset))
        {
            file.setFileType(FileType.AMR);
            file.setEstimatedSize(10 * 1024 * 1024);
            return true;
        }
        return false;
    }

    @Override
    public boolean analyzeDeep(FileObject file, byte[] buffer, int offset) throws Exception
    {
        FileContent fs = file.createStream(file.getDevice());
        long pos = header.length;
        int size = 0;
        boolean stop = false;
        while (!stop && pos < file.getEstimatedSize())
        {
            fs.seek(pos);
            // bits 3-6 of the frame header select the frame size
            int mode = (fs.read() >> 3) & 0x0F;

            // Example: header byte 0x3C gives mode 7, a 32-byte frame, moving pos from 6 to 38.
            switch (mode)
            {
                case 0:
                    size = 13;
                    break;
                case 1:
                    size = 14;
                    break;
                case 2:
                    size = 16;
                    break;
                case 3:
                    size = 18;
                    break;
                case 4:
                    size = 20;
                    break;
                case 5:
                    size = 21;
                    break;
                case 6:
                    size = 27;
                    break;
                case 7:
                    size = 32;
                    break;
                default:
                    stop = true;
                    break;
            }

            if (!stop)
            {
                pos += size;
            }
        }
        // One accepted frame puts pos at 19 or more, so this requires at least one parsed frame;
        // the stored size may overshoot the estimate by up to 31 bytes.
        if (pos > header.length + 4)
        {
            file.setSize(pos);
            return true;
        }
        return false;
    }
}
