/*
 * Hosts the subscription password dialog for a Provisional passed in the intent under
 * catalog_id_key, showing it on first creation only. Email updates and purchase requests are
 * forwarded to each attached fragment that implements the same dialog callback interface. Purchase
 * handling stops at the first fragment that reports it consumed the request. Activity results go
 * to those fragments first and reach the superclass only when none consumes them, while toggling
 * the interface drives a progress spinner through the activity's handler.
 */
package com.velrotor.reader;

import no.lanbefen.areader.KioskActivity;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import com.velrotor.reader.activityhelper.ToggleInterface;
import com.velrotor.reader.fragments.dialogs.SubscriptionPasswordDialogFragment;
import com.velrotor.reader.fragments.dialogs.SubscriptionPasswordDialogFragment.SubscriptionPasswordDialogCallback;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;

import java.util.List;

public class AuthActivity extends AbstractServerActivity implements ToggleInterface, SubscriptionPasswordDialogCallback {

	private static final String TAG = AuthActivity.class.toString();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView adds content, so this call has
		// to stay ahead of it.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.auth_view);

		if (!getResources().getBoolean(R.bool.remove_actionbar_in_authview)) {
			Compatibility.get().setupActionBar(this, getString(R.string.action_bar_auth));
		}

		ActivityUtility.addIndeterminateProgress(this);		
		ActivityUtility.setProgressBarVisibility(this, false);

		// Showing the dialog only on first creation avoids a duplicate, since the fragment manager
		// restores an already shown dialog by itself.
		if (savedInstanceState == null) {
			SubscriptionPasswordDialogFragment.newInstance((Provisional) getIntent().getSerializableExtra("catalog_id_key")).show(getSupportFragmentManager(), "SUBSCRIPTION_PASSWORD_DIALOG");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The dialog fragments get the first chance at every result, and only results none of them
		// consume go on to the superclass.
		boolean requestPurchase = requestPurchase(requestCode, resultCode, data);
		if(!requestPurchase) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onAttachedToWindow()
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Forces a 32-bit window pixel format once the window is attached.
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	public void onStop() {
		super.onStop();
	}


	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// If super already registered the menu selection, don't do any further work 
		boolean consumed = false;
		// Items the superclass handled count as consumed. Otherwise home opens the main screen,
		// the kiosk item opens the kiosk activity reusing an instance on top, and any other id
		// reports not consumed.
		boolean returnValue = super.onMenuItemSelected(featureId, item);

		if (returnValue) {
			consumed = true;
		} else {
			consumed = true;
			switch (item.getItemId()) {
			case android.R.id.home:
				ActivityUtility.startMainActivity(this, null);
				break;
			case R.id.menu_kiosk:
				KioskActivity.startKioskActivity(this, null, false, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				break;
			default:
				consumed = false;
				break;
			}
		}

		return consumed;
	}

	/*
	 * GUI HELPER METHODS
	 */

	@Override
	public void toggleInterfaceEnabled(boolean enabled) {
		// Disabling the interface shows the spinner, and enabling it hides the spinner.
		setSpinnerState(!enabled);
	}

	@Override
	public void setSpinnerState(final boolean enabled) {
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.auth_progress);
		final AuthActivity activity = this;

		// The view changes are posted to the handler rather than made directly, so they run on the
		// handler's thread; INVISIBLE, unlike GONE, keeps the bar's space in the layout.
		getHandler().post(new Runnable(){
			public void run(){
				if (enabled) {
					progressBar.setVisibility(View.VISIBLE);
					progressBar.bringToFront();
				} else {
					progressBar.setVisibility(View.INVISIBLE);
				}
				ActivityUtility.setProgressBarVisibility(activity, enabled);
			}
		});
	}

	@Override
	public void updateEmail(String email) {
		// Every matching fragment receives the email, and nothing happens when no attached
		// fragment implements the callback.
		List<Fragment> fragments = getFragments();
		for (Fragment fragment : fragments) {
			if (fragment instanceof SubscriptionPasswordDialogCallback) {
				SubscriptionPasswordDialogCallback spdCb = (SubscriptionPasswordDialogCallback) fragment;
				spdCb.updateEmail(email);
			}
		}
	}

	@Override
	public boolean requestPurchase() {
		// Stops at the first fragment that reports it handled the purchase, so at most one
		// fragment handles it; returns false when none does.
		boolean consumed = false;
		List<Fragment> fragments = getFragments();
		for (Fragment fragment : fragments) {
			if (fragment instanceof SubscriptionPasswordDialogCallback) {
				SubscriptionPasswordDialogCallback spdCb = (SubscriptionPasswordDialogCallback) fragment;
				if (spdCb.requestPurchase()) {
					consumed = true;
					break;
				}
			}
		}
		return consumed;
	}

	@Override
	public boolean requestPurchase(int requestCode, int resultCode, Intent data) {
		boolean consumed = false;
		List<Fragment> fragments = getFragments();
		for (Fragment fragment : fragments) {
			if (fragment instanceof SubscriptionPasswordDialogCallback) {
				SubscriptionPasswordDialogCallback spdCb = (SubscriptionPasswordDialogCallback) fragment;
				if (spdCb.requestPurchase(requestCode, resultCode, data)) {
					consumed = true;
					break;
				}
			}
		}
		return consumed;
	}

	
	/**
	 * The Provisional goes under catalog_id_key, the same key onCreate reads to build the dialog.
	 */
	public static void startAuthActivity(Activity source, Provisional provisional){
		Intent intent = new Intent(source, AuthActivity.class);
		intent.putExtra("catalog_id_key", provisional);
		source.startActivity(intent);
	}
}
