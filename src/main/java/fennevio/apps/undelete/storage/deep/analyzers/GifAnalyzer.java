package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.stream.FileContent;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

import tiny.lib.misc.annotation.marker.Marker;

/**
 * Recognises GIF by its signature, then fully decodes the image to find where it ends and to
 * record its dimensions.
 */
@ProvidesTypes({FileType.GIF})
@Marker
public class GifAnalyzer extends TimeoutFileAnalyzer
{
    private static byte[] header = new byte[]{0x47, 0x49, 0x46};

    public GifAnalyzer(Context context)
    {
        super(context);
    }

    @Override
    public boolean detectStructure(FileObject file, byte[] buffer, int offset) throws Exception
    {
        if (hasSignatureAt(header, buffer, offset))
        {
            file.setFileType(FileType.GIF);
            // Only detection uses this ceiling; analyzeDeep does not check against it.
            file.setEstimatedSize(50 * 1024 * 1024);
            return true;
        }
        return false;
    }

    @Override
    public boolean analyzeDeep(FileObject file, byte[] buffer, int offset) throws Exception
    {
        FileContent fs = file.createStream(file.getDevice());
        GifDecoder decoder = new GifDecoder();
        // Anything but STATUS_OK rejects the file, including data that ends before the terminator
        // byte.
        if (decoder.decode(fs) == GifDecoder.STATUS_OK)
        {
            file.getAttributes().putAttribute(FileType.MediaTag.WIDTH, R.string.meta_key_width, decoder.getWidth());
            file.getAttributes().putAttribute(FileType.MediaTag.HEIGHT, R.string.meta_key_height, decoder.getHeight());
            file.getAttributes().putAttribute(FileType.MediaTag.DIMENSIONS, R.string.meta_key_dimensions, String.format(Locale.getDefault(), "%sx%s", decoder.getWidth(), decoder.getHeight()));
            // The size is the stream position where decoding stopped, just past the terminator
            // byte.
            file.setSize(fs.getPosition());
            return true;
        }
        return false;
    }

    // Minimal GIF reader. It parses every block and LZW-decodes each frame, but builds no bitmaps;
    // only dimensions and frame count are kept.
    public static class GifDecoder
    {
        /**
         * File read status: No errors.
         */
        public static final int STATUS_OK = 0;
        /**
         * File read status: Error decoding file (may be partially decoded)
         */
        public static final int STATUS_FORMAT_ERROR = 1;
        /**
         * File read status: Unable to open source.
         */
        public static final int STATUS_OPEN_ERROR = 2;
        /**
         * Max decoder pixel stack size.
         */
        protected static final int MAX_STACK_SIZE = 4096;
        /**
         * Logical screen size. Full size of the GIF image.
         */
        protected int width;
        protected int height;

        /**
         * Number of frames read.
         */
        protected int frameCount;

        /**
         * Source stream and read status.
         */
        protected InputStream stream;
        protected int status;

        /**
         * Color table of the current frame and global color table.
         */
        protected int[] activeColorTable;
        protected int[] globalColorTable;

        /**
         * Decoded color indices of the current frame.
         */
        protected byte[] pixels;

        // position and size of the current image
        protected int x;
        protected int y;
        protected int w;
        protected int h;

        /**
         * Local color table flag, interlace flag and local color table size of the current frame.
         */
        protected boolean lctFlag;
        protected boolean interlace;
        protected int lctSize;
        protected int loopCount = 1;

        /**
         * Current data block.
         */
        protected byte[] block = new byte[256];

        /**
         * LZW decoder working arrays.
         */
        protected short[] prefix;
        protected byte[] suffix;
        protected byte[] pixelStack;

        /**
         * Get the width in pixels.
         *
         * @return GIF image width
         */
        public int getWidth()
        {
            return width;
        }

        /**
         * Get the height in pixels.
         *
         * @return GIF image height
         */
        public int getHeight()
        {
            return height;
        }

        protected int blockSize = 0; // block size
        protected int disposal = 0; // disposal method for current frame
        protected int prevDisposal = 0; // disposal method for previous frame
        protected boolean gctFlag; // global color table used

