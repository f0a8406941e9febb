package com.velrotor.reader.model.network;

import com.velrotor.reader.model.content.CatalogID;

/**
 * What an activity may ask the {@link DownloaderService} about the catalog downloads.
 *
 * @see Client
 */
public interface CatalogDownloaderClient {

    int getRunningTasks();

    boolean cancelDownloadCatalogIDTask(CatalogID catalog);

    boolean isDownloaderTaskRunning(CatalogID catalog);

    boolean isCatalogReadyToDownload(CatalogID catalog);

    int getDownloaderTaskProgress(CatalogID catalog);

    boolean isConnected();

    void doBindService();

    void doUnbindService();
}
