/*
 * Builds the edition list in code, with no layout file, from two string arrays matched by index.
 * Tapping a title opens the kiosk for the folder ID at the same position. The "starting" extra
 * that start() sets is passed negated to setupActionBar and unchanged to the kiosk.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;

import java.util.Arrays;

import no.lanbefen.areader.KioskActivity;

/**
 * Lists the editions named in edition_titles; choosing one opens the kiosk for the folder at the
 * same index of edition_folder_ids.
 */
public class EditionActivity extends AbstractServerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to false when the screen was started without the extra.
        final boolean first = getIntent().getBooleanExtra("com.velrotor.reader.starting", false);
        Compatibility.get().setupActionBar(this, getString(R.string.action_bar_edition), !first);

        final String[] folderIDs = getResources().getStringArray(R.array.edition_folder_ids);
        String[] titles = getResources().getStringArray(R.array.edition_titles);
        ListView editions = new ListView(this);
        // Titles are cut to the shorter array, so every row has a folder ID; e.g. 5 titles and 4
        // IDs show 4 rows, and row 3 opens folderIDs[3].
        editions.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                Arrays.copyOf(titles, Math.min(titles.length, folderIDs.length))));
        editions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // CLEAR_TOP with SINGLE_TOP brings a kiosk already in the back stack forward with
                // this intent instead of stacking a new one.
                KioskActivity.startKioskActivity(EditionActivity.this, null, first,
                        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, folderIDs[position]);
            }
        });
        setContentView(editions);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean visible = super.onCreateOptionsMenu(menu);
        // findItem gives null when the shared menu lacks the item, so the item is disabled only if
        // present.
        MenuItem item = menu.findItem(R.id.menu_edition);
        if (item != null) {
            item.setEnabled(false);
        }
        return visible;
    }

    @Override
    public void setSpinnerState(boolean state) {
        ActivityUtility.setProgressBarVisibility(this, state);
    }

    /**
     * A caller's intent is reused with its extras and only retargeted to this class; otherwise a
     * fresh one is made. The first flag is written in either case.
     */
    public static void start(Activity activity, Intent intent, boolean first) {
        if (intent == null) {
            intent = new Intent(activity, EditionActivity.class);
        } else {
            intent.setClass(activity, EditionActivity.class);
        }
        intent.putExtra("com.velrotor.reader.starting", first);
        activity.startActivity(intent);
    }
}
