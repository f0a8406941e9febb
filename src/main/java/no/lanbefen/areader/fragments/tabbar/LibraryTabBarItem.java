package no.lanbefen.areader.fragments.tabbar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.reader.fragments.tabbar.VelrotorTabBarItem;

import no.lanbefen.areader.LibraryActivity;

/**
 * Tab bar item that opens the {@link LibraryActivity}.
 */
public class LibraryTabBarItem extends VelrotorTabBarItem {

	private static final String TAG = LibraryTabBarItem.class.toString();

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

		View result = super.onCreateView(layoutInflater, viewGroup, bundle);

		if (getActivity() instanceof LibraryActivity) {
			/*
			 * We are already in the Library so make the button
			 * disabled
			 */
			result.setEnabled(false);
			result.setSelected(true);
		}
		else {
			/*
			 * Go to the Library if clicking the menu item.
			 */
			result.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					LibraryActivity.startLibraryActivity(getActivity(), false , -1);
				}
			});
		}

		return result;
	}
}
