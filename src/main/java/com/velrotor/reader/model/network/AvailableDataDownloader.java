package com.velrotor.reader.model.network;

import android.content.Intent;
import android.util.Log;

import no.lanbefen.areader.LibraryActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.Bias;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.StringHelper;

import java.io.IOException;
import java.util.List;

/**
 * Download the available catalog logs from specifed date. Parse the log data into an ArrayList
 * of {@link Provisional}
 */
public class AvailableDataDownloader implements Runnable {

    private final static String TAG = AvailableDataDownloader.class.toString();


    private final String date;
    private final String customer;
    private final AbstractServerActivity activity;
    private final Bias bias;

    /**
     * Convenience constructor with empty customer and date and Bias.EMPTY. It still throws
     * IllegalArgumentException when the activity does not implement AvailableDataCallBack.
     */
    public AvailableDataDownloader(AbstractServerActivity activity){
        this(activity, "", "", Bias.EMPTY);
    }

    /**
     * Constructor
     * @param activity to update
     * @param customer to be downloaded
     * @param date of the catalog
     * @param bias catalog
     */
    public AvailableDataDownloader(AbstractServerActivity activity, String customer, String date, Bias bias) {
        this.activity = activity;
        this.customer = customer;
        this.date = date;
        this.bias = bias;
        // Checked here so that a wrong activity fails at construction, not later on the worker
        // thread. The unchecked cast in run depends on this check.
        checkActivity();
    }

    /**
     * Download the available logs and parse them into an ArrayList
     */
    public void run() {
        try {
            // Any IOException from this fetch skips both callbacks and sends the user to the
            // offline library instead.
            List<Provisional> fetchedProvisionals = Provisional.getProvisionals(activity.getApplicationContext(), customer, date, bias);
            Log.d(TAG, activity.getString(R.string.log_debug_downloaded_size, fetchedProvisionals.size()));
            AvailableDataCallBack callback = (AvailableDataCallBack)activity;
            // weedOutProvisionals gets the same list before provisionalsReady, so whatever it
            // removes is never passed on. Both callbacks run on the thread executing run, not on
            // the activity's handler.
            callback.weedOutProvisionals(fetchedProvisionals);
            callback.provisionalsReady(fetchedProvisionals, date);
        } catch (IOException e) {
            startOfflineActivity();
        }
    }

    /**
     * Start activity in offline mode
     */
    private void startOfflineActivity() {
        final String kioskSource = StringHelper.getKioskSourceLog(activity);
        Log.w(TAG, activity.getString(R.string.log_error_opening_url, kioskSource));
        // Starting the library, changing the spinner and finishing are posted to the activity's
        // handler, so they do not run on the thread executing this task.
        activity.getHandler().post(new Runnable() {
            public void run() {
                LibraryActivity.startLibraryActivity(activity, true, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.setSpinnerState(false);
                activity.finish();
            }
        });
    }

    /**
     * Make sure that the inflated activity implements the interface {@link AvailableDataCallBack},
     * otherwise there is no point in having this task.
     */
    private void checkActivity(){
        if (!(activity instanceof AvailableDataCallBack)){
            throw new IllegalArgumentException("Activity is not implementing "+AvailableDataCallBack.class.toString());
        }
    }

    /**
     * The interface that must be inflated in the activity
     *
     */
    public interface AvailableDataCallBack {

        /**
         * Manipulate the given list, available provisionals.  Most likely weeding them out.
         * @param availableProvisionals the list fetched from the server
         */
        public void weedOutProvisionals(List<Provisional> availableProvisionals);

        /***
         * Here is your list of provisionals and the date of the folder,  do a great job displaying them!
         * @param provisionals to be displayed
         * @param date the date of the provisionals, most likely used for displaying the date of the section
         */
        public void provisionalsReady(List<Provisional> provisionals, String date);

    }
}
