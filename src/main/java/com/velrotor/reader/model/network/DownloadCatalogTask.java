package com.velrotor.reader.model.network;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.parsers.AuthenticateParser;
import com.velrotor.reader.model.content.parsers.CatalogContentParser;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.ThreadUtilities;
import com.velrotor.reader.utilities.storage.OnlineStorage;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * <p>Task for updating the Android Database asynchronously with a 
 * catalog.</p>
 * 
 *
 *
 */
public class DownloadCatalogTask extends AsyncTask<CatalogID, Integer, Integer> {
    
    private final static String TAG = DownloadCatalogTask.class.toString();
    
    private Notification notification;
    private NotificationManager notificationManager;
    private final Context context;
    private final DownloaderService service;
    private CatalogID catalogID;
    private Bitmaps thumbnail;
    private String[] remoteURLs;
    private int[] localFileNameFormats;
    private int bytes;
    private int progress = 0;
    private boolean isRunning = false;
    private boolean networksError = false;
    private boolean noSpace = false;
    private Storage storage;
    private float megaBytes;
    private final Handler handler;
    /**
     * Determines if the first page can be shown to the user.
     * This is a field which has to be checked repeatedly
     * until it returns true.
     * 
     */
    private boolean isReadyToShowPage = false;
    private int oldVersion;


    /**
     * <p>Initializes a new DownloadCatalogTask without
     * a catalogID or a layout bias.</p>
     * 
     * @param service where we can get a context
     * @param bitmaps 
     * @param authenticateParser 
     */
    public DownloadCatalogTask(DownloaderService service, Bitmaps bitmaps, AuthenticateParser authenticateParser, int catalogVersion, Handler handler) {
        this.context = service.getApplicationContext();
        this.service = service;
        this.oldVersion = catalogVersion;
        this.handler = handler;
        storage = Storage.getStorage(context);
        initialize(catalogVersion, bitmaps);
        // Parallel to localFileNameFormats: entry i downloads into the local file of entry i. The order
        // vector, backdrop, teaser, archive must match vector, no-text page, thumbnail, large
        // archive.
        this.remoteURLs = new String[] {
                authenticateParser.getVector(),
                authenticateParser.getBackdrop(),
                authenticateParser.getTeaser(),
                authenticateParser.getArchive()
        };
    }

    private void initialize(int catalogVersion, Bitmaps bitmaps) {
        this.thumbnail = bitmaps;
        this.oldVersion = catalogVersion;
        storage = Storage.getStorage(context);
        // Index 2 is the current thumbnail size. downloadPageFiles turns each value back into a
        // Bitmaps with Bitmaps.getBitmap.
        this.localFileNameFormats = new int[] {
                R.string.local_vector_format,
                R.string.local_no_text_page,
                bitmaps.getValue(),
                R.string.local_archive_large
        };
        /*
         * 
         * Setup fields for giving feedback to user.
         */
        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notification = new Notification();
    }



