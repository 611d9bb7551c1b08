/*
 * Recognizes PDF candidates by their leading signature and then sizes them by searching backwards
 * for the end marker. detectStructure tags the target as PDF and sets a 10 MiB estimate.
 * analyzeDeep uses that estimate as the starting point and upper bound of its backward scan. The
 * run time of that scan is limited by the timeout wrapper inherited from TimeoutFileAnalyzer.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;

import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.stream.FileContent;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;

import tiny.lib.misc.annotation.marker.Keep;

@Keep
@ProvidesTypes(FileType.PDF)
public class PdfAnalyzer extends TimeoutFileAnalyzer
{
    /**
     * File signature "%PDF-1"; matched against the start of the candidate buffer in detectStructure.
     */
    private static final byte[] pdfHeader =
            {
                    0x25, 0x50, 0x44, 0x46, 0x2D, 0x31
            };

    private static final byte[] eofMarker =
            {
                    0x25, 0x45, 0x4F, 0x46
            };

    private static final byte[] xrefMarker =
            {
                    0x0D, 0x78, 0x72, 0x65, 0x66, 0x0D, 0x0A
            };


    public PdfAnalyzer(final Context context)
    {
        super(context);
    }

    @Override
    public boolean detectStructure(FileObject target, byte[] buffer, int length) throws Exception
    {
        final boolean result;

        if (hasSignatureAt(pdfHeader, buffer, length))
        {
            target.setFileType(FileType.PDF);
            target.setEstimatedSize(10 * 1024 * 1024);
            result = true;
        } else
        {
            result = false;
        }
        return result;
    }

    @Override
    public boolean analyzeDeep(FileObject target, byte[] buffer, int length) throws Exception
    {
        boolean result = false;
        final FileContent content = target.createStream(target.getDevice());
        final byte[] data2 = new byte[eofMarker.length];

        // Scan backwards for the %EOF marker
        long offset = target.getEstimatedSize() - eofMarker.length;
        // With the 10 MiB estimate the scan starts at 10485756, and each step seeks and reads four
        // bytes, so a marker far from the estimate costs millions of reads. Offset 0 is never
        // examined, and if no marker is found the method returns false.
        while (offset > 0)
        {
            content.seek(offset);
            content.read(data2);

            if (hasSignatureAt(eofMarker, data2, 0))
            {
                // %EOF found
                target.setSize(offset + eofMarker.length + 2);
                result = true;
                break;
            }
            --offset;
        }
        return result;
    }
}
