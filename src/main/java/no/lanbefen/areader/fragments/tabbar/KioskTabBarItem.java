package no.lanbefen.areader.fragments.tabbar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.reader.fragments.tabbar.VelrotorTabBarItem;

import no.lanbefen.areader.KioskActivity;

/**
 * Tab bar item that opens the {@link KioskActivity}.
 */
public class KioskTabBarItem extends VelrotorTabBarItem {

	private static final String TAG = KioskTabBarItem.class.toString();

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

		View result = super.onCreateView(layoutInflater, viewGroup, bundle);

		if (getActivity() instanceof KioskActivity) {
			/*
			 * We are already in the Kiosk so make the button
			 * disabled
			 */
			result.setEnabled(false);
			result.setSelected(true);
		}
		else {
			/*
			 * Go to the Kiosk if clicking the menu item.
			 */
			result.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					KioskActivity.start(getActivity(), null);

				}
			});
		}

		return result;
	}
}
