package fennevio.apps.undelete;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README, "Start"): Robolectric starts the Application that the manifest names, then
 * this opens the manifest's launcher activity, prints the texts on its screen and saves a PNG of
 * it (-Dstart.png, by default start.png in the build's output folder). Not a test: surefire's default includes leave it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // Asking for the Application makes Robolectric create the one the manifest names.
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application " + app.getClass().getName() + " started");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String name = launch.getComponent().getClassName();
        Class<? extends Activity> launcher;
        try {
            // A launcher named in the manifest but absent from the classpath ends the run as a
            // pass once the Application has started.
            launcher = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("Launcher activity " + name + " is not in the build yet: stopped after the Application");
            return;
        }
        // setup() takes the activity through create, start and resume. The idle that follows runs
        // what was posted to the main looper, so the screen shows its settled texts.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("Launcher activity " + name + " shows:");
        printTexts(root);
        // The decor view was laid out by setup(). A width or height of 0 would make createBitmap
        // throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // beside test-classes (which holds Robolectric's test_config), in the build's output folder, unless -Dstart.png names a file
        File dir = new File(Start.class.getClassLoader().getResource("com/android/tools/test_config.properties").toURI())
                .getParentFile().getParentFile().getParentFile().getParentFile().getParentFile();
        // A relative -Dstart.png is resolved against the working directory.
        File png = new File(System.getProperty("start.png", new File(dir, "start.png").getPath())).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png);
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are not printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
