/*
 * Starts the download service for one given Provisional and reports the outcome on the activity's
 * handler. run does nothing if the activity or toggle reference has been cleared. On success it
 * posts a StartSpreadView built from the same activity, toggle and provisional. On a false result
 * it re-enables the interface and shows an error dialog. That dialog carries the service's
 * message, or a generic login error when none was written. An IOException instead re-enables the
 * interface and shows a data-parsing error dialog.
 */
package com.velrotor.reader.activityhelper;

import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.dialogs.AlertDialogFragment;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.network.DownloadUtilities;

import java.io.IOException;
import java.lang.ref.SoftReference;

/**
 * Runnable that starts the download service for a <code>Provisional</code>.
 *
 * On success a <code>StartSpreadView</code> is posted, otherwise an alert dialog is shown.
 */
public class AuthenticateAndStartDownload implements Runnable {
    private final String TAG = AuthenticateAndStartDownload.class.toString();
    private final SoftReference<AbstractServerActivity> loginActivityReference;
    private final SoftReference<ToggleInterface> toggleSoftReference;
    private final Provisional provisional;

    /**
     * Creates a new AuthenticateAndStartDownload
     *
     * @param activity The <code>AbstractServerActivity</code> the <code>AuthenticateAndStartDownload</code> should run from.
     * @param toggle A <code>ToggleInterface</code> used to re-enable the interface.
     * @param provisional The <code>Provisional</code> representing the provisional to use.
     */
    public AuthenticateAndStartDownload(final AbstractServerActivity activity, final ToggleInterface toggle, final Provisional provisional) {
        // Only the activity and toggle are held softly; the provisional is held strongly for the
        // lifetime of this runnable.
        this.loginActivityReference = new SoftReference<AbstractServerActivity>(activity);
        this.toggleSoftReference = new SoftReference<ToggleInterface>(toggle);
        this.provisional = provisional;
    }

    @Override
    public void run() {
        final AbstractServerActivity activity = loginActivityReference.get();
        final ToggleInterface toggleInterface = toggleSoftReference.get();

        if (activity == null || toggleInterface == null) {
            return;
        }

        try {
            // startDownloadService writes its error text here; the dialog below uses it only when
            // it is non-empty.
            final StringBuilder errorMessage = new StringBuilder();
            boolean success = DownloadUtilities.startDownloadService(activity, provisional, errorMessage);

            if (!success) {
                activity.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialogFragment error;
                        if (errorMessage.length() > 0) {
                            // Both variants share the ERROR_LOGIN_DIALOG tag, so the fragment
                            // manager sees the same tag whichever text is shown.
                            error = AlertDialogFragment.newInstance("ERROR_LOGIN_DIALOG", R.string.error, errorMessage.toString(), R.string.ok);
                        } else {
                            error = AlertDialogFragment.newInstance("ERROR_LOGIN_DIALOG", R.string.error, R.string.error_logging_in, R.string.ok);
                        }
                        /* Re-enable the interface */
                        toggleInterface.toggleInterfaceEnabled(true);
                        error.show(activity.getSupportFragmentManager(), "ERROR_LOGIN_DIALOG");
                    }
                });
            } else {
                // Nothing here re-enables the interface on success; the toggle is passed on to
                // StartSpreadView instead.
                activity.getHandler().post(new StartSpreadView(activity,toggleInterface, provisional));
            }

        } catch (IOException e) {
            Log.w(TAG, activity.getString(R.string.log_error_parsing_json), e);
            activity.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    /* Re-enable the interface */
                    toggleInterface.toggleInterfaceEnabled(true);
                    AlertDialogFragment error = AlertDialogFragment.newInstance("ERROR_PARSING_DATA_DIALOG", R.string.error, R.string.error_parsing_xml_data, R.string.ok);
                    error.show(activity.getSupportFragmentManager(), "ERROR_PARSING_DATA_DIALOG");
                }
            });
        }
    }

}