    @Override
    protected Integer doInBackground(CatalogID... catalogIDs) { 
        isRunning = true;
        int mb = context.getResources().getInteger(R.integer.bytes_in_megabyte);
        // Only the first CatalogID is used; any others are ignored.
        this.catalogID = catalogIDs[0];
        int startAtPage = catalogID.calculateFirstNonDownloadedSetOfFiles(context, thumbnail);
        // -1 means every page already exists. onPostExecute checks for -1 to suppress the
        // "downloaded" notification.
        if (startAtPage == -1) {
            // If all pages already exist we don't need to
            // continue with a downloading task
            return startAtPage;
        }
        int totalPages = catalogID.getPages();
        bytes = catalogID.getBytes();
        megaBytes = (float) bytes / (float) mb;
        // Integer division, for example 10,000,000 bytes over 48 pages gives 208,333 bytes per
        // page. A catalog with 0 pages would throw ArithmeticException here.
        int bytesPerPages = bytes / totalPages;
        // Estimate only: starting at page 5 with 208,333 bytes per page shows 1,041,665 bytes as
        // already done.
        int startAtByte = startAtPage * bytesPerPages;
        progress = startAtByte;
        notification.icon = R.drawable.icon;
        notification.when = System.currentTimeMillis();
        notification.tickerText = context.getString(R.string.downloading_catalog, context.getString(R.string.app_name));
        setupNotification(catalogID);
        updateNotification(catalogID, startAtByte);
        // The database ID, cast to int, is the notification ID. The completion notice in
        // onPostExecute reuses it and so replaces the progress notice.
        notificationManager.notify((int) catalogID.getDatabaseID(), notification);
        // Only a download starting at page 1 fetches the content XML and blocks until page 1 is
        // available. Resumed downloads skip both.
        if ( startAtPage == 1) {
            /*
             * Download the content and wait for the first page
             * before continuing with the rest of the catalog.
             */
            prepareCatalogForShowing();
            startAtPage++;
        }
        /* After this wait and sleep dance, the first page is here.
         */
        isReadyToShowPage = true;
        startAtByte = startAtPage * bytesPerPages;
        updateNotification(catalogID, startAtByte);
        notificationManager.notify((int) catalogID.getDatabaseID(), notification);
        // Returns 0, not -1, so onPostExecute can still post the completion notification although
        // no page was written.
        if (!storage.isStorageWritable()) {
            return 0;
        }
        DatabaseHelper helper = DatabaseHelper.getDatabaseHelper(context);
        // Reloaded because downloadXML may have deleted or updated the catalog row, so the stored
        // values, including the database ID, can differ from the passed-in object.
        catalogID = helper.getCatalog(catalogID.getCustomer(), catalogID.getCatalog());    
        for (int currentPage = startAtPage; currentPage <= totalPages; currentPage ++) {
            try {
                downloadPageFiles(currentPage);
            } catch (IOException e) {
                Log.e(TAG, context.getString(R.string.log_error_writing_data), e);
                // Full storage is recognised only by this message text. noSpace then takes
                // precedence over the network toast in onPostExecute.
                if ("No space left on device".equals(e.getMessage())) {
                    noSpace = true;
                }
                networksError = true;
                break;
            }
            publishProgress(bytesPerPages*currentPage);
            // Cancellation is only checked between pages, so the current page finishes first. A
            // cancelled AsyncTask does not get onPostExecute, so the notification and the service
            // entry are cleared here.
            if (this.isCancelled()) {
                notificationManager.cancel((int) catalogID.getDatabaseID());
                service.removeTask(catalogID.getDatabaseID()); 
                isRunning = false;
                break;
            }
        }
        return totalPages - startAtPage;
    }
    
    
    /**
     * Publish the increased byte size for feedback purposes
     * 
     * 
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        progress = values[0];
        Log.d(TAG, context.getString(R.string.log_debug_downloaded_progress, progress, bytes));
        updateNotification(catalogID, values[0]);
        notificationManager.notify((int) catalogID.getDatabaseID(), notification);
    }
     
    @Override
    protected void onPostExecute(Integer result) {

        // The progress notification is removed first. It may then be replaced by the completion
        // notice under the same ID.
        notificationManager.cancel((int) catalogID.getDatabaseID());
        String catalogRead = ReaderPreferenceUtilities.getPreferencesString(context, "catalog_read_key");

        /*
         * Notify the user if we have downloaded something new 
         * or if this was the first time we downloaded.
         */
        if (noSpace) {
            showToast(R.string.no_space_available);
        } else if (networksError) {
            showToast(R.string.network_error);
        } else if (!catalogID.getPayload().equals(catalogRead) && 
                result.intValue() != -1) {
            String message = context.getString(R.string.downloaded_catalog_with_name, catalogID.getCustomer());
            String contentTitle = context.getString(R.string.app_name);
            PendingIntent contentIntent = SpreadActivity.createPendingIntent(context, catalogID, true);
            Notification notification = Compatibility.get().createNotification(context, R.drawable.icon,
                    contentTitle, message, System.currentTimeMillis(), contentIntent);
            notificationManager.notify((int) catalogID.getDatabaseID(), notification);
        }
        /*
         * Remove this task from the queue.
         */
        service.removeTask(catalogID.getDatabaseID());
        isRunning = false;
    }
    
    /**
     * 
     * @return amount of bytes downloaded so far
     */
    public int getProgress() {
        return progress;
    }
    
    /**
     * <p>
     * Check if this task is currently running.
     * </p>
     * 
     * @return the running state
     */
    public boolean isRunning() {
        return isRunning;
    }


    /**
     * Check if this catalog has downloaded the first page,
     * so it can be shown to the user.
     * 
     * @return true if a page can be shown to the user, and false if not.
     */
    public boolean isReadyToShowPage() {
        return isReadyToShowPage;
    }

    
    private void showToast(final int message) {
        handler.post(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }
    


    private void prepareCatalogForShowing() {
        long startDownload = System.currentTimeMillis();
        // Create lock file to avoid new downloads of xml content
        createLockFile();
        // Page 1 files download on this thread while the XML is parsed. On failure it sets
        // networksError and isReadyToShowPage from this thread.
        Thread backFileThread = new Thread(new Runnable() {
            public void run() {
                try {
                    downloadPageFiles(1);
                } catch (IOException e) {
                    Log.e(TAG, context.getString(R.string.log_error_writing_data), e);
                    networksError = true;
                    isReadyToShowPage = true;
                }
            }
        });
        backFileThread.start();

        parseAndInsert();

        /*
         * Here we check if there is a local file for the first page.
         * If not, we loop until it is made available to us for the
         * reader to use it.
         * 
         * Note that we do not to this for {@link OnlineStorage}, as no
         * local files are written in that case.
         */
        Resources resources = context.getResources();
        int delayMedium = resources.getInteger(R.integer.delay_medium);
        boolean debug = resources.getBoolean(R.bool.debug);
        // OnlineStorage writes no local files, so the wait is skipped for it. Otherwise this polls
        // until page 1 exists or the thread downloading it has ended.
        while (backFileThread.isAlive() && !catalogID.checkPageExists(context, 1, thumbnail) &&
                (!(this.storage instanceof OnlineStorage))) {
            ThreadUtilities.sleep(context, TAG, debug, delayMedium);
        }
        isReadyToShowPage = true;
        long endDownload = System.currentTimeMillis();
        long downloadTime = endDownload - startDownload;
        Log.d(TAG, "Downloaded first page time " + downloadTime);

    }

    /**
     * Persist a set of files for caching to the storage.
     * @param currentPage the number that will be used to identify the files
     * @return true if all files have been created
     * @throws IOException
     */
    private boolean downloadPageFiles(int currentPage) throws IOException {
        // Stays false for OnlineStorage. Both callers ignore the return value.
        boolean allWrittenOK = false;
        if(!(storage instanceof OnlineStorage)) {
            allWrittenOK = true;
            for (int i = 0; i < remoteURLs.length; i++) {
                String localFile = catalogID.getLocalFileLocation(context, Bitmaps.getBitmap(localFileNameFormats[i]), currentPage);
                // A slot whose remote format is empty is skipped and does not affect allWrittenOK.
                if (StringHelper.isStringNonEmpty(remoteURLs[i])) {
                    String downloadURL = String.format(remoteURLs[i], currentPage);
                    // Once a write returns -1, the && short-circuits, so the remaining files of
                    // this page are neither fetched nor written.
                    if (allWrittenOK && this.storage.writeFile(URLHelper.getInputStream(downloadURL), localFile) != -1) {
                        allWrittenOK = true;
                    } else {
                        allWrittenOK = false;
                    }
                }
            }
        }
        return allWrittenOK;
    }

    /**
     * Creates and sets the notification for the downloading dialog.
     * 
     * @param currentCatalog
     */
    private void setupNotification(CatalogID currentCatalog) {
        // ONGOING stops the progress notice from being swiped away. ONLY_ALERT_ONCE keeps repeated
        // notify calls from alerting again.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;
        notification.contentIntent = SpreadActivity.createPendingIntent(context, currentCatalog, true);
        notification.contentView = new RemoteViews(context.getPackageName(), R.layout.notification_download_progress);
        notification.contentView.setImageViewResource(R.id.status_icon, R.drawable.ic_menu_save);
        notification.contentView.setTextViewText(R.id.status_text, context.getString(R.string.downloading_prepare, getCatalogString(currentCatalog)));
        // The bar's maximum is the catalog size in bytes, matching the byte counts passed to
        // updateNotification.
        notification.contentView.setProgressBar(R.id.status_progress, currentCatalog.getBytes(), 0, false);
    }

    private String getCatalogString(CatalogID currentCatalog) {
        return context.getString(R.string.app_name) + " - " + DateHelper.convertYYYYMMDD2Format(currentCatalog.getPublished(), context.getString(R.string.library_date), context.getString(R.string.custom_locale));
    }

    /**
     * Update the layout of the notification dialog
     * 
     * @param currentCatalog currently being downloaded
     * @param bytesDownloaded to be displayed
     */
    private void updateNotification(CatalogID currentCatalog, int bytesDownloaded) {
        int mb = context.getResources().getInteger(R.integer.bytes_in_megabyte);
        float megaBytesDownloaded = (float) bytesDownloaded / (float) mb;
        notification.contentIntent = SpreadActivity.createPendingIntent(context, currentCatalog, true);
        notification.contentView.setTextViewText(R.id.status_text, context.getString(R.string.downloading_catalog_progress, getCatalogString(currentCatalog), megaBytesDownloaded, megaBytes));
        notification.contentView.setProgressBar(R.id.status_progress, currentCatalog.getBytes(), bytesDownloaded, false);

    }    
    

    /**
     * Start downloading the content file and insert the content parsed
     * from this file into the database
     * 
     * 
     * @return CatalogID for this catalog or null if network error
     */
    private CatalogID downloadXML() {
        CatalogID parsedCatalogID;
        try {
            SharedPreferences preferences = context.getSharedPreferences("reader_preferences",
                    Context.MODE_PRIVATE);
            String mUdid = preferences.getString("preference_unique_id", null);
            String url = context.getString(R.string.url_content, catalogID.getCustomer(), catalogID.getCatalog(), mUdid);
            if (context.getResources().getBoolean(R.bool.debug)) {
                Log.d(TAG, "Content url: " + url);
            }
            CatalogContentParser parser = new CatalogContentParser
                (URLHelper.getInputStream(url), context);
            DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);
            parsedCatalogID = parser.getCatalogID();
            // A newer server version has no database ID, so the old catalog and its data are
            // deleted and the parsed catalog is stored under a new ID, which the task goes on
            // with. Otherwise the parsed catalog takes the existing ID and the row is updated.
            if (oldVersion < parsedCatalogID.getVersion()) {
                // a new version the parse catalogID has no Primary key (database ID) so we have to delete a existing
                databaseHelper.deleteCatalogIDAndData(catalogID);
                parsedCatalogID.setCatalogID(databaseHelper.insertContainer(parsedCatalogID));
                notificationManager.cancel((int) catalogID.getDatabaseID());
                catalogID = parsedCatalogID;
            } else {
                parsedCatalogID.setCatalogID(catalogID.getDatabaseID());
                databaseHelper.updateCatalog(parsedCatalogID);
            }

            databaseHelper.insertParsedDataIntoDatabase(parser.getArticles(), 
                    parser.getSections(), parser.getCategories(), parser.getEnrichments(), parser.getHitZones());

            parsedCatalogID = parser.getCatalogID();
        } catch (IOException e) {
            Log.w(TAG, context.getString(R.string.log_error_downloading_content));
            // null signals a network error, which parseAndInsert records in networksError.
            parsedCatalogID = null;
        }
        return parsedCatalogID;
    }

    /**
     * Get the xml content and insert into the database
     */
    private void parseAndInsert() {
        try {
            if (downloadXML() == null) {
                networksError = true;
            }
        } finally {
            // Runs even if downloadXML throws an unchecked exception, so the lock file never
            // outlives the parse.
            boolean clean = context.deleteFile(catalogID.getLockFilename());
            Log.d(TAG, context.getString(R.string.log_debug_deleting_lock_file, clean));
        }
    }

    /**
     * Create the lock file
     */
    private void createLockFile() {
        String lockFile = catalogID.getLockFilename();
        try {
            FileOutputStream fos = context.openFileOutput(lockFile, Context.MODE_PRIVATE);
            fos.close();
        } catch (FileNotFoundException e) {
            Log.e(TAG, context.getString(R.string.log_debug_creating_lock_file, lockFile));
        } catch (IOException e) {
            Log.w(TAG, context.getString(R.string.log_warn_closing_stream));
        }
    }

}