        protected int gctSize; // size of global color table
        protected int transIndex; // transparent color index
        protected int bgIndex; // background color index
        protected int bgColor; // background color

        protected int prevColor; // background color of previous frame
        protected int pixelAspectRatio; // pixel aspect ratio
        protected boolean hasTransparency = false; // transparency flag
        protected int delay = 0; // delay in milliseconds
        protected int prevX;
        protected int prevY;
        protected int prevW;
        protected int prevH;
        /**
         * The status starts OK and is set to an error code at the first problem. Later steps check
         * hasError and stop, so the first error wins.
         */
        public int decode(InputStream is)
        {
            // Clears status and tables so one instance can decode several streams in turn.
            reset();
            if (is != null)
            {
                stream = is;

                readHeader();
                if (!hasError())
                {
                    readContents();
                    if (frameCount < 0)
                    {
                        status = STATUS_FORMAT_ERROR;
                    }
                }
            }
            else
            {
                status = STATUS_OPEN_ERROR;
            }

            try
            {
                is.close();
            }
            catch (Exception e)
            {
            }

            return status;
        }

        /**
         * Decodes LZW image data into pixel array.
         */
        protected void decodeLzw()
        {
            // Uses long because width times height can exceed int range: 65535 x 65535 is about
            // 4.29 billion.
            long npix = (long) w * h;
            if (pixels == null)
            {
                // Starts empty and grows only as pixels actually decode, so a header with huge
                // dimensions does not allocate up front. The array is reused across frames.
                pixels = new byte[0];
            }
            if (prefix == null)
            {
                // 4096 entries cover every 12-bit code.
                prefix = new short[MAX_STACK_SIZE];
            }
            if (suffix == null)
            {
                suffix = new byte[MAX_STACK_SIZE];
            }
            if (pixelStack == null)
            {
                pixelStack = new byte[MAX_STACK_SIZE + 1];
            }

            // Initialize GIF data stream decoder.
            int data_size = readByte();
            // Keeps the code size within 12 bits. Example: data_size 8 gives clear 256, eof 257,
            // first free code 258 and code_size 9.
            if (data_size > 11)
            {
                status = STATUS_FORMAT_ERROR;
                return;
            }
            int clear = 1 << data_size;
            int eof = clear + 1;
            int available = clear + 2;
            int old_code = NULL_CODE;
            int code_size = data_size + 1;
            int code_mask = (1 << code_size) - 1;
            // Root codes map to themselves and have no prefix.
            for (int code = 0; code < clear; code++)
            {
                prefix[code] = 0;
                suffix[code] = (byte) code;
            }

            // Decode GIF pixel stream.
            int pind = 0;
            int i, top = 0, first = 0, bits = 0, datum = 0, count = 0, bi = 0;

            // Each loop either loads a byte, consumes a code, or pops one pixel. It ends after w*h
            // pixels or on any break.
            for (i = 0; i < npix; )
            {
                if (top == 0)
                {
                    if (bits < code_size)
                    {
                        // Load bytes until there are enough bits for a code.
                        if (count == 0)
                        {
                            // Read a new data block.
                            count = readBlock();
                            // A zero-length block ends the image data. End of stream also lands
                            // here, because readBlock returns 0 when the length byte is -1.
                            if (count <= 0)
                            {
                                break;
                            }
                            bi = 0;
                        }
                        // Bits arrive least-significant first: each new byte is shifted above the
                        // bits already held.
                        datum = datum + ((block[bi] & 0xff) << bits);
                        bits += 8;
                        bi++;
                        count--;
                        continue;
                    }

                    // Get the next code.
                    int code = datum & code_mask;
                    // Drops the consumed code bits from the low end.
                    datum >>= code_size;
                    bits -= code_size;

                    // Interpret the code
                    if ((code > available) || (code == eof))
                    {
                        // A code beyond the next free slot cannot be valid, so decoding of this
                        // frame stops.
                        break;
                    }
                    if (code == clear)
                    {
                        // Reset decoder.
                        code_size = data_size + 1;
                        code_mask = (1 << code_size) - 1;
                        available = clear + 2;
                        old_code = NULL_CODE;
                        continue;
                    }
                    // The first code after a start or a clear is emitted directly and adds no
                    // dictionary entry.
                    if (old_code == NULL_CODE)
                    {
                        pixelStack[top++] = suffix[code];
                        old_code = code;
                        first = code;
                        continue;
                    }
                    int in_code = code;
                    // This code is the one about to be defined: its string is the previous string
                    // plus that string's own first character.
                    if (code == available)
                    {
                        pixelStack[top++] = (byte) first;
                        code = old_code;
                    }
                    // Walks the prefix chain and pushes suffixes in reverse. Popping then yields
                    // them in order.
                    while (code > clear)
                    {
                        pixelStack[top++] = suffix[code];
                        code = prefix[code];
                    }
                    first = ((int) suffix[code]) & 0xff;

                    // Add new code to the dictionary
                    if (available >= MAX_STACK_SIZE)
                    {
                        // A full dictionary ends decoding of this frame.
                        break;
                    }
                    pixelStack[top++] = (byte) first;
                    prefix[available] = (short) old_code;
                    suffix[available] = (byte) first;
                    available++;
                    // Widens the code once the next free slot reaches a power of two. Example:
                    // mask 511 and available 512 give mask 1023, code_size 10. Growth stops at 12
                    // bits.
                    if (((available & code_mask) == 0)
                            && (available < MAX_STACK_SIZE))
                    {
                        code_size++;
                        code_mask += available;
                    }
                    old_code = in_code;
                }

                // Pop a pixel off the pixel stack.
                top--;
                // Grows the array when it is full. If no growth is possible, the frame is marked
                // malformed.
                if (pind == pixels.length && !growPixels(npix))
                {
                    status = STATUS_FORMAT_ERROR;
                    break;
                }
                pixels[pind++] = pixelStack[top];
                i++;
            }

            // Zeroes the tail when decoding stopped early or the reused array is longer than this
            // frame.
            for (i = pind; i < pixels.length; i++)
            {
                pixels[i] = 0; // clear missing pixels
            }
        }

