/*
 * Uploads 70000 pseudo-random bytes through FileUploadHelper and DropboxManager to the local
 * Dropbox replacement, then compares the stored file with the source. Success and failure write
 * into the same reference, so a failed upload ends the wait with its error code, and the equality
 * check shows that code. Sign-in is driven by building AuthActivity from the intent the manager
 * starts; the AndroidAuthSession here reports success at once.
 */
package tiny.lib.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tiny.lib.sync.DriveUploadTest.await;

import android.app.Application;
import android.content.Intent;


import fennevio.apps.undelete.util.FileUploadHelper;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import replacements.DropboxReplacement;

/** A found file uploaded to Dropbox (its replacement here) arrives byte for byte, signed in through AuthActivity. */
@RunWith(RobolectricTestRunner.class)
public class DropboxUploadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void dropboxUploadArrivesByteForByte() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DropboxReplacement server = new DropboxReplacement(tmp.newFolder("dropbox"));
        // The AndroidAuthSession here reads this when it hands out its HTTP client, then routes
        // every SDK request to this server.
        System.setProperty("dropbox.replacement.url", server.url());
        byte[] data = new byte[70000];
        // Seed 1 gives the same bytes on every run.
        new Random(1).nextBytes(data);
        AtomicReference<Object> done = new AtomicReference<>();
        // The request path /1/files_put/sandbox/Undeleter/photo.jpg is stored by the replacement
        // under root/sandbox/Undeleter/photo.jpg.
        FileUploadHelper.upload(DropboxManager.getInstance(), "/Undeleter/photo.jpg", task -> {
            task.setStreamProvider(() -> new ByteArrayInputStream(data));
            task.setSize(() -> (long) data.length);
            task.setOnComplete(() -> { done.set("ok"); return Unit.INSTANCE; });
            // Storing the error code where "ok" would go lets await return on failure too, instead
            // of timing out.
            task.setOnError(code -> { done.set(code); return Unit.INSTANCE; });
            return Unit.INSTANCE;
        });

        // sign-in: the manager opens AuthActivity, which comes back to the app signed in
        Intent auth = await(() -> shadowOf(app).getNextStartedActivity());
        Thread.sleep(300);
        // Takes the activity through pause and a second resume, the steps of coming back from a
        // sign-in screen.
        Robolectric.buildActivity(AuthActivity.class, auth).create().resume().pause().resume();

        assertEquals("ok", await(done::get));
        // Reads tmp/dropbox/sandbox/Undeleter/photo.jpg, the app-folder root that the upload path
        // lands in.
        assertArrayEquals(data, Files.readAllBytes(server.fileOf("sandbox", "Undeleter/photo.jpg").toPath()));
        server.stop();
    }

}
