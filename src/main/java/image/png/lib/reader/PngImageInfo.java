package image.png.lib.reader;

/** Size of an image, from the header chunk (IHDR, or MHDR/JHDR for MNG/JNG). */
public class PngImageInfo {
    /**
     * Both are in pixels, read big-endian from the first eight bytes of the header chunk.
     */
    public final int width;
    public final int height;

    public PngImageInfo(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
