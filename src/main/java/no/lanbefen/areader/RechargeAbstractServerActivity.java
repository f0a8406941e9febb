/*
 * Base for the server activities. It builds a shared options menu that enables the full and custom
 * RSS items, routes each known menu item to the screen it opens, and defers the rest to the parent
 * class. It also keeps the latest launch intent after onNewIntent, fills display metrics on create
 * and keeps weak references to attached fragments. Search is disabled, and setSpinnerState is left
 * for subclasses to implement.
 */
package no.lanbefen.areader;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;

import com.velrotor.reader.ReaderPreferenceActivity;
import com.velrotor.reader.WebPageActivity;
import com.velrotor.reader.utilities.AbstractServerActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * AbstractActivity for a Server.
 */
public abstract class RechargeAbstractServerActivity extends AbstractServerActivity {

    //########################################
    // Variables
    //########################################

    /** Reference to a Handler (The main thread). */
    private final Handler handler = new Handler();

    /** Metrics of the default display. */
    private final DisplayMetrics displayMetrics = new DisplayMetrics();

    /** List of weak references to Fragments under the control of this Activity. */
    private final List<WeakReference<Fragment>> fragmentList = new ArrayList<WeakReference<Fragment>>();


    //########################################
    // Activity methods.
    //########################################
    /**
     * Creates the Activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Update the DisplayMetrics
        this.getWindowManager().getDefaultDisplay().getMetrics(this.displayMetrics);
    }



    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes getIntent return the newest one when a SINGLE_TOP
        // activity, such as the full RSS list, is reused.
        this.setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Requests a 32-bit window format once the window is attached.
        getWindow().setFormat(PixelFormat.RGBA_8888); // 32 bit
    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        // Runs after super inflates the menu. Subclasses that disable an item do so after calling
        // this method, so their change wins.
        setupFullRSSMenuItem(menu);
        setupCustomRSSMenuItem(menu);


        return(true);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Each matched item opens its screen and counts as handled; anything else returns the
        // parent class's answer.
        boolean retValue = true;
        int id = item.getItemId();
        if (id == R.id.menu_login) {
            LoginActivity.startLoginActivity(this);
        }
        else if (id == R.id.menu_library) {
            LibraryActivity.startLibraryActivity(this, false, -1);
        }
        else if (id == R.id.menu_preferences) {
            ReaderPreferenceActivity.startReaderPreferenceActivity(this);
        }
        else if (id == R.id.menu_info) {
            WebPageActivity.startWebPageAsInfo(this);
        }
        else if (id == R.id.menu_full_rss) {
            // The authenticate URL template resource travels as the URL extra. The access check
            // builds the filled-in URL separately.
            String url = getResources().getString(R.string.url_rss_authenticate);
            boolean checkFullRSSAccess = getResources().getBoolean(R.bool.should_check_fullrss_access);
            FullRSSListActivity.startFullRSSActivity(this, null, url, checkFullRSSAccess);
        }
        else if (id == R.id.menu_custom_rss) {
            String url = getResources().getString(R.string.url_rss_authenticate);
            boolean checkFullRSSAccess = getResources().getBoolean(R.bool.should_check_fullrss_access);
            CustomRSSListActivity.startFullRSSActivity(this, null, url, checkFullRSSAccess);
        }
        else if (id == R.id.menu_kiosk) {
            KioskActivity.startKioskActivity(this, null, false);
        }
        else {
            retValue = super.onMenuItemSelected(featureId, item);
        }

        return(retValue);
    }


 

    @Override
    public void startSearch(MenuItem item) {
        // No search from the menu.
    }


    @Override
    public boolean onSearchRequested() {
        // Returning false tells Android no search was started, so the search key does nothing.
        return(false);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Weak references let detached fragments be collected. Entries are only added, so a
        // reference may later read null.
        this.fragmentList.add(new WeakReference<Fragment>(fragment));
    }

    @Override
    public abstract void setSpinnerState(boolean state);


    //########################################
    // Private Methods
    //########################################

    /**
     * Shows and enables the full RSS menu item if the boolean in the resources is true.
     */
    private void setupFullRSSMenuItem(Menu menu) {
        // When full_rss_enabled is false, the item keeps whatever state the menu resource gave it.
        if(this.getResources().getBoolean(R.bool.full_rss_enabled)) {
            MenuItem item = menu.findItem(R.id.menu_full_rss);
            if(null != item) {
                item.setEnabled(true);
                item.setVisible(true);
            }
        }
    }


    private void setupCustomRSSMenuItem(Menu menu) {

            // Unlike the full RSS item, this one is enabled and shown whenever the menu contains
            // it.
            MenuItem item = menu.findItem(R.id.menu_custom_rss);
            if(null != item) {
                item.setEnabled(true);
                item.setVisible(true);
            }

    }
}
