/*
 * Login screen whose busy state is driven by toggleInterfaceEnabled. That method records whether
 * the spinner is showing, passes the enabled flag to every attached fragment implementing
 * Activity2Fragment, and shows or hides both the window progress indicator and the login_progress
 * bar. setSpinnerState and the alert dialog's buttons both funnel into it. Subscription and
 * purchase callbacks go to attached fragments implementing the subscription password callback, and
 * activity results are offered to that purchase handling before the default handling. Static
 * helpers check for stored login data and launch the screen.
 */
package no.lanbefen.areader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import com.velrotor.reader.activityhelper.Activity2Fragment;
import com.velrotor.reader.activityhelper.ToggleInterface;
import com.velrotor.reader.fragments.dialogs.AlertDialogFragment;
import com.velrotor.reader.fragments.dialogs.SubscriptionPasswordDialogFragment;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.NetworksUtility;

import java.util.List;

/**
 * Activity that handles the login with email/password.
 */
public class LoginActivity extends RechargeAbstractServerActivity
        implements ToggleInterface, SubscriptionPasswordDialogFragment.SubscriptionPasswordDialogCallback, AlertDialogFragment.AlertDialog2Activity {

	private final static String TAG = LoginActivity.class.toString();

    /**
     * Mirrors whether the interface is disabled and is saved across recreation under the
     * showing_spinner key.
     */
    private boolean showingSpinner = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which Android otherwise
        // rejects.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(com.velrotor.reader.R.layout.login_layout);

        // Depending on the actionbar_login resource, the action bar is either set up, which also
        // resets the spinner, or removed.
        if (getResources().getBoolean(com.velrotor.reader.R.bool.actionbar_login)) {
            setupActionBar();
        }
        else {
            Compatibility.get().removeActionBar(this);
        }
        
        if (savedInstanceState != null) {
        	// Only the window indicator is restored from saved state. showingSpinner and the
        	// login_progress bar change on the next toggleInterfaceEnabled call.
        	setProgressBarIndeterminateVisibility(savedInstanceState.getBoolean("com.velrotor.reader.showing_spinner", false));
        }
    }

	@Override
	public void onResume() {
		super.onResume();

		/* If no network inform the user! */
		if(!NetworksUtility.isNetworkAvailable(getApplicationContext())){
		    // Checked on every resume, so the dialog reappears each time the screen returns
		    // without network. Its buttons re-enable the interface through doPositiveClick or
		    // doNegativeClick.
		    AlertDialogFragment dialog = AlertDialogFragment.newInstance("NO_NETWORK_DIALOG", com.velrotor.reader.R.string.error,com.velrotor.reader.R.string.no_network,com.velrotor.reader.R.string.ok);
		    dialog.show(getSupportFragmentManager(), "NO_NETWORK_DIALOG");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("com.velrotor.reader.showing_spinner", this.showingSpinner);
	}

    /* The login item is disabled since this is the login screen.
     */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean retVal = super.onCreateOptionsMenu(menu);

		// Disabled after super so the login entry cannot reopen this screen.
		MenuItem item = menu.findItem(com.velrotor.reader.R.id.menu_login);
		if (null != item) {
			item.setEnabled(false);
		}

		return(retVal);
	}


    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The base class handles the common items and returns true for those; Home and kiosk are
        // handled here only for the rest.
        boolean retVal = super.onMenuItemSelected(featureId, item);

        if (!retVal) {
	        int id = item.getItemId();
	        if (id == android.R.id.home) {
	            ActivityUtility.startMainActivity(this, null);
	            retVal = true;
	        }
	        else if (id == com.velrotor.reader.R.id.menu_kiosk) {
	            // CLEAR_TOP with SINGLE_TOP reuses a kiosk activity already in the task instead of
	            // stacking another.
	            Intent intent = KioskActivity.getKioskActivityIntent(this, null, false);
	            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	            startActivity(intent);
	            retVal = true;
	        }
        }

        return(retVal);
    }

    /**
     * Setups this Activity's ActionBar.
     */
    private void setupActionBar() {
        Compatibility.get().setupActionBar(this, this.getString(com.velrotor.reader.R.string.action_bar_kiosk));
        
        // Spinner
        ActivityUtility.addIndeterminateProgress(this);
        // Must come after setContentView, because the resulting toggleInterfaceEnabled(true) looks
        // up login_progress in the content view.
        this.setSpinnerState(false);
    }

    @Override
    public void setSpinnerState(boolean state) {
    	// A showing spinner means a disabled interface, so the flag is inverted.
    	this.toggleInterfaceEnabled(!state);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result consumed by the purchase flow (true) skips the default handling.
		if (!requestPurchase(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

    @Override
    public void updateEmail(String email) {
        List<Fragment> fragments = this.getFragments();
        // Every matching fragment receives the email, not just the first.
        for (Fragment fragment : fragments) {
            if (fragment instanceof SubscriptionPasswordDialogFragment.SubscriptionPasswordDialogCallback) {
                ((SubscriptionPasswordDialogFragment.SubscriptionPasswordDialogCallback)fragment).updateEmail(email);
            }
        }
    }


	@Override
	public boolean requestPurchase() {
		List<Fragment> fragments = this.getFragments();
		// Only the first matching fragment is asked; with none, false means no purchase was
		// requested.
		for (Fragment fragment : fragments) {
			if (fragment instanceof SubscriptionPasswordDialogFragment.SubscriptionPasswordDialogCallback) {
				return(((SubscriptionPasswordDialogFragment.SubscriptionPasswordDialogCallback)fragment).requestPurchase());
			}
		}

		return(false);
	}

    
	@Override
	public boolean requestPurchase(int requestCode, int resultCode, Intent data) {
        List<Fragment> fragments = this.getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof SubscriptionPasswordDialogFragment.SubscriptionPasswordDialogCallback) {
                // As above, the first matching fragment decides whether the result was consumed;
                // false lets onActivityResult pass it on.
                return(((SubscriptionPasswordDialogFragment.SubscriptionPasswordDialogCallback)fragment).requestPurchase(requestCode, resultCode, data));
            }
        }

        return(false);
	}
    
	@Override
	public void doPositiveClick(String tag) {
		// The tag is ignored, so either button of any alert re-enables the interface.
		this.toggleInterfaceEnabled(true);
	}

	@Override
	public void doNegativeClick(String tag) {
		this.toggleInterfaceEnabled(true);
	}

	@Override
    public void toggleInterfaceEnabled(boolean enabled) {
        this.showingSpinner = !enabled;

        // Updating any Subscription specific Fragments.
        List<Fragment> fragments = this.getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof Activity2Fragment) {
                ((Activity2Fragment)fragment).toggleInterfaceEnabled(enabled);
            }
        }

        // Both indicators follow showingSpinner. The login_progress bar is hidden as INVISIBLE, so
        // the layout keeps its space.
        this.setProgressBarIndeterminateVisibility(this.showingSpinner);
        
        ProgressBar pb = (ProgressBar)this.findViewById(com.velrotor.reader.R.id.login_progress);
        if (this.showingSpinner) {
        	pb.setVisibility(View.VISIBLE);
        }
        else {
        	pb.setVisibility(View.INVISIBLE);
        }
        
    }
	
	/** Checks whether login information is stored in the preferences*/
    public static boolean loginInformationTyped(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        String mail = prefs.getString("user_email", null);
        String pw = prefs.getString("user_password", null);
        String subscriptionNO = prefs.getString("user_subscription_number", null);
        String alternativeInput = prefs.getString("user_alternative_input", null);
        
        // True when at least one of email, password, subscription number or alternative input is
        // stored and non-empty. For example, an empty email with no other keys gives false, while
        // a stored subscription number alone gives true.
        return (mail != null && !"".equals(mail)) || 
				(pw != null && !"".equals(pw)) || 
				(subscriptionNO != null && !"".equals(subscriptionNO)) ||
				(alternativeInput != null && !"".equals(alternativeInput));
	}


    /** Intent for Login activity. */
    public static void startLoginActivity(final Activity activity, final Provisional provisional) {
        Intent loginIntent = new Intent(activity, LoginActivity.class);
        // The Provisional travels under catalog_id_key.
        loginIntent.putExtra("catalog_id_key", provisional);
        activity.startActivity(loginIntent);
    }

    public static void startLoginActivityWithError(final Activity activity, final Provisional provisional) {
        Intent loginIntent = new Intent(activity, LoginActivity.class);
        loginIntent.putExtra("catalog_id_key", provisional);
        // Same launch as startLoginActivity with a provisional, plus error_login_key set to false.
        loginIntent.putExtra("error_login_key", false);
        activity.startActivity(loginIntent);
    }

    /** Intent for Login activity. */
    public static void startLoginActivity(final Activity activity) {
        Intent loginIntent = new Intent(activity, LoginActivity.class);
        // Launches with no extras.
        activity.startActivity(loginIntent);
    }
}
