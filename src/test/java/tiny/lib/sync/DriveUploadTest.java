/*
 * Runs one Drive upload flow against the local Drive replacement. DriveFileHelper.mkdirs asks
 * GDriveSync for a folder path. The test then plays the sign-in by hand: it builds AuthActivity
 * from the started intent and answers its account picker. After that it saves the same file name
 * twice, checking the bytes on disk each time and the server's item count at the end. Finally it
 * stops the server and checks that the next save reports an error code that maps to the
 * listing-failure message. Each callback result goes into an AtomicReference that await polls
 * while the main looper is idled.
 */
package tiny.lib.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.api.services.drive.model.File;

import fennevio.apps.undelete.util.DriveFileHelper;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import kotlin.Unit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import replacements.DriveReplacement;

/** Found files uploaded to Google Drive (its replacement here) land in the folder path made there; a second upload updates. */
@RunWith(RobolectricTestRunner.class)
public class DriveUploadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The first answer of value that is not null, the main looper idled between tries. */
    static <T> T await(Supplier<T> value) throws InterruptedException {
        // Polls at most 500 times with a 20 ms sleep between tries, so it fails after roughly ten
        // seconds plus the time spent idling.
        for (int i = 0; i < 500; i++) {
            // Idling runs everything posted to the main looper, so callbacks and activity starts
            // posted there happen before the value is read.
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            // Null means "not ready yet", so a supplier whose real answer is null can only end in
            // the timeout.
            if (v != null)
                return v;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void driveUploadMakesTheFolderPathAndUpdatesASecondUpload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        java.io.File root = tmp.newFolder("drive");
        DriveReplacement server = new DriveReplacement(root);
        // Set before any Drive call so that GDriveSync's requests reach the local server rather
        // than the Google endpoint.
        System.setProperty("gdrive.replacement.url", server.url());
        GDriveSync sync = GDriveSync.getInstance();
        AtomicReference<File> folder = new AtomicReference<>();
        // The replacement makes one directory per folder title, so this path becomes
        // root/Undeleter/photos on disk, which the byte check below reads.
        DriveFileHelper.mkdirs(sync, "Undeleter/photos", null, batch -> {
            batch.setOnFileReady(f -> { folder.set(f); return Unit.INSTANCE; });
            return Unit.INSTANCE;
        });

        // sign-in: AuthActivity shows the account picker and hands back the chosen account
        Intent auth = await(() -> shadowOf(app).getNextStartedActivity());
        // Robolectric launches no activity by itself, so AuthActivity is built from the captured
        // intent.
        Activity activity = Robolectric.buildActivity(AuthActivity.class, auth).create().get();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        Thread.sleep(300);
        // No app answers the picker here, so the test delivers RESULT_OK with the account name
        // under AccountManager.KEY_ACCOUNT_NAME. GoogleAuthUtil here gives any account a local
        // token that the replacement accepts.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
        // The id of the folder handed to setOnFileReady becomes the parent of both saves below.
        String folderId = await(folder::get).getId();

        byte[] first = "first version".getBytes(), second = "second, longer version".getBytes();
        // The second payload differs in both content and length, so reading back the file shows
        // whether the second save replaced the first.
        for (byte[] data : new byte[][] {first, second}) {
            // A fresh reference for each round keeps await from returning the previous round's
            // file.
            AtomicReference<File> saved = new AtomicReference<>();
            DriveFileHelper.saveFile(sync, "photo.jpg", folderId, task -> {
                task.setStreamProvider(() -> new ByteArrayInputStream(data));
                task.setOnFileReady(f -> { saved.set(f); return Unit.INSTANCE; });
                return Unit.INSTANCE;
            });
            assertNotNull(await(saved::get));
            assertArrayEquals(data, Files.readAllBytes(new java.io.File(root, "Undeleter/photos/photo.jpg").toPath()));
        }
        // two folders and one file: the second upload updated the first
        assertEquals(3, server.itemCount());

        // with the service gone, the failure comes back as the message the code maps it to
        server.stop();
        // A second save with a new name; only the error callback is set, and it records the
        // numeric code.
        AtomicReference<Integer> error = new AtomicReference<>();
        DriveFileHelper.saveFile(sync, "other.jpg", folderId, task -> {
            task.setStreamProvider(() -> new ByteArrayInputStream(first));
            task.setOnError(code -> { error.set(code); return Unit.INSTANCE; });
            return Unit.INSTANCE;
        });
        // The code goes through toErrorResId to a string resource, and the expected text ties this
        // failure to listing the files.
        assertEquals("Google Drive: could not list the files", app.getString(GDriveSync.toErrorResId(await(error::get))));
    }
}
