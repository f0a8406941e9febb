package no.lanbefen.areader.fragments.tabbar;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.reader.ExternalOAuthAuthenticationActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.fragments.tabbar.VelrotorTabBarItem;

import no.lanbefen.areader.LoginActivity;

/**
 * LoginTabBarItem handles the menu item for a user to
 * log in to the application. When external OAuth is used
 * and an access token is already present, the item is hidden.
 */
public class LoginTabBarItem extends VelrotorTabBarItem {

	private static final String TAG = LoginTabBarItem.class.toString();

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
		View result = super.onCreateView(layoutInflater, viewGroup, bundle);
		updateView(result);
		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateView(getView());
	}

	private void updateView(View view) {
		final FragmentActivity activity = getActivity();
		boolean useOauth = getResources().getBoolean(R.bool.use_external_oauth);
		boolean showLoginButton = true;
		if (useOauth && ExternalOAuthAuthenticationActivity.hasAccessToken(activity)) {
			showLoginButton = false;
		}
		if (showLoginButton && activity instanceof LoginActivity) {
			/*
			 * We are already in the LoginActivity so make the button
			 * disabled
			 */
			view.setVisibility(View.VISIBLE);
			view.setEnabled(false);
			view.setSelected(true);
		}
		else if (showLoginButton) {
			/*
			 * Start the login if clicking the menu item.
			 */
			view.setVisibility(View.VISIBLE);
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (useOauth) {
						ExternalOAuthAuthenticationActivity.startAuthentication(activity);
					} else {
						LoginActivity.startLoginActivity(activity);
					}
				}
			});
		}
		else {
			view.setVisibility(View.GONE);
		}
	}
}