        /**
         * Enlarges the pixel array as decoded pixels arrive, up to the frame size.
         */
        private boolean growPixels(long npix)
        {
            // Doubles from 4096, capped at the frame size and at Integer.MAX_VALUE - 8. Example:
            // npix 10,000 grows 0, 4096, 8192, 10,000.
            long size = Math.min(npix, Math.max((long) MAX_STACK_SIZE, (long) pixels.length * 2));
            size = Math.min(size, (long) Integer.MAX_VALUE - 8);
            if (size <= pixels.length)
            {
                return false;
            }
            pixels = Arrays.copyOf(pixels, (int) size);
            return true;
        }

        /**
         * Returns true if an error was encountered during reading/decoding
         */
        protected boolean hasError()
        {
            return status != STATUS_OK;
        }

        /**
         * Initializes or re-initializes reader
         */
        protected void reset()
        {
            status = STATUS_OK;
            frameCount = 0;
            globalColorTable = null;
            localColorTable = null;
        }

        /**
         * Reads a single byte from input.
         *
         * @return the byte read
         */
        protected int readByte()
        {
            // At end of data stream.read() returns -1 without setting an error. Callers see -1 as
            // a value; only an exception marks the status.
            int block = 0;
            try
            {
                block = stream.read();
            }
            catch (Exception e)
            {
                status = STATUS_FORMAT_ERROR;
            }
            return block;
        }

