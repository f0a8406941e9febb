package stubs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;

import com.velrotor.reader.R;
import com.velrotor.reader.model.network.URLHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the app, with Robolectric in the place of Android: starts the
 * content server replacement, launches the manifest's launcher activity with the MAIN/LAUNCHER
 * intent, runs the main looper in step with the clock, follows every activity the app starts, and
 * prints each one's name and saves a picture of its screen as target/screens/N-Name.png. The
 * picture is taken the way Android composes a window (PixelCopy, rendered in hardware mode), as
 * the app draws its covers in hardware layers.
 * Not a test (no *Test name); run it with
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /** How long an activity may run, in real time, before it is pictured if it starts no other. */
    private static final long SETTLE_MILLIS = 8000;

    @Test
    public void start() throws Exception {
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware");
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ContentServer.ensureStarted();
        Application app = RuntimeEnvironment.getApplication();
        // One request through the app's network call first, so the splash's timed wait does not
        // include loading the classes of the first request
        URLHelper.getInputStream(app.getString(R.string.url_region)).close();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        File screens = new File("target/screens");
        screens.mkdirs();

        for (int n = 1; intent != null; n++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            System.out.println("Started " + type.getName());

            Intent next = null;
            for (long end = System.currentTimeMillis() + SETTLE_MILLIS; next == null && System.currentTimeMillis() < end; ) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                next = shadowOf(app).getNextStartedActivity();
            }

            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            PixelCopy.request(activity.getWindow(), bitmap, result -> { }, new Handler(Looper.getMainLooper()));
            shadowOf(Looper.getMainLooper()).idle();
            File picture = new File(screens, n + "-" + type.getSimpleName() + ".png");
            try (OutputStream out = new FileOutputStream(picture)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved as " + picture.getPath());
            intent = next;
        }
    }
}
