/*
 * Removes a catalog's download notification once no download for that catalog is running. run
 * connects to the catalog downloader client, waiting up to the long_wait_time integer resource. If
 * no client is returned, or the client reports no running task for this catalog, it posts the
 * removal onto the activity's handler. The notification is cancelled by the catalog's database id,
 * so that id must match the one used when the notification was posted.
 */
package com.velrotor.reader.activityhelper;

import android.app.NotificationManager;
import android.content.Context;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.network.CatalogDownloaderClient;
import com.velrotor.reader.model.network.Client;
import com.velrotor.reader.utilities.AbstractServerActivity;

import java.lang.ref.SoftReference;

public class RemoveCatalogDownloadNotification implements Runnable {

    private final SoftReference<AbstractServerActivity> activitySoftReference;
    private final CatalogID catalogID;

    public RemoveCatalogDownloadNotification(AbstractServerActivity spreadActivity, CatalogID catalogID) {
        activitySoftReference = new SoftReference<AbstractServerActivity>(spreadActivity);
        this.catalogID = catalogID;
    }

    @Override
    public void run() {
        final AbstractServerActivity activity = activitySoftReference.get();
        // A cleared activity reference means nothing is checked or removed.
        if (activity == null) {
            return;
        }

        final CatalogDownloaderClient catalogDownloaderClient = Client.connectToClient(activity, activity.getResources().getInteger(R.integer.long_wait_time));
        if (catalogDownloaderClient == null || !catalogDownloaderClient.isDownloaderTaskRunning(catalogID)) { // If downloader task is not running, remove the notification
            activity.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    RemoveCatalogDownloadNotification.this.removeNotification(activity);
                }
            });
        }
    }

    private void removeNotification(AbstractServerActivity spreadActivity) {
        NotificationManager notificationManager = (NotificationManager) spreadActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // The long id is narrowed to int by keeping its low 32 bits; an id of 42 cancels
            // notification 42.
            int id = (int) catalogID.getDatabaseID();
            notificationManager.cancel(id);
        }
    }
}
