/*
 * Loads one image bitmap for an ImageContainer on an AsyncTask worker thread and reports it,
 * possibly null, to a Notify callback. The bytes come straight from the network when there is no
 * local location or when storage is online; otherwise they are read from Storage, which writes the
 * file first if it is missing. Because the result is sent through publishProgress, the callback
 * runs in onProgressUpdate on the UI thread.
 */
package com.velrotor.reader.fragments.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.velrotor.reader.R;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.storage.OnlineStorage;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.images.BitmapHelper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Progress values are pairs of container and bitmap; the background result is unused.
 */
public class DownloadImageTask extends AsyncTask<Void, Pair<ImageContainer, Bitmap>, Void> {
    private static final String TAG = DownloadImageTask.class.toString();

    private final Context context;
    private final Notify notify;
    private final ImageContainer imageContainer;
    private final int width;
    private final Bitmaps file;

    public DownloadImageTask(Context context, Notify notify, ImageContainer imageContainer, int width, Bitmaps file) {
        this.context = context;
        this.notify = notify;
        this.imageContainer = imageContainer;
        this.width = width;
        this.file = file;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Storage storage = Storage.getStorage(context);

        InputStream in = null;

        String localLocation = imageContainer.getLocalLocation(context, file);
        boolean debug = context.getResources().getBoolean(R.bool.debug);

        // Caching is skipped when there is nowhere to store the file or when the storage is itself
        // online.
        boolean alwaysDownload = localLocation == null || storage instanceof OnlineStorage;

        if (alwaysDownload) {
            try {
                in = URLHelper.getInputStream(getOnlineLocation());
            } catch (IOException e) {
                Log.w(TAG, context.getString(R.string.log_io_exception_caught_while_loading_data));
            }
        } else {
            // A missing file is downloaded into storage and read back in one call.
            if (!storage.doesFileExists(localLocation)) {
                in = storage.writeFileAndLoad(getOnlineLocation(), localLocation, debug);
            } else if (storage.doesFileExists(localLocation)) {
                in = storage.loadFile(localLocation, debug);
            }
        }

        Bitmap bitmap = null;


        try {
            // A width of -1 loads the bitmap at full size; any other value scales it to that
            // width.
            if (width == -1) {
                bitmap = BitmapHelper.loadBitmap(in).get();
            } else {
                bitmap = BitmapHelper.loadScaledBitmap(in, context, width).get();
            }

            // A failed decode deletes the cached file so a later attempt downloads it again.
            if (bitmap == null) {
                storage.deleteFile(imageContainer.getLocalLocation(context, file));
            }

            // Published even when the bitmap is null, so the caller always hears back after
            // decoding.
            publishProgress(new Pair<ImageContainer, Bitmap>(imageContainer, bitmap));
        } finally {

            // The stream is closed whether or not decoding succeeded; a failure to close is only
            // logged.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.w(TAG, context.getString(R.string.log_warn_closing_stream));
                }
            }
        }

        return null;
    }

    private String getOnlineLocation() {
        return imageContainer.getOnlineLocation(context, file);
    }

    @Override
    public void onProgressUpdate(Pair<ImageContainer, Bitmap>... pairs) {
        // Only the first pair is used; this task publishes exactly one.
        if (notify != null && pairs != null && pairs.length > 0) {
            notify.isDoneDownloadingImage(pairs[0].first, pairs[0].second);
        }
    }

    public static interface Notify {
        public void isDoneDownloadingImage(ImageContainer imageContainer, Bitmap bitmap);
    }
}
