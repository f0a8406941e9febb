/*
 * Shows the authenticate layout and starts the login activity with a provisional, a value that is
 * read from the activity's intent or saved state. When neither holds one, a background thread
 * fetches the first provisional and then, on the UI thread, starts the login activity itself. The
 * lookingUp flag is set by onCreateView and cleared by that thread. onStart reads it so that the
 * login activity is not started a second time while the fetch is running.
 */
package no.lanbefen.areader.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;

import java.io.IOException;

import no.lanbefen.areader.LoginActivity;

/**
 * Dialog that shows the authenticate layout and, on every start, opens the login activity with
 * its provisional; while that is still being looked up, the lookup opens it when done.
 */
public class AuthenticateFragment extends DialogFragment {

    private static final String TAG = AuthenticateFragment.class.toString();
    private Provisional provisional;
    private boolean lookingUp = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final AbstractServerActivity activity = (AbstractServerActivity) getActivity();
        View layout = inflater.inflate(R.layout.authenticate_fragment, container, false);
        // The value is looked up under "catalog_id_key" in the intent and saved state; a null
        // result triggers the background lookup below.
        provisional = (Provisional) ActivityUtility.get(activity.getIntent(), savedInstanceState, "catalog_id_key");

        if (null == provisional) {
            // Set before the thread starts, because onStart runs after onCreateView and would
            // otherwise start the login activity with a null provisional.
            lookingUp = true;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // If the download throws IOException, provisional stays null, and the
                        // login activity is still started with null below.
                        provisional = Provisional.getProvisionals(activity).get(0);
                    } catch (IOException e) {
                        Log.e(TAG, getResources().getString(R.string.log_error_download_provisionals), e);
                    }
                    // Clearing the flag and starting the activity are done on the UI thread, which
                    // is where onStart reads lookingUp.
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            lookingUp = false;
                            LoginActivity.startLoginActivity(activity, provisional);
                        }
                    });
                }
            }).start();
        }

        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!lookingUp) {
            LoginActivity.startLoginActivity(getActivity(), provisional);
        }
    }
}
