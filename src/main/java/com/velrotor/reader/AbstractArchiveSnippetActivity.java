/*
 * Opens the issue behind an archive search result. A worker thread looks up the kiosk item for the
 * result's customer and catalog and asks DownloadUtilities to start its download. The outcome is
 * then posted to the main-thread handler. There it either opens the reader at the result's page
 * with the whole result set, or reports why it could not. The spinner goes on before the thread
 * starts and goes off in the posted runnable.
 */
package com.velrotor.reader;

import android.util.Log;
import android.widget.Toast;

import com.velrotor.reader.fragments.dialogs.AlertDialogFragment;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.search.ArchiveSearchResult;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.network.DownloadUtilities;

import org.json.JSONException;

import java.io.IOException;

/**
 * Base of the screens that show archive search results (SearchActivity, ArchiveSnippetActivity):
 * a result opens its issue at the result's page, downloading the issue first if needed.
 */
public abstract class AbstractArchiveSnippetActivity extends AbstractServerActivity {

    private static final String TAG = AbstractArchiveSnippetActivity.class.toString();

    @Override
    public void setSpinnerState(boolean state) {
        // Uses the shared progress bar in the action bar; the subclasses inherit this.
        ActivityUtility.setProgressBarVisibility(this, state);
    }

    /**
     * Opens the result's issue at its page, with the results to highlight. The issue is fetched and
     * downloaded on a thread of its own; a refusal shows the server's message.
     */
    public void openCatalogWithSearchResults(final ArchiveSearchResultSet searchResultSet, final ArchiveSearchResult searchResult) {
        // Turned on here on the main thread; the posted runnable turns it off once the outcome is
        // known.
        setSpinnerState(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final AbstractArchiveSnippetActivity activity = AbstractArchiveSnippetActivity.this;
                // provisional stays null and started stays false when either call throws, which
                // the posted runnable reads as a failed fetch.
                Provisional provisional = null;
                boolean started = false;
                // Handed to startDownloadService to collect text; it is read only on the main
                // thread, after this thread has posted.
                final StringBuilder message = new StringBuilder();
                try {
                    provisional = Provisional.getProvisional(activity, searchResult.getCustomer(), searchResult.getCatalog());
                    started = DownloadUtilities.startDownloadService(activity, provisional, message);
                } catch (IOException e) {
                    Log.w(TAG, getString(R.string.log_error_reading_data), e);
                } catch (JSONException e) {
                    Log.w(TAG, getString(R.string.log_error_reading_data), e);
                }
                // Copied into final locals because the anonymous Runnable below can only capture
                // final variables.
                final Provisional openProvisional = provisional;
                final boolean opened = started;
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        setSpinnerState(false);
                        // Three outcomes: download started opens the reader; a collected message
                        // is shown in a dialog; a null provisional shows the network toast. With
                        // no start, no message and a provisional, only the spinner is turned off.
                        if (opened) {
                            new SpreadActivity.StartSpreadActivity(activity, openProvisional, searchResultSet, searchResult.getPage()).run();
                        } else if (message.length() > 0) {
                            // The same string serves as the dialog's id and as its fragment tag.
                            AlertDialogFragment.newInstance("ERROR_LOGIN_DIALOG", R.string.error, message.toString(), R.string.ok).show(getSupportFragmentManager(), "ERROR_LOGIN_DIALOG");
                        } else if (openProvisional == null) {
                            Toast.makeText(activity, R.string.network_error, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }
}
