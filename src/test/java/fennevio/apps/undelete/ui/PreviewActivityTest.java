/*
 * Builds a raw disk image holding one file of each kind (PNG, PDF, ZIP, EPUB and MP3) at block
 * starts, attaches it to a loop device and runs a deep scan through ScanActivity. It then opens
 * PreviewActivity on the finds. The tests check sharing, where the PNG goes by content URI and the
 * PDF is gated behind the unlock prompt. They also check the ZIP entry list, the EPUB pages, the
 * fallback for a file that can't be read as its kind, and audio preparation. The loop device that
 * scan attaches is detached after each test.
 */
package fennevio.apps.undelete.ui;

import static fennevio.apps.undelete.ui.ScanActivityTest.image;
import static fennevio.apps.undelete.ui.ScanActivityTest.run;
import static fennevio.apps.undelete.ui.ScanActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v24Tag;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.StorageVolume;
import fennevio.apps.undelete.util.FileSystemScanner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.epub.EpubWriter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The previews of found files of each kind, opened from PreviewActivity's intent after a scan of a disk image. */
@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {
    /**
     * Block size in bytes; every file is placed at a multiple of it.
     */
    private static final int BS = 4096;
    /**
     * The kinds written to the image; scan's result array follows this order, and the deep scan is
     * asked for exactly these types.
     */
    private static final FileType[] TYPES = {FileType.PNG, FileType.PDF, FileType.ZIP, FileType.EPUB, FileType.MP3};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Loop device path printed by losetup and kept for detach; it stays null when scan never ran.
     */
    private String loop;
    /**
     * The PNG bytes written into the first slot, kept so share's output can be compared against
     * them.
     */
    private byte[] png;
    /**
     * The scanned volume, handed on to each preview intent.
     */
    private StorageVolume volume;

    /**
     * Two entries, a.txt and dir/b.txt, each holding its own name as text.
     */
    private static byte[] zip() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (String name : new String[] {"a.txt", "dir/b.txt"}) {
                z.putNextEntry(new ZipEntry(name));
                z.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toByteArray();
    }

    /**
     * An EPUB with a title, the PNG as its cover and three HTML sections; it reads png, so scan
     * builds the PNG before calling this.
     */
    private byte[] epub() throws Exception {
        Book book = new Book();
        book.getMetadata().addTitle("Book");
        book.setCoverImage(new Resource(png, "cover.png"));
        for (int i = 0; i < 3; i++) book.addSection("S" + i, new Resource(("<html><body>page " + i + "</body></html>").getBytes(StandardCharsets.UTF_8), "p" + i + ".html"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new EpubWriter().write(book, out);
        return out.toByteArray();
    }

    /** An ID3v2 tag titled "Song" and 30 silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz, 417 bytes each). */
    private static byte[] mp3() throws Exception {
        ID3v24Tag tag = new ID3v24Tag();
        tag.setTitle("Song");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag.toBytes());
        // 417 is 144 × 128000 / 44100 ≈ 417.96, truncated; only the four header bytes are set and
        // the rest of each frame stays zero.
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xff; frame[1] = (byte) 0xfb; frame[2] = (byte) 0x90; frame[3] = (byte) 0x40;
        for (int i = 0; i < 30; i++) out.write(frame);
        return out.toByteArray();
    }

    /** Scans a raw image holding one file of each of TYPES at block starts and returns the found files in TYPES' order. */
    private FileObject[] scan() throws Exception {
        png = image("png", 40, 30);
        // The slot order matches TYPES: PNG, PDF, ZIP, EPUB, MP3.
        byte[][] files = {png, "%PDF-1.4\n1 0 obj <<>> endobj\ntrailer <<>>\n%%EOF\r\n".getBytes(StandardCharsets.US_ASCII), zip(), epub(), mp3()};
        File disk = tmp.newFile("disk.img");
        try (RandomAccessFile f = new RandomAccessFile(disk, "rw")) {
            // 128 blocks of 4096 bytes; file i starts at block 2 + 16i, so the five files sit at
            // blocks 2, 18, 34, 50 and 66, with 16 blocks each.
            f.setLength(128 * BS);
            for (int i = 0; i < files.length; i++) {
                f.seek((long) (2 + 16 * i) * BS);
                f.write(files[i]);
            }
        }
        // losetup -f --show attaches the image to the first free loop device and prints its path.
        loop = run("losetup", "-f", "--show", disk.getPath());
        volume = new StorageVolume(loop, tmp.getRoot().getPath(), "raw");
        // Building ScanActivity starts the scan; its finds appear in the scanner singleton's list
        // while it runs.
        Robolectric.buildActivity(ScanActivity.class, ScanActivity.ScanIntents.newIntent(volume, true, Arrays.asList(TYPES))).setup();
        List<FileObject> found = FileSystemScanner.Companion.getInst().getFileList();
        FileObject[] byType = new FileObject[TYPES.length];
        // Polls until every type has a find.
        waitFor(() -> {
            // Iterates a copy, so finds the scan adds in the meantime don't disturb the loop.
            for (FileObject o : new ArrayList<>(found)) {
                int i = Arrays.asList(TYPES).indexOf(o.getFileType());
                // Keeps the find with the lowest start block for each type, so a later match of
                // the same type further into the image doesn't replace the file written for it.
                if (i >= 0 && (byType[i] == null || o.getStartBlock() < byType[i].getStartBlock())) byType[i] = o;
            }
            return !Arrays.asList(byType).contains(null);
        });
        return byType;
    }

    @After
    public void detach() throws Exception {
        // Detaches the loop device whatever the test's outcome; skipped when scan never attached
        // one.
        if (loop != null) run("losetup", "-d", loop);
    }

    private PreviewActivity preview(FileObject file) {
        // The preview intent carries the find and the scanned volume.
        return Robolectric.buildActivity(PreviewActivity.class, PreviewActivity.factory.createIntent(file, volume)).setup().get();
    }

    /** The intent the share action hands on, as the share item's chooser holds it. */
    private static Intent shared(PreviewActivity activity) throws Exception {
        // ActivityChooserModel is loaded by name and called reflectively. Its static get returns
        // the model kept for a history file name, here share_history.xml, and getIntent returns
        // the intent last set on it.
        Class<?> model = Class.forName("android.support.v7.widget.ActivityChooserModel");
        Object history = model.getMethod("get", android.content.Context.class, String.class).invoke(null, activity, "share_history.xml");
        return (Intent) model.getMethod("getIntent").invoke(history);
    }

    @Test
    public void shareHandsTheImageByUriAndAsksToUnlockForOtherFiles() throws Exception {
        FileObject[] files = scan();
        PreviewActivity image = preview(files[0]);
        // Idling lets the preview set up its share intent before the intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent send = shared(image);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = image.getContentResolver().openInputStream(uri)) {
            // Only the leading png.length bytes are compared, as the file read back can run on
            // past the image.
            assertArrayEquals(png, Arrays.copyOf(in.readAllBytes(), png.length));
        }

        PreviewActivity pdf = preview(files[1]);
        // For a PDF, the share menu item raises the unlock prompt instead of sharing.
        assertTrue(shadowOf(pdf).clickMenuItem(R.id.menu_item_share_fake));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(pdf.getString(R.string.message_unlock_features), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No new dialog follows and no activity starts, because the purchase is not made.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == prompt);
        assertNull(shadowOf(pdf).getNextStartedActivity());
    }

    @Test
    public void zipListsEntriesEpubShowsCoverAndPagesAndAnUnreadableFileNoPreview() throws Exception {
        FileObject[] files = scan();
        ListView entries = preview(files[2]).findViewById(R.id.listView);
        // The ZIP preview lists both entries in the order they were written.
        waitFor(() -> entries.getAdapter() != null && entries.getAdapter().getCount() == 2);
        assertEquals("dir/b.txt", entries.getAdapter().getItem(1));

        ViewPager pages = preview(files[3]).findViewById(R.id.viewPager);
        // the cover, then the sections after the first
        waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 3);

        // a file that can't be read as its kind: the PDF taken for a zip has no entries, so no preview
        files[1].setFileType(FileType.ZIP);
        TextView none = preview(files[1]).findViewById(R.id.noPreviewText);
        waitFor(() -> none.getVisibility() == View.VISIBLE);
        assertEquals(none.getContext().getString(R.string.no_preview_failed), none.getText().toString());
    }

    @Test
    public void audioComesUpPreparedWithItsDetails() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Gives every data source a default media info so the shadow player can prepare, and
        // collects each player's shadow as it is created.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        FileObject[] files = scan();
        PreviewActivity audio = preview(files[4]);
        TextView details = audio.findViewById(R.id.textOverflow);
        // The details text fills in from the MP3's ID3 title, Song.
        waitFor(() -> details.getText().toString().contains("Song"));
        // The first player created is the one the preview prepared.
        assertEquals(ShadowMediaPlayer.State.PREPARED, players.get(0).getState());
        assertEquals(View.VISIBLE, audio.findViewById(R.id.previewFrame).getVisibility());
    }
}