        /**
         * Reads next variable length block from input.
         *
         * @return number of bytes stored in "block"
         */
        protected int readBlock()
        {
            // The length byte is 0 to 255, which fits the 256-byte buffer. A length of 0 or -1
            // reads nothing and returns 0.
            blockSize = readByte();
            int n = 0;
            if (blockSize > 0)
            {
                try
                {
                    int count = 0;
                    // Loops because read may return fewer bytes than requested.
                    while (n < blockSize)
                    {
                        count = stream.read(block, n, blockSize - n);
                        if (count == -1)
                        {
                            break;
                        }
                        n += count;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // A block cut short by end of data marks the stream malformed.
                if (n < blockSize)
                {
                    status = STATUS_FORMAT_ERROR;
                }
            }
            return n;
        }

        /**
         * Reads color table as 256 RGB integer values
         *
         * @param ncolors int number of colors to read
         * @return int array containing 256 colors (packed ARGB with full alpha)
         */
        protected int[] readColorTable(int ncolors)
        {
            // Each color takes 3 bytes. A single read must return them all, or the status becomes
            // an error.
            int nbytes = 3 * ncolors;
            int[] tab = null;
            byte[] c = new byte[nbytes];
            int n = 0;
            try
            {
                n = stream.read(c);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            if (n < nbytes)
            {
                status = STATUS_FORMAT_ERROR;
            }
            else
            {
                // Always 256 entries, so any index byte is in range; unused entries stay 0.
                // Example: r=255, g=0, b=0 packs to 0xFFFF0000.
                tab = new int[256]; // max size to avoid bounds checks
                int i = 0;
                int j = 0;
                while (i < ncolors)
                {
                    int r = ((int) c[j++]) & 0xff;
                    int g = ((int) c[j++]) & 0xff;
                    int b = ((int) c[j++]) & 0xff;
                    tab[i++] = 0xff000000 | (r << 16) | (g << 8) | b;
                }
            }
            return tab;
        }

        /**
         * Main file parser.  Reads GIF content blocks.
         */
        protected void readContents()
        {
            // read GIF file content blocks
            boolean done = false;
            // Runs until the terminator byte or an error. Any other leading byte, including -1 at
            // end of data, marks the stream malformed.
            while (!(done || hasError()))
            {
                int code = readByte();
                switch (code)
                {

                    case 0x2C: // image separator
                        readImage();
                        break;

                    case 0x21: // extension
                        code = readByte();
                        switch (code)
                        {
                            case 0xf9: // graphics control extension
                                readGraphicControl();
                                break;

                            case 0xff: // application extension
                                readBlock();
                                // The first sub-block holds an 11-character application
                                // identifier.
                                String app = "";
                                for (int i = 0; i < 11; i++)
                                {
                                    app += (char) block[i];
                                }
                                if (app.equals("NETSCAPE2.0"))
                                {
                                    readLoopCount();
                                }
                                else
                                {
                                    skipBlocks(); // don't care
                                }
                                break;

                            case 0xfe:// comment extension
                                skipBlocks();
                                break;

                            case 0x01:// plain text extension
                                skipBlocks();
                                break;

                            default: // uninteresting extension
                                skipBlocks();
                        }
                        break;

                    case 0x3b: // terminator
                        done = true;
                        break;

                    default:
                        status = STATUS_FORMAT_ERROR;
                }
            }
        }

        /**
         * Reads Graphics Control Extension values
         */
        protected void readGraphicControl()
        {
            // Disposal comes from bits 2-4, and a value of 0 is treated as 1. The delay is stored
            // in hundredths of a second, so multiplying by 10 gives milliseconds.
            readByte(); // block size
            int packed = readByte(); // packed fields
            disposal = (packed & 0x1c) >> 2; // disposal method
            if (disposal == 0)
            {
                disposal = 1;
            }
            hasTransparency = (packed & 1) != 0;
            delay = readShort() * 10; // delay in milliseconds
            transIndex = readByte(); // transparent color index
            readByte(); // block terminator
        }

        /**
         * Reads GIF file header information.
         */
        protected void readHeader()
        {
            // Reads 6 bytes but checks only the first 3; the version part is not checked.
            String id = "";
            for (int i = 0; i < 6; i++)
            {
                id += (char) readByte();
            }
            if (!id.startsWith("GIF"))
            {
                status = STATUS_FORMAT_ERROR;
                return;
            }

            readLogicalScreen();
            // The global table is read only when the flag is set and the descriptor parsed without
            // error.
            if (gctFlag && !hasError())
            {
                globalColorTable = readColorTable(gctSize);
                if (globalColorTable != null)
                {
                    bgColor = globalColorTable[bgIndex];
                }
            }
        }

        /**
         * Reads next frame image
         */
        protected void readImage()
        {
            // lctSize is 2 raised to (low three bits + 1). Example: bits 7 give 256 entries.
            x = readShort(); // (sub)image position & size
            y = readShort();
            w = readShort();
            h = readShort();

            int packed = readByte();
            lctFlag = (packed & 0x80) != 0; // 1 - local color table flag
            lctSize = (int) Math.pow(2, (packed & 0x07) + 1); // 6-8 - local color table size
            // 3 - sort flag, 4-5 - reserved
            int prev = 0;
            interlace = (packed & 0x40) != 0; // 2 - interlace flag
            if (lctFlag)
            {
                localColorTable = readColorTable(lctSize); // read table
                activeColorTable = localColorTable; // make local table active
            }
            else
            {
                activeColorTable = globalColorTable; // make global table active
                // This compares against the transparent index of the previous control block, if
                // any.
                if (bgIndex == transIndex)
                {
                    bgColor = 0;
                }
            }
            // Temporarily zeroes the transparent color entry; the original is put back after the
            // frame decodes.
            if (hasTransparency && activeColorTable != null)
            {
                prev = activeColorTable[transIndex];
                activeColorTable[transIndex] = 0;
            }
            if (activeColorTable == null)
            {
                status = STATUS_FORMAT_ERROR; // no color table defined
            }

            if (hasError())
            {
                return;
            }

            decodeLzw();
            // Consumes the rest of the image data up to its zero-length block, so the next
            // readByte sees the next block introducer.
            skipBlocks();

            if (hasError())
            {
                return;
            }

            // Counts only frames that decoded without error.
            frameCount++;
            if (hasTransparency)
            {
                activeColorTable[transIndex] = prev;
            }

            resetFrame();
        }

        /**
         * Reads Logical Screen Descriptor
         */
        protected void readLogicalScreen()
        {
            // Screen width and height are 16-bit little-endian values.
            width = readShort(); // logical screen size
            height = readShort();
            int packed = readByte();
            gctFlag = (packed & 0x80) != 0; // 1 : global color table flag
            // 2-4 : color resolution
            // 5 : gct sort flag
            gctSize = 2 << (packed & 7); // 6-8 : gct size
            bgIndex = readByte(); // background color index
            pixelAspectRatio = readByte(); // pixel aspect ratio
        }

        /**
         * Reads the loop count from the NETSCAPE2.0 application extension.
         */
        protected void readLoopCount()
        {
            // Sub-block 1 carries a little-endian 16-bit loop count. Reading continues to the
            // zero-length block so the stream stays aligned.
            do
            {
                readBlock();
                if (block[0] == 1)
                {
                    // loop count sub-block
                    int b1 = ((int) block[1]) & 0xff;
                    int b2 = ((int) block[2]) & 0xff;
                    loopCount = (b2 << 8) | b1;
                }
            } while (blockSize > 0 && !hasError());
        }

        /**
         * Reads next 16-bit value, LSB first
         */
        protected int readShort()
        {
            // read 16-bit value, LSB first
            return readByte() | (readByte() << 8);
        }

        /**
         * Resets frame state for reading next image.
         */
        protected void resetFrame()
        {
            // Saves this frame's values as the previous frame's, then clears per-frame settings so
            // a graphics control block applies only to the image that follows it.
            prevDisposal = disposal;
            prevX = x;
            prevY = y;
            prevW = w;
            prevH = h;
            prevColor = bgColor;

            disposal = 0;
            hasTransparency = false;
            delay = 0;
            localColorTable = null;
        }

        protected int[] localColorTable;

        /**
         * Skips variable length blocks up to and including next zero length block.
         */
        protected void skipBlocks()
        {
            // Stops after a zero-length block, at end of data, or on error.
            do
            {
                readBlock();
            } while (blockSize > 0 && !hasError());
        }

        /**
         * Marks that no previous code exists, at the start of a frame and after every clear code.
         */
        protected static final int NULL_CODE = -1;

    }
}
