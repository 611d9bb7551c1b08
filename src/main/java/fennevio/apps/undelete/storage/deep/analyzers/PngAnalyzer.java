/*
 * Identifies PNG, MNG and JNG candidates by their eight-byte signatures and measures the images by
 * decoding them. detectStructure picks the type from the first signature that matches and sets a
 * 10 MiB estimate. analyzeDeep then parses the stream with PngDecoder to find where the image ends
 * and records its dimensions. Finally it rewinds the stream so the inherited readExifDates can
 * scan the same data.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import image.png.lib.reader.PngImageInfo;
import image.png.lib.reader.PngDecoder;

import android.content.Context;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.stream.FileContent;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;

import java.util.Locale;

import tiny.lib.misc.annotation.marker.Keep;

@Keep
@ProvidesTypes({FileType.PNG, FileType.MNG, FileType.JNG})
public class PngAnalyzer extends ImageAnalyzer
{
    private static byte[] pngSignature =
            {
                    (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A
            };

    private static byte[] mngSignature =
            {
                    (byte) 0x8A, 0x4D, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A
            };

    private static byte[] jngSignature =
            {
                    (byte) 0x8B, 0x4A, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A
            };

    public PngAnalyzer(final Context context)
    {
        super(context);
    }

    @Override
    public boolean detectStructure(FileObject target, byte[] buffer, int length) throws Exception
    {
        final boolean result;

        if (hasSignatureAt(pngSignature, buffer, length))
        {
            target.setFileType(FileType.PNG);
            target.setEstimatedSize(10 * 1024 * 1024);
            result = true;
        } else if (hasSignatureAt(mngSignature, buffer, length))
        {
            target.setFileType(FileType.MNG);
            target.setEstimatedSize(10 * 1024 * 1024);
            result = true;
        } else if (hasSignatureAt(jngSignature, buffer, length))
        {
            target.setFileType(FileType.JNG);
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
        boolean result = true;
        // PngDecoder consumes this stream, so the stream's position after decoding is taken as the
        // image length.
        final FileContent c = target.createStream(target.getDevice());
        PngDecoder png = new PngDecoder(c);
        PngImageInfo d = png.readImageInfo();

        // A missing header, or a zero or negative width or height, rejects the candidate without
        // reading any further.
        if (d == null || d.width <= 0 || d.height <= 0)
            result = false;
        else
        {
            // Valid PNG header, read through to the end of the image
            png.readChunks();
            png.skipRows();
            png.readChunks();
            target.setSize(c.getPosition());
            target.getAttributes().putAttribute(FileType.MediaTag.WIDTH, R.string.meta_key_width, png.imageInfo.width);
            target.getAttributes().putAttribute(FileType.MediaTag.HEIGHT, R.string.meta_key_height, png.imageInfo.height);
            // The dimensions are stored as text such as 640x480, built from the same width and
            // height as the two separate attributes.
            target.getAttributes().putAttribute(FileType.MediaTag.DIMENSIONS, R.string.meta_key_dimensions, String.format(Locale.getDefault(), "%sx%s", png.imageInfo.width, png.imageInfo.height));
            // Rewinding is needed because decoding left the stream at the end of the image, where
            // readExifDates would find nothing.
            c.seek(0);
            readExifDates(target, c);
        }
        return result;
    }
}
