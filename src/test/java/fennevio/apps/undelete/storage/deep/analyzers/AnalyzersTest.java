/*
 * Builds a file of each type in memory and places it at the start of the second block of a fake
 * device. The tests check that its analyzer finds the file with the right type and size, and that
 * damaged or cut files are not reported whole. device wraps a byte array as a FileSystem. scan
 * lays out the image and runs detectStructure, then validateData, on the file's first block. mp3
 * and mp4 write minimal files whose sizes follow from their headers.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import static fennevio.apps.undelete.ui.ScanActivityTest.image;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import fennevio.apps.undelete.storage.DeepScanFileObject;
import fennevio.apps.undelete.storage.FileSystem;
import fennevio.apps.undelete.storage.FileType;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each analyzer finds its file at the start of a block of a device, with its type and size. */
@RunWith(RobolectricTestRunner.class)
public class AnalyzersTest {
    private static final int BS = 4096;
    private final Context context = RuntimeEnvironment.getApplication();

    /** A device of blocks: one of other data, then the file, then free (zero) blocks. */
    static FileSystem device(byte[] image) {
        // Only getBlockSize, getBlocksCount and readBlock answer, and every other method returns
        // null. readBlock copies block a[0] into buffer a[1].
        return (FileSystem) Proxy.newProxyInstance(FileSystem.class.getClassLoader(), new Class<?>[]{FileSystem.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "getBlockSize": return BS;
                case "getBlocksCount": return (long) image.length / BS;
                case "readBlock":
                    System.arraycopy(image, (int) ((long) a[0] * BS), a[1], 0, BS);
                    return true;
                default: return null;
            }
        });
    }

    /** Runs detect then validate, as the deep scan does; null when the file is not reported. */
    static DeepScanFileObject scan(FileAnalyzer analyzer, byte[] file) throws Exception {
        // The image is one block of filler, then the file, then zeros. 3 + file.length / BS blocks
        // always leaves a zero block after the file. For example, a 5000-byte file gives 4 blocks,
        // with the file in blocks 1 and 2.
        byte[] image = new byte[BS * (3 + file.length / BS)];
        Arrays.fill(image, 0, BS, (byte) 0x5a);
        System.arraycopy(file, 0, image, BS, file.length);
        DeepScanFileObject o = new DeepScanFileObject(1, 0);
        o.setDevice(device(image));
        byte[] buf = Arrays.copyOfRange(image, BS, 2 * BS);
        // validateData runs only when detectStructure accepts the block, because &&
        // short-circuits.
        return analyzer.detectStructure(o, buf, 0) && analyzer.validateData(o, buf, 0) ? o : null;
    }

    static void assertFound(FileType type, long size, DeepScanFileObject o) {
        assertNotNull(type + " not found", o);
        assertEquals(type, o.getFileType());
        assertEquals(type + " size", size, o.getSize());
    }

    static byte[] mp3(int frames) {
        // 25 bytes of ID3v2 tag come first: the 10-byte header, then a 15-byte TIT2 frame made of
        // 10 header bytes, an encoding byte and "Song".
        ByteBuffer b = ByteBuffer.allocate(25 + 417 * frames);
        b.put("ID3".getBytes()).put(new byte[]{3, 0, 0, 0, 0, 0, 15});          // ID3v2.3, 15 bytes of frames
        b.put("TIT2".getBytes()).putInt(5).putShort((short) 0).put((byte) 0).put("Song".getBytes());
        for (int i = 0; i < frames; i++) {
            b.put(new byte[]{(byte) 0xff, (byte) 0xfb, (byte) 0x90, 0x00});     // MPEG1 layer III, 128 kbit/s, 44.1 kHz: 417 bytes
            // Each frame is its 4-byte header plus 413 zero bytes, since 144 × 128000 / 44100
            // rounds down to 417.
            b.position(b.position() + 413);
        }
        return b.array();
    }

    /** ftyp, moov (mvhd, and a track whose chunk offset table names two chunks in mdat), mdat. */
    public static byte[] mp4() {
        // 1237 bytes in all. ftyp takes 24, moov takes 205 from offset 24, and mdat takes 1008
        // from offset 229. So mdat's data starts at 237, the first chunk offset, and 737 lies 500
        // bytes into it.
        ByteBuffer b = ByteBuffer.allocate(1237);
        b.putInt(24).put("ftypisom".getBytes()).putInt(512).put("isommp41".getBytes());
        b.putInt(205).put("moov".getBytes()).putInt(108).put("mvhd".getBytes()).putInt(0);
        // mvhd: timescale 1000 and duration 5000 make five seconds, followed by rate 1.0 (16.16)
        // and volume 1.0 (8.8) in fixed point.
        b.putInt(0).putInt(0).putInt(1000).putInt(5000).putInt(0x10000).putShort((short) 0x100).position(b.position() + 10);
        for (int m : new int[]{0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000}) b.putInt(m);
        b.position(b.position() + 24).putInt(2);
        b.putInt(89).put("trak".getBytes()).putInt(81).put("mdia".getBytes());
        b.putInt(33).put("hdlr".getBytes()).putInt(0).putInt(0).put("meta".getBytes()).position(b.position() + 13);
        b.putInt(40).put("minf".getBytes()).putInt(32).put("stbl".getBytes());
        b.putInt(24).put("stco".getBytes()).putInt(0).putInt(2).putInt(237).putInt(737);
        b.putInt(1008).put("mdat".getBytes());
        return b.array();
    }

    @Test
    public void findsEachTypeWithItsSize() throws Exception {
        byte[] jpg = image("jpg", 40, 30), png = image("png", 40, 30), gif = image("gif", 40, 30), bmp = image("bmp", 40, 30);
        assertFound(FileType.JPG, jpg.length, scan(new JpgAnalyzer(context), jpg));
        assertFound(FileType.PNG, png.length, scan(new PngAnalyzer(context), png));
        assertFound(FileType.GIF, gif.length, scan(new GifAnalyzer(context), gif));
        assertFound(FileType.BMP, bmp.length, scan(new BmpAnalyzer(context), bmp));

        // The expected size includes the CR LF after %%EOF.
        byte[] pdf = "%PDF-1.4\n1 0 obj <<>> endobj\ntrailer <<>>\n%%EOF\r\n".getBytes(StandardCharsets.US_ASCII);
        assertFound(FileType.PDF, pdf.length, scan(new PdfAnalyzer(context), pdf));

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("readme.txt"));
            z.write("some text, some text, some text".getBytes());
        }
        assertFound(FileType.ZIP, zip.size(), scan(new ZipAnalyzer(context), zip.toByteArray()));

        byte[] mp3 = mp3(20);
        assertFound(FileType.MP3, mp3.length, scan(new Mp3Analyzer(context), mp3));

        ByteBuffer wav = ByteBuffer.allocate(1044).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The RIFF size 1036 is the file's 1044 bytes less the 8 bytes of "RIFF" and the size
        // itself. fmt describes mono 8 kHz 8-bit PCM, followed by 1000 data bytes.
        wav.put("RIFF".getBytes()).putInt(1036).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(1000);
        // The data and the blocks after it are all zero, so 1044 can only come from the header
        // sizes.
        assertFound(FileType.WAV, 1044, scan(new RiffAnalyzer(context), wav.array()));

        byte[] mp4 = mp4();
        assertFound(FileType.MP4, mp4.length, scan(new Mp4Analyzer(context), mp4));
    }

    @Test
    public void truncatedOrCorruptFileIsNotReportedWhole() throws Exception {
        byte[] png = image("png", 40, 30);
        // Cutting 12 bytes removes exactly the IEND chunk, which is 4 bytes each of length, type
        // and CRC.
        assertNull(scan(new PngAnalyzer(context), Arrays.copyOf(png, png.length - 12)));   // no IEND
        png[png.length / 2] ^= 0x55;                                                       // a chunk's CRC fails
        assertNull(scan(new PngAnalyzer(context), png));

        byte[] gif = image("gif", 40, 30);
        assertNull(scan(new GifAnalyzer(context), Arrays.copyOf(gif, gif.length / 2)));

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("a.bin"));
            z.write(new byte[5000]);
        }
        // Only the first 40 bytes remain, well short of the central directory at the archive's
        // end.
        assertNull(scan(new ZipAnalyzer(context), Arrays.copyOf(zip.toByteArray(), 40)));

        // the frames that are whole, and no more
        byte[] mp3 = Arrays.copyOf(mp3(20), 25 + 417 * 12 + 2);
        // 25 + 417 × 12 = 5029: twelve whole frames, leaving out the 2 bytes of the thirteenth.
        assertFound(FileType.MP3, 25 + 417 * 12, scan(new Mp3Analyzer(context), mp3));

        byte[] wav = ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes()).putInt(0x7f000000).put("WAVE".getBytes()).array();
        // 0x7f000000 is 2130706432 bytes, far past the 44 bytes here and the device's 3 blocks.
        assertNull(scan(new RiffAnalyzer(context), wav));                                  // bigger than any WAV
    }
}
