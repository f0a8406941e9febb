package com.velrotor.reader.utilities.network;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.velrotor.reader.R;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.parsers.AuthenticateParser;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.model.network.CatalogDownloaderClient;
import com.velrotor.reader.model.network.Client;
import com.velrotor.reader.model.network.DownloaderService;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.ThreadUtilities;

import java.io.IOException;

/**
 * This is a helper class for calling the downloader services and such.
 */
public final class DownloadUtilities {

  private static final String TAG = DownloadUtilities.class.toString();

  private DownloadUtilities() {
    // Suppress default constructor
  }

  /**
   * Start a download service for a catalog and returns true if download could be started
   * 
   * @param abstractServerActivity
   *          the activity the download should start from
   * @param abstractCatalogData
   *          the catalog to download
   * @return true if downloading is started, else false
   * @throws IOException
   *           an exception may be thrown if communication with the server fails
   */
  public static boolean startDownloadService(final AbstractServerActivity abstractServerActivity, final AbstractCatalogData abstractCatalogData)
      throws IOException {
    return startDownloadService(abstractServerActivity, abstractCatalogData, null);
  }

  /**
   * Start a download service for a catalog and returns true if download could be started
   * 
   * @param abstractServerActivity
   *          the activity the download should start from
   * @param abstractCatalogData
   *          the catalog to download
   * @param message
   *          receives the message from the authentication, may be null
   * @return true if downloading is started, else false
   * @throws IOException
   *           an exception may be thrown if communication with the server fails
   */
  public static boolean startDownloadService(final AbstractServerActivity abstractServerActivity, final AbstractCatalogData abstractCatalogData, final StringBuilder message)
      throws IOException {
    // This stays true when page one already exists, so a catalog already present counts as started
    // without contacting the server.
    boolean success = true;

    final int SLEEP_TIME = abstractServerActivity.getResources().getInteger(R.integer.thread_sleep_normal);

    CatalogDownloaderClient client = null;

    // Check if catalog is incomplete
    final Bitmaps bitmaps = Screen.getThumbnailKind(abstractServerActivity.getResources());
    // Only a catalog missing its last page is authenticated and downloaded.
    final boolean lastPageExists = abstractCatalogData.checkPageExists(abstractServerActivity, abstractCatalogData.getPages(), bitmaps);
    if (!lastPageExists) {
      try {
        // Authenticate
        final AuthenticateParser authenticate = Authenticate.authenticate(abstractServerActivity.getApplicationContext(), abstractCatalogData);
        // The message is appended even when authentication reports an error, so callers can show
        // why it failed.
        if (message != null && authenticate.getMessage() != null) {
          message.append(authenticate.getMessage());
        }
        if (authenticate.getError() != null) {
          // No service is started here. The finally block runs with client still null.
          return false;
        }
        abstractCatalogData.setAuthenticateParser(authenticate);

        // Only start a download service for us that are logged in
        final DisplayMetrics displayMetrics = abstractServerActivity.getDisplayMetrics();
        final CatalogID catalogId = startDownloadService(abstractServerActivity, abstractCatalogData, displayMetrics, authenticate);

        if (abstractServerActivity.getResources().getBoolean(R.bool.debug)) {
          final String debugLog = abstractServerActivity.getString(R.string.log_debug_starting_download_of_catalog, abstractCatalogData);
          Log.d(TAG, debugLog);
        }

        // Wait for download of first page - It might never happen, but that's ok
        client = Client.connectToClient(abstractServerActivity);
        // This blocks until the service reports a task (or a ready catalog) for this catalog or the
        // connection drops.
        // Without it, the "task not running" check below would end the loop before the task has
        // started.
        waitForDownloaderTaskIsRunning(abstractServerActivity, SLEEP_TIME, client, catalogId);
        // The loop polls every SLEEP_TIME. It returns true once the catalog is ready, throws if
        // the task stops, and returns false if the connection is lost.
        while (client.isConnected()) {
          // Catalog ready to download? Catalog possibly downloaded?
          if (client.isCatalogReadyToDownload(catalogId)) {
            Log.d(TAG, abstractServerActivity.getString(R.string.log_debug_downloaded_first_page));
            return true;
          }

          // Something went wrong?
          if (!client.isDownloaderTaskRunning(catalogId)) {
            final String warnMessage = abstractServerActivity.getString(R.string.log_warn_downloading_catalog_stopped, abstractCatalogData.getPayload());
            // This is caught below, so the caller sees a logged error, a toast and a false result
            // rather than an exception.
            throw new IOException(warnMessage);
          }

          ThreadUtilities.sleep(abstractServerActivity.getApplicationContext(), TAG, SLEEP_TIME);
        }
        return false;
      }
      catch (final IOException ioe) {
        final String log = abstractServerActivity.getString(R.string.log_error_reading_data);
        Log.e(TAG, log, ioe);
        if (abstractServerActivity.getHandler() != null) {
          // The toast is posted through the activity's handler. With no handler the error is only
          // logged.
          abstractServerActivity.getHandler().post(new Runnable() {

            @Override
            public void run() {
              final Toast toast = Toast.makeText(abstractServerActivity, R.string.network_error, Toast.LENGTH_LONG);
              toast.show();
            }
          });
        }
        success = false;
      }
      finally {
        // This unbinds on every exit path, including the returns inside the loop.
        if (client != null) {
          client.doUnbindService();
        }
      }
    }
    return success;
  }

