/*
 * Reads all stored Provisional records, authenticates only the first, and hands every interface
 * change to the activity's handler. run returns immediately, touching nothing, if either soft
 * reference has been cleared. Apart from the success path, every case posts the Toast below,
 * including an empty list, an I/O failure and an error without a message. In those cases the Toast
 * text may be empty.
 */
package com.velrotor.reader.activityhelper;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateParser;
import com.velrotor.reader.utilities.AbstractServerActivity;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.List;

/**
 * Runnable that authenticates the first stored <code>Provisional</code>.
 *
 * On success the interface is re-enabled and the activity is finished, otherwise the error is shown in a <code>Toast</code>.
 */
public class Authenticate implements Runnable {

    private static final String TAG = Authenticate.class.toString();
    private final SoftReference<AbstractServerActivity> activitySoftReference;
    private final SoftReference<ToggleInterface> toggleSoftReference;

    /**
     * Creates a new Authenticate
     *
     * @param activity The <code>AbstractServerActivity</code> the <code>Authenticate</code> should run from.
     * @param toggle A <code>ToggleInterface</code> used to re-enable the interface.
     */
    public Authenticate(AbstractServerActivity activity, ToggleInterface toggle) {
        this.activitySoftReference = new SoftReference<AbstractServerActivity>(activity);
        this.toggleSoftReference = new SoftReference<ToggleInterface>(toggle);
    }

    @Override
    public void run() {
        final AbstractServerActivity activity = activitySoftReference.get();
        final ToggleInterface toggleInterface = toggleSoftReference.get();

        // Returning here leaves the interface disabled, since nothing posts the re-enable call.
        if (activity == null || toggleInterface == null) {
            return;
        }

        // Collects the server message for the failure Toast; it stays empty when there is no
        // provisional, no message or an I/O error.
        final StringBuilder error = new StringBuilder();
        try {
            final List<Provisional> provisionalList = Provisional.getProvisionals(activity.getApplicationContext());

            /* Get the first provisional in the database */
            if (!provisionalList.isEmpty()) {
                Provisional provisional = provisionalList.get(0);
                Context applicationContext = activity.getApplicationContext();
                //Call the authentication
                AuthenticateParser parser = com.velrotor.reader.model.network.Authenticate.authenticate(applicationContext, provisional);
                // A null error counts as success even when a message is present.
                if (parser.getError() == null) {
                    activity.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            toggleInterface.toggleInterfaceEnabled(true);

                            activity.finish();
                        }
                    });
                    // Skips the failure Toast posted below.
                    return;
                } else if(parser.getMessage() != null){
                    error.append(parser.getMessage());
                }
            }
        } catch (IOException e) {
            // The exception is only logged; the flow continues to the Toast, whose message is then
            // empty.
            Log.w(TAG, activity.getString(R.string.log_error_reading_data), e);
        }

        activity.getHandler().post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity.getApplicationContext(), error.toString(), Toast.LENGTH_LONG).show();
                toggleInterface.toggleInterfaceEnabled(true);
            }
        });
    }
}
