package no.lanbefen.areader;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.Gallery;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.ImageGalleryFragment;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloaderService;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.storage.Storage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import stubs.ContentServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in the tests of the app's jobs, what Android would do: the content server
 * replacement, the network, the download service, starting the activities the app starts and
 * running the main looper while the app's threads work.
 */
public final class AppHost {

    private static final List<ActivityController<? extends Activity>> STARTED = new ArrayList<ActivityController<? extends Activity>>();

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Fresh app state on Wi-Fi, with the server and the download service running. */
    public static DownloaderService setUp() throws Exception {
        // A gallery's selection changes as on Android: on the next layout, told to its listener once
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ContentServer.ensureStarted();
        forgetSingletons();
        // the region the user chose on an earlier start
        Provisional.saveCustomerPrefix(app(), "lanbefen");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        network(ConnectivityManager.TYPE_WIFI);
        // One request through the app's network call first, so the splash's timed wait does not
        // include loading the classes of the first request
        URLHelper.getInputStream(app().getString(R.string.url_region)).close();
        DownloaderService service = Robolectric.setupService(DownloaderService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), DownloaderService.class),
                service.onBind(null));
        return service;
    }

    /** The storage and the database helper are kept process-wide; a test starts from its own application's. */
    public static void forgetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[] { DatabaseHelper.class, Storage.class }) {
            Field singleton = type.getDeclaredField(type == Storage.class ? "storage" : "databaseHelper");
            singleton.setAccessible(true);
            singleton.set(null, null);
        }
    }

    /** The issue of the server's issue list with the given catalog number. */
    public static Provisional issue(int catalog) throws Exception {
        for (Provisional provisional : Provisional.getProvisionals(app())) {
            if (provisional.getCatalog() == catalog) {
                return provisional;
            }
        }
        throw new AssertionError("issue " + catalog + " not in the kiosk list");
    }

    /**
     * Has the server answer from a copy of its issues in the folder, with one more: a copy of
     * issue 102 (free) as the given catalog, its content XML changed by edit.
     */
    public static void serveWithIssue(File folder, int catalog, UnaryOperator<String> edit) throws Exception {
        Path issues = new File("stubs/data/issues/lanbefen").toPath();
        Path copy = folder.toPath().resolve("issues/lanbefen");
        try (Stream<Path> files = Files.walk(issues)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = issues.relativize(file).toString();
                for (String target : name.startsWith("102") ? new String[] {name, catalog + name.substring(3)} : new String[] {name}) {
                    Files.createDirectories(copy.resolve(target).getParent());
                    Files.copy(file, copy.resolve(target), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        Path content = copy.resolve(catalog + "/content.xml");
        String xml = new String(Files.readAllBytes(content), StandardCharsets.UTF_8).replace("<catalog>102</catalog>", "<catalog>" + catalog + "</catalog>");
        Files.write(content, edit.apply(xml).getBytes(StandardCharsets.UTF_8));
        ContentServer.useData(folder);
    }

    /** The kiosk's gallery of issues. */
    public static Gallery gallery(KioskActivity kiosk) {
        return ((ImageGalleryFragment) kiosk.getSupportFragmentManager()
                .findFragmentByTag("com.reader.velrotor.gallery_fragment")).getGallery();
    }

    /** The active network: a ConnectivityManager type, or -1 for none. */
    public static void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Starts the activity the intent names. */
    public static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        STARTED.add(0, controller);
        @SuppressWarnings("unchecked")
        T activity = (T) controller.get();
        return activity;
    }

    /** Ends the activities started, newest first, as leaving the app does, which stops their threads. */
    public static void tearDown() {
        for (ActivityController<? extends Activity> controller : STARTED) {
            controller.pause().stop().destroy();
        }
        STARTED.clear();
    }

    /** Starts the launcher activity with the given intent and then the activity it opens. */
    public static <T extends Activity> T launch(Intent intent) throws Exception {
        intent.setComponent(new ComponentName(app(), SplashScreenActivity.class));
        start(intent);
        return start(next());
    }

    /** The next activity the app starts, waited for. */
    public static Intent next() throws Exception {
        return waitFor(() -> shadowOf(app()).getNextStartedActivity());
    }

    /**
     * Runs the main looper, about in step with the clock, until the answer is there (neither null
     * nor false), and returns it; the app works on its own threads meanwhile.
     */
    public static <T> T waitFor(Callable<T> answer) throws Exception {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T value = answer.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("waited 30 s in vain");
    }
}