  private static void waitForDownloaderTaskIsRunning(final Context context, final int SLEEP_TIME, final CatalogDownloaderClient client, final CatalogID catalogId) {
    // A small issue's task may already have finished: its catalog is then ready.
    while (client.isConnected() && !client.isDownloaderTaskRunning(catalogId) && !client.isCatalogReadyToDownload(catalogId)) {
      ThreadUtilities.sleep(context, TAG, SLEEP_TIME);
    }
  }

  public static void startBackgroundDownloadService(final Context context, final AbstractCatalogData abstractCatalogData, final DisplayMetrics displayMetrics)
      throws IOException {

    final AuthenticateParser authenticate = Authenticate.authenticate(context, abstractCatalogData);

    // Only start a download service for us that are logged in
    if (authenticate.getError() == null) {
      startDownloadService(context, abstractCatalogData, displayMetrics, authenticate);
    }
  }

  /**
   * Store the catalog in the database and start the downloader service for it
   */
  private static CatalogID startDownloadService(final Context context, final AbstractCatalogData abstractCatalogData, final DisplayMetrics displayMetrics,
      final AuthenticateParser authenticateParser) {
    abstractCatalogData.setAuthenticateParser(authenticateParser);

    // The catalog must be inserted first, because getCatalogID reads it back from the database by
    // customer and catalog number.
    insertCatalogID(context, abstractCatalogData);

    final CatalogID catalogId = getCatalogID(context, abstractCatalogData);
    // The service receives the catalogId, so the credentials are set on it as well as on the
    // catalog data.
    catalogId.setAuthenticateParser(authenticateParser);

    final int version = getNewestVersion(abstractCatalogData, catalogId);
    DownloaderService.startDownloadService(context, catalogId, version, displayMetrics, authenticateParser);

    return catalogId;
  }

  /**
   * Compare the version of the catalog data with the version stored in the database
   * 
   * @param catalogId
   *          the catalog to get the version from
   * @return the lower of the version of {@param abstractCatalogData} and the version of {@param catalogId}
   */
  private static int getNewestVersion(final AbstractCatalogData abstractCatalogData, final CatalogID catalogId) {
    // The smaller version is kept, e.g. data version 5 and stored version 3 give 3.
    int version = abstractCatalogData.getVersion();
    if (version > catalogId.getVersion()) {
      version = catalogId.getVersion();
    }
    return version;
  }

  private static int insertCatalogID(final Context context, final AbstractCatalogData abstractCatalogData) {

    final DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);

    return (int) databaseHelper.insertContainer(abstractCatalogData);
  }

  private static CatalogID getCatalogID(final Context context, final AbstractCatalogData abstractCatalogData) {
    // Get catalog from database
    final DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);

    return databaseHelper.getCatalog(abstractCatalogData.getCustomer(), abstractCatalogData.getCatalog());
  }

  public static String getCustomer(final String payload) {
    if (payload == null) {
      throw new NullPointerException("Payload is null");
    }
    // The payload has the form customer/catalog and is split at the first '/', e.g. "abc/123"
    // gives "abc".
    final int index = payload.indexOf("/");
    if (index == -1) {
      throw new NullPointerException("Payload don't contain '/'");
    }
    return payload.substring(0, index);
  }

  public static int getCatalog(final String payload) {
    if (payload == null) {
      throw new NullPointerException("Payload is null");
    }
    final int index = payload.indexOf("/");
    if (index == -1) {
      throw new NullPointerException("Payload don't contain '/'");
    }
    // Everything after the first '/' must parse as an int, e.g. "abc/123" gives 123; otherwise
    // NumberFormatException is thrown. Null or a missing '/' throws NullPointerException.
    return Integer.valueOf(payload.substring(index + 1));
  }
}
