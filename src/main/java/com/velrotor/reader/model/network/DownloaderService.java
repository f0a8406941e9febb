package com.velrotor.reader.model.network;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.AuthActivity;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.fragments.dialogs.AlertDialogFragment;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateParser;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.network.DownloadUtilities;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import no.lanbefen.areader.LoginActivity;

/**
 * <p>Service running the catalog downloads in the background.</p>
 *
 * <p>It keeps the running {@link DownloadCatalogTask} of each catalog, by the catalog's database
 * id, and answers the questions of the activities bound to it through {@link Client}.</p>
 */
public class DownloaderService extends Service {

    private static final String TAG = DownloaderService.class.toString();

    private static final String EXTRA_CATALOG = "com.velrotor.reader.catalog";
    private static final String EXTRA_VERSION = "com.velrotor.reader.version";
    private static final String EXTRA_AUTHENTICATE = "com.velrotor.reader.authenticate_parser";

    /**
     * The service while it exists, so a download can be handed to it directly.
     */
    private static volatile DownloaderService runningService = null;

    private final IBinder binder = new LocalBinder(this);
    private final Map<Long, DownloadCatalogTask> tasks = new ConcurrentHashMap<Long, DownloadCatalogTask>();
    /**
     * Catalogs whose task ended after their first page could be shown.
     */
    private final Set<Long> readyCatalogs = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        runningService = this;
    }

    @Override
    public void onDestroy() {
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_CATALOG)) {
            startTask((CatalogID) intent.getSerializableExtra(EXTRA_CATALOG), intent.getIntExtra(EXTRA_VERSION, 0),
                    (AuthenticateParser) intent.getSerializableExtra(EXTRA_AUTHENTICATE));
        }
        return START_NOT_STICKY;
    }

    /**
     * Start downloading a catalog in the service.
     *
     * @param catalogID the catalog, stored in the database
     * @param version the version of the catalog already stored
     * @param displayMetrics of the screen the catalog is downloaded for
     * @param authenticateParser the page file locations the server gave
     */
    public static void startDownloadService(Context context, final CatalogID catalogID, final int version, DisplayMetrics displayMetrics,
            final AuthenticateParser authenticateParser) {
        Intent intent = new Intent(context, DownloaderService.class);
        final DownloaderService service = runningService;
        if (service == null) {
            intent.putExtra(EXTRA_CATALOG, catalogID);
            intent.putExtra(EXTRA_VERSION, version);
            intent.putExtra(EXTRA_AUTHENTICATE, authenticateParser);
        } else {
            // Tasks are started on the main thread
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.startTask(catalogID, version, authenticateParser);
                }
            });
        }
        // Keeps the service running while it downloads, also when no activity is bound
        context.startService(intent);
    }

    private void startTask(CatalogID catalogID, int version, AuthenticateParser authenticateParser) {
        DownloadCatalogTask task = new DownloadCatalogTask(this, Screen.getThumbnailKind(getResources()), authenticateParser, version, handler);
        readyCatalogs.remove(catalogID.getDatabaseID());
        tasks.put(catalogID.getDatabaseID(), task);
        task.execute(catalogID);
    }

    /**
     * @return the number of downloads running
     */
    public int getRunningTask() {
        int running = 0;
        for (DownloadCatalogTask task : tasks.values()) {
            if (task.isRunning()) {
                running++;
            }
        }
        return running;
    }

    /**
     * Cancel the download of a catalog. The task stops after the page it is downloading.
     *
     * @return true if a download was cancelled
     */
    public boolean cancelDownloadCatalogTask(long catalogID) {
        DownloadCatalogTask task = tasks.get(catalogID);
        return task != null && task.cancel(false);
    }

    public boolean isDownloaderTaskRunning(long catalogID) {
        DownloadCatalogTask task = tasks.get(catalogID);
        return task != null && task.isRunning();
    }

    /**
     * @return true if the first page of the catalog can be shown
     */
    public boolean isCatalogReadyToDownload(long catalogID) {
        DownloadCatalogTask task = tasks.get(catalogID);
        return task != null ? task.isReadyToShowPage() : readyCatalogs.contains(catalogID);
    }

    /**
     * @return the bytes downloaded of the catalog, 0 when it isn't downloading
     */
    public int getDownloaderCatalogProgress(CatalogID catalog) {
        DownloadCatalogTask task = tasks.get(catalog.getDatabaseID());
        return task == null ? 0 : task.getProgress();
    }

    /**
     * Called by a task when it ends.
     */
    public void removeTask(long catalogID) {
        DownloadCatalogTask task = tasks.remove(catalogID);
        if (task != null && task.isReadyToShowPage()) {
            readyCatalogs.add(catalogID);
        }
    }

    /**
     * <p>What a tap on a kiosk cover runs, off the main thread.</p>
     *
     * <p>It starts the download of the issue and opens it in the reader at the page once its first
     * page is there. When the server refuses the issue it offers the purchase, if billing is
     * supported and the issue can be bought, asks for a login when no credentials are stored, or
     * else shows the server's message.</p>
     */
    public static class StartDownloadService implements Runnable {

        private final SoftReference<AbstractServerActivity> activitySoftReference;
        private final Provisional provisional;
        private final boolean billingSupported;
        private final int page;

        public StartDownloadService(AbstractServerActivity activity, Provisional provisional, boolean billingSupported) {
            this(activity, provisional, billingSupported, 1);
        }

        public StartDownloadService(AbstractServerActivity activity, Provisional provisional, boolean billingSupported, int page) {
            this.activitySoftReference = new SoftReference<AbstractServerActivity>(activity);
            this.provisional = provisional;
            this.billingSupported = billingSupported;
            this.page = page;
        }

        @Override
        public void run() {
            final AbstractServerActivity activity = activitySoftReference.get();
            if (activity == null) {
                return;
            }
            final StringBuilder message = new StringBuilder();
            boolean started = false;
            try {
                started = DownloadUtilities.startDownloadService(activity, provisional, message);
            } catch (IOException e) {
                Log.w(TAG, activity.getString(R.string.log_error_reading_data), e);
            }
            final boolean startReader = started;
            activity.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    activity.setSpinnerState(false);
                    if (startReader) {
                        new SpreadActivity.StartSpreadActivity(activity, provisional, null, page).run();
                    } else if (message.length() > 0) {
                        // Refused by the server: the network errors have been shown already
                        refused(activity, message.toString());
                    }
                }
            });
        }

        private void refused(Activity activity, String message) {
            if (billingSupported && !provisional.getProducts().isEmpty()) {
                AuthActivity.startAuthActivity(activity, provisional);
            } else if (!LoginActivity.loginInformationTyped(activity)) {
                LoginActivity.startLoginActivity(activity, provisional);
            } else {
                AlertDialogFragment error = AlertDialogFragment.newInstance("DOWNLOAD_REFUSED_DIALOG", R.string.error, message, R.string.ok);
                error.show(((AbstractServerActivity) activity).getSupportFragmentManager(), "DOWNLOAD_REFUSED_DIALOG");
            }
        }
    }
}
