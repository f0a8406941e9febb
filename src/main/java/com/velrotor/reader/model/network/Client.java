package com.velrotor.reader.model.network;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.utilities.ThreadUtilities;

/**
 * <p>Client part of client-server connection between activity and
 * background service.</p>
 * 
 * <p>This is an adapter for communication with background service.</p>
 * 
 * @see {@link DownloaderService}
 *
 */
public final class Client implements CatalogDownloaderClient {

    private final static String TAG = Client.class.toString();

    /**
     * Set only asynchronously by mConnection, so it stays null for a while after bindService
     * returns. mIsBound alone therefore does not mean the service can be called.
     */
    private volatile DownloaderService mBoundService = null;
    private volatile boolean mIsBound = false;
    private final Context context;

    /**
     * Constructs connection between server and client.  Private, 
     * as {@link Client} should only be created through the
     * connectToClient factory methods.
     * 
     * @param context 
     */
    private Client(Context context) {
        super();
        this.context = context;
        // Field initializers run before this body, so mConnection is already assigned here. A new
        // Client is usually not connected yet, because the service reference arrives later through
        // onServiceConnected.
        doBindService();
    }
    
    /**
     * Get the number of running tasks in the service.
     * 
     * @return number of active tasks
     */
    @Override
    public int getRunningTasks() {
        // Like the other queries, this returns a neutral default instead of throwing when not
        // connected.
        int numberOfActiveTasks = 0;
        if (isConnected()) {
            numberOfActiveTasks = mBoundService.getRunningTask();
        }
        
        return numberOfActiveTasks;
    }

    @Override
    public boolean cancelDownloadCatalogIDTask(CatalogID catalog) {
        boolean cancel = false;
        if (isConnected()) {
            cancel = mBoundService.cancelDownloadCatalogTask(catalog.getDatabaseID());
        }
        return cancel;
    }

    /**
     * Check if a download catalog ID task is running.
     *
     * @param catalog to check
     * @return true if currently running
     */
    @Override
    public boolean isDownloaderTaskRunning(CatalogID catalog) {
        boolean isRunning = false;
        if (isConnected()) {
            isRunning = mBoundService.isDownloaderTaskRunning(catalog.getDatabaseID());
        }
        return isRunning;
    }

    /**
     * Checks if the content can be viewed.  This is delegated
     * to the DownloaderService thread, which will have run
     * interface on the server and started {@link com.velrotor.reader.model.network.DownloadCatalogTask}
     * which in turn can figure out if the first set of pages
     * has been downloaded or not.
     * @param catalog to check
     * @return true if {@link com.velrotor.reader.model.network.DownloadCatalogTask} has parsed online content
     */
    @Override
    public boolean isCatalogReadyToDownload(CatalogID catalog) {
        boolean isReady = false;
        if (isConnected()) {
            isReady = mBoundService.isCatalogReadyToDownload(catalog.getDatabaseID());
        }
        return isReady;
    }

    /**
     * Returns the current progress of the running DownloadCatalogTask
     * in bytes.
     *
     * @param catalog
     * @return  0 if no progress has been started, or
     * the current amount of bytes downloaded.
     *
     * Return -1 if {@link #isConnected()} is not true, under the
     * assumption that something has gone wrong.
     */
    @Override
    public int getDownloaderTaskProgress(CatalogID catalog) {
        Log.d(TAG, context.getString(R.string.log_debug_get_downloader_task_progress, catalog));
        // -1 marks "not connected", which keeps it apart from 0, meaning no bytes downloaded yet.
        int bytes = -1;
        if (isConnected()) {
            bytes = mBoundService.getDownloaderCatalogProgress(catalog);
        }
        return bytes;
    }

    /**
     * Checks whether or not an active connection to 
     * @Link DownloaderService exists or not.
     * 
     * @return true if active connection exists
     */
    @Override
    public boolean isConnected() {
        // Both parts are needed: mIsBound only shows the bind request was accepted, while
        // mBoundService only shows the service object was delivered.
        return mIsBound == true && mBoundService != null;
    }
    
