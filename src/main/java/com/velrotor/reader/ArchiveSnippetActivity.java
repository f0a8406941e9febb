/*
 * Hosts one ArchiveSnippetFragment, built from a result set and a result that arrive as
 * serializable extras. startArchiveSnippetActivity writes those extras under the same two keys
 * onCreate reads them from. Opening the issue from the snippet is inherited from
 * AbstractArchiveSnippetActivity.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velrotor.reader.fragments.search.ArchiveSnippetFragment;
import com.velrotor.reader.model.content.search.ArchiveSearchResult;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;

/**
 * Shows the snippet of one archive search result on its own screen, for screens too small for
 * the search's snippet pane.
 */
public class ArchiveSnippetActivity extends AbstractArchiveSnippetActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment goes into the snippet_presentation container of this layout, so the layout
        // must be set before the transaction.
        setContentView(R.layout.archive_search_snippet_activity_layout);
        Compatibility.get().setupActionBar(this, getString(R.string.archive_search));
        // Needed because the inherited setSpinnerState shows the indeterminate progress bar.
        ActivityUtility.addIndeterminateProgress(this);

        // A recreated screen gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // The keys must match those in startArchiveSnippetActivity; an absent extra comes back
            // as null and is passed on as null.
            ArchiveSnippetFragment fragment = ArchiveSnippetFragment.newInstance(
                    (ArchiveSearchResultSet) intent.getSerializableExtra("com.velrotor.reader.search_result_set"),
                    (ArchiveSearchResult) intent.getSerializableExtra("com.velrotor.reader.search_archive_result"));
            getSupportFragmentManager().beginTransaction().add(R.id.snippet_presentation, fragment).commit();
        }
    }

    /**
     * The caller's set and result are put into the intent as extras under the keys onCreate casts
     * back.
     */
    public static void startArchiveSnippetActivity(Activity activity, ArchiveSearchResultSet searchResultSet, ArchiveSearchResult searchResult) {
        Intent intent = new Intent(activity, ArchiveSnippetActivity.class);
        intent.putExtra("com.velrotor.reader.search_result_set", searchResultSet);
        intent.putExtra("com.velrotor.reader.search_archive_result", searchResult);
        activity.startActivity(intent);
    }
}
