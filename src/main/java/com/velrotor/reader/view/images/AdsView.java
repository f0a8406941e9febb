/*
 * Displays an interstitial ad image inside the spread view and reports its impressions and clicks.
 * The constructor sends an analytics impression and, depending on the have_emediate_ads flag and
 * network state, reports or counts the impression. It then starts a thread that waits, sizes the
 * image matrix and posts the decoded bitmap to the activity's handler. reInitialize runs the same
 * load through LoadImageTask, which also re-downloads the file when stored data cannot be read,
 * turns off the activity spinner and counts the impression locally when that flag is off. stop
 * cancels the task and cleanup drops the ad and activity references.
 */
package com.velrotor.reader.view.images;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.animation.Animation;

import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.WebPageActivity;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.AdSource;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.GoogleAnalyticsUtilities;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.ThreadUtilities;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.AbstractSpreadView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AdsView extends AbstractSpreadView {
  private final static String TAG = AdsView.class.toString();
  /**
   * Read once from R.bool.debug; gates the warning log for failed tracking requests and is passed
   * to the sleep and storage helpers.
   */
  private boolean debug;
  /**
   * True until the first attach to a window, so the thumbnail animation is requested once.
   */
  private boolean showAnimation = true;
  /**
   * Handler of the owning activity; bitmap and spinner changes from background threads are posted
   * through it.
   */
  private final Handler handler;
  /**
   * Current load started by reInitialize; null after stop().
   */
  private LoadImageTask task;
  private Ad ad;

  public AdsView(SpreadActivity spreadActivity, Ad ad) {
    super(spreadActivity);
    this.debug = spreadActivity.getResources().getBoolean(R.bool.debug);
    this.handler = spreadActivity.getHandler();
    this.ad = ad;
    // The analytics impression is sent on every construction, separately from the tracking URL
    // request below.
    track();
    // Report the impression to the tracking url when online, otherwise count it locally
    if (getResources().getBoolean(R.bool.have_emediate_ads)) {
      DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(getContext());
      if (NetworksUtility.isNetworkAvailable(getContext())) {
        new Thread(new Runnable() {
          public void run() {
            String url = ad.getTracking();
            // Appends the impression count with an ampersand, so the tracking URL must already
            // carry a query part.
            String sendUrl = url + "&impressions=1";
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpGet httpRequest = new HttpGet(sendUrl);
            try {
              httpClient.execute(httpRequest);
            } catch (IOException e) {
              if (debug) {
                Log.w(TAG, getResources().getString(R.string.log_debug_url, sendUrl), e);
              }
            } finally {
              // Shuts the connection manager down on success and failure alike, since each request
              // creates its own client.
              httpClient.getConnectionManager().shutdown();
            }
          }
        }).start();
      } else {
        ad.increaseTimesShown();
        databaseHelper.updateAd(ad);
      }
    }
    new Thread(new Runnable() {
      public void run() {
        // Waits thread_sleep_long, then computes the matrix from the image size before decoding,
        // so calculateBitmapMatrix has run before the bitmap is set on the UI thread.
        ThreadUtilities.sleep(getContext(), TAG, debug, getResources().getInteger(R.integer.thread_sleep_long));
        setAdImageBitmapMatrix();
        final SoftReference<Bitmap> bitmapReference = loadAdImage();
        // Nothing is posted when there is no ad or no targeted source; the runnable sets whatever
        // bitmap the soft reference holds when it runs.
        if (bitmapReference != null) {
          handler.post(new Runnable() {
            public void run() {
              setImageBitmap(bitmapReference.get());
            }
          });
        }
      }
    }).start();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Only the first attach requests the thumbnail animation; later attaches of the same view skip
    // it.
    if (showAnimation) {
      spreadActivity.postDrawTemporaryThumbnail(showAnimation);
      showAnimation = false;
    }
  }

  public float getBitmapWidth() {
    // Size of the current drawable in its own pixels, before the image matrix is applied.
    return getDrawable().getIntrinsicWidth();
  }

  public float getBitmapHeight() {
    return getDrawable().getIntrinsicHeight();
  }

  public boolean isDoingWork() {
    return false;
  }

  public float getOffsetX() {
    return offsetX;
  }

  public float getOffsetY() {
    return offsetY;
  }

  public void setTransformationMatrix(Matrix matrix) {
    // While a finger is down the given matrix is applied directly; once it is lifted the view
    // repositions itself and the matrix is ignored.
    if (fingerUp) {
      repositionView();
    } else {
      setImageMatrix(matrix);
    }
  }

  /**
   * Called completely when the view should be removed from any SoftReferences and what not
   */
  public void cleanup() {
    // After this, loadAdImage and setAdImageBitmapMatrix return without work because ad is null.
    clearDrawable();
    ad = null;
    spreadActivity = null;
  }

  /**
   * Called temporarily when the view should stop any work
   */
  public void stop() {
    if (task != null && !task.isCancelled()) {
      // Cancels with interruption allowed, so a blocking read in doInBackground may be
      // interrupted.
      task.cancel(true);
    }
    task = null;
  }

  protected void postWork(Animation animation, boolean reposition, Matrix matrix, boolean shouldReplaceSrc) {
  }

  public void reInitialize() {
    // Creates a fresh task each time, since an AsyncTask instance can run only once; it is started
    // through Compatibility.
    task = new LoadImageTask(this);
    Compatibility.get().startTask(task, (Void) null);
  }

  @Override
  public int getNumberOfPages() {
    // An ad fills a single page.
    return 1;
  }

  @Override
  public boolean onClick(float x, float y, int page) {
    // With the in-app flag set, the page opens with no URL check, network check or click tracking;
    // otherwise it opens, and the click is tracked, only for a non-empty URL while online.
    if (getResources().getBoolean(R.bool.open_interstitial_in_app_webpage_activity_browser)) {
      WebPageActivity.startWebPageActivity(spreadActivity, ad.getUrl());
    } else if (ad.getUrl() != null && ad.getUrl().length() > 0) {
      if (NetworksUtility.isNetworkAvailable(getContext())) {
        WebPageActivity.startWebPageActivity(spreadActivity, ad.getUrl());
        trackAdClick();
      }
    }
    // Always reports the tap as handled, even when nothing opens.
    return true;
  }

  /**
   * Resolves the source targeted for this context, reads it through Storage under its local
   * filename and decodes it with BitmapHelper; returns null when there is no ad or no source.
   */
  private SoftReference<Bitmap> loadAdImage() {
    SoftReference<Bitmap> bitmapReference = null;
    AdSource adSource = null;
    if (ad != null) {
      adSource = ad.getTargetedAdSource(getContext());
    }
    if (adSource != null) {
      String filename = adSource.getLocalFilename(getContext());
      boolean debug = getContext().getResources().getBoolean(R.bool.debug);
      Storage storage = Storage.getStorage(getContext());
      InputStream inputStream = storage.writeFileAndLoad(adSource.getSource(), filename, debug);
      bitmapReference = BitmapHelper.loadBitmap(inputStream);
    }
    return bitmapReference;
  }

  /**
   * Opens its own stream for the same file, separate from the one loadAdImage opens later, and
   * uses it only to read the image size for the matrix.
   */
  private void setAdImageBitmapMatrix() {
    if (ad != null) {
      AdSource adSource = ad.getTargetedAdSource(getContext());
      if (adSource != null) {
        String filename = adSource.getLocalFilename(getContext());
        Storage storage = Storage.getStorage(getContext());
        InputStream inputStream = storage.writeFileAndLoad(adSource.getSource(), filename, debug);
        setAdImageBitmapMatrix(inputStream);
      }
    }
  }

  private void setAdImageBitmapMatrix(InputStream inputStream) {
    BitmapFactory.Options options = BitmapHelper.loadBitmapSize(inputStream);
    calculateBitmapMatrix(options);
  }

  private void track() {
      // The category is the customer_event string built from customer, catalog and "Interstitial";
      // action Impression, label the tracking URL, value 0.
      CatalogID catalogID = spreadActivity.getCatalogID();
      String category = getContext().getString(R.string.customer_event, catalogID.getCustomer(),
              catalogID.getCatalog(), "Interstitial");
      String trackingUrl = ad.getTracking();
      GoogleAnalyticsUtilities.getTracker().trackEvent(category, "Impression", trackingUrl, 0);
  }

  private void trackAdClick() {
      // Same category, label and value as track(), with the action Click.
      CatalogID catalogID = spreadActivity.getCatalogID();
      String category = getContext().getString(R.string.customer_event, catalogID.getCustomer(),
              catalogID.getCatalog(), "Interstitial");
      String trackingUrl = ad.getTracking();
      GoogleAnalyticsUtilities.getTracker().trackEvent(category, "Click", trackingUrl, 0);
  }

  /**
   * Loads the ad image on a background thread; it keeps a direct reference to the view until
   * onPostExecute clears it.
   */
  private static class LoadImageTask extends AsyncTask<Object, Bitmap, Object> {
    private AdsView adsView;

    public LoadImageTask(AdsView adsView) {
      this.adsView = adsView;
    }

    @Override
    protected Object doInBackground(Object... p) {
      AdSource adSource = null;
      Ad ad = adsView.ad;
      adSource = ad.getTargetedAdSource(adsView.getContext());
      String filename = null;
      String url = null;
      if (adSource != null) {
        filename = adSource.getLocalFilename(adsView.getContext());
      }
      if (adSource != null) {
        url = adSource.getSource();
      }
      boolean debug = adsView.getContext().getResources().getBoolean(R.bool.debug);
      InputStream inputStream = null;
      Storage storage = Storage.getStorage(adsView.getContext());
      // If the stored data cannot be loaded, the file is deleted and downloaded again from the
      // source URL; when that download fails, the file is removed and the task ends without
      // posting anything, so the spinner is not turned off.
      inputStream = storage.writeFileAndLoad(url, filename, debug);
      if (inputStream == null) {
        storage.deleteFile(filename);
        try {
          storage.writeFile(URLHelper.getInputStream(url), filename);
          inputStream = storage.loadFile(filename, debug);
        } catch (IOException e) {
          storage.deleteFile(filename);
          return null;
        }
      }
      // This stream is used only for the matrix; the bitmap itself comes from a fresh load by
      // loadAdImage.
      adsView.setAdImageBitmapMatrix(inputStream);
      final SoftReference<Bitmap> bitmapReference = adsView.loadAdImage();
      // View and spinner changes go through the activity's handler, since this runs on a background
      // thread.
      adsView.handler.post(new Runnable() {
        public void run() {
          if (bitmapReference != null) {
            adsView.setImageBitmap(bitmapReference.get());
          }
          // Skips the activity calls when cleanup has already cleared spreadActivity.
          if (adsView.spreadActivity != null) {
            adsView.spreadActivity.postDrawTemporaryThumbnail(true);
            adsView.spreadActivity.setSpinnerState(false);
          }
        }
      });
      Resources resources = adsView.getResources();
      // When have_emediate_ads is off, the impression is counted here; when it is on, the
      // constructor reports or counts it.
      if (!resources.getBoolean(R.bool.have_emediate_ads)) {
        // Count the impression locally
        ad.increaseTimesShown();
        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(adsView.getContext());
        databaseHelper.updateAd(ad);
      }
      return null;
    }

    @Override
    protected void onProgressUpdate(Bitmap... bitmap) {
      // Shows the published bitmap, disables the attach animation and hides the spinner.
      adsView.setImageBitmap(bitmap[0]);
      adsView.showAnimation = false;
      adsView.spreadActivity.postDrawTemporaryThumbnail(adsView.showAnimation);
      adsView.spreadActivity.setSpinnerState(false);
    }

    protected void onPostExecute(Object object) {
      // Drops the view reference so the finished task does not keep the view alive.
      adsView = null;
    }
  }
}