    /**
     * Construct an active connection to downloaderservice.
     */
    @Override
    public void doBindService() {
        // Establish a connection with the service.  We use an explicit
        // class name because we want a specific service implementation that
        // we know will be running in our own process (and thus won't be
        // supporting component replacement by other applications).
        Intent intent = new Intent(context, DownloaderService.class);
        // BIND_NOT_FOREGROUND keeps the binding from raising the service's process to foreground
        // priority. A true result means the request was accepted, not that the connection exists.
        mIsBound = context.bindService(intent, mConnection, Context.BIND_NOT_FOREGROUND);
    }
    
    @Override
    public void doUnbindService() {
        if (mIsBound) {
            // Detach our existing connection.
            try {
                // unbindService throws IllegalArgumentException when this connection is no longer
                // registered. That case is only logged, and the client is still marked unbound.
                context.unbindService(mConnection);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, context.getString(R.string.log_warn_service_already_unbound));
            }
            // From here on isConnected returns false even though mBoundService keeps its
            // reference.
            mIsBound = false;
        }
    }
    
    /**
     * <p>Factory method for creating new Clients instead of
     * using them with the constructor.<p>
     * 
     * This method blocks and sleeps until a connection has been made.
     * 
     * @param context for unbinding service
     * @return a "connected" service
     */
    public static Client connectToClient(Context context) {
        int sleepTime = context.getResources().getInteger(R.integer.thread_sleep_normal);
        Client client = null;
        client = new Client(context);
        // Waits with no time limit. ServiceConnection callbacks arrive on the main thread, so
        // calling this from the main thread would never see the connection.
        while (!client.isConnected()) {
            ThreadUtilities.sleep(context, TAG, sleepTime);
        }
        return client;
    }

    /**
     * Same as {@link #connectToClient(Context)} except that
     * this method cut the connection short and return null
     * if it fails to connect in <code>timeout</code> milliseconds.
     *
     * @param activity for unbinding service
     * @param timeout the longest time to wait, in ms
     * @return a "connected" service, or null if timed out
     */
    public static Client connectToClient(Activity activity, int timeout) {
        int sleepTime = activity.getResources().getInteger(R.integer.thread_sleep_normal);
        Client client = null;
        int time = 0; 
        client = new Client(activity);
        while (!client.isConnected()) {
            try {
                Thread.sleep(sleepTime);
                // Only sleep time is counted. For example, with a 100 ms sleep and a 250 ms
                // timeout it gives up after the third sleep, at 300 ms. An interrupted sleep adds
                // nothing, so interrupts lengthen the wait.
                time += sleepTime;
                if (time >= timeout) {
                    client.doUnbindService();
                    client = null;
                    break;
                }
            } catch (InterruptedException e) {
                Log.w(TAG, activity.getString(R.string.log_thread_interrupted));
            }
        }
        return client;
    }

    /**
     * Class for interacting with the main interface of the service.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {

        /** 
         * Called when the connection with the service is established. 
         * 
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            mBoundService = (DownloaderService) ((LocalBinder)service).getService();
            Log.d(TAG, context.getString(R.string.log_connected_to_service));
        }

        /** 
         * Called when the connection with the service disconnects 
         * unexpectedly.  This is never called in the contract of bindService
         * and unbindService: The current binding is still in effect after
         * you call unbindService, and if your last binding is to the service in
         * another process, then you will continue getting disconnect and
         * reconnect events as that process crashes and is restarted by
         * the system.
         * 
         * We don't know why we've lost connection to the service, but the least we
         * can do is have our reference to the service set to null, so we can fail
         * gracefully whenever we try to call the service.
         * 
         *  null is also simple as an indicator that something is wrong on a global
         *  scale inside our application.
         * 
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mBoundService = null;
            Log.d(TAG, context.getString(R.string.log_disconnected_to_service));
        }
    };


}
