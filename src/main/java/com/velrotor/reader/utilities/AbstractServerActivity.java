/*
 * Base FragmentActivity that builds a shared options menu from resource flags and routes menu
 * selections to other activities, including configurable web links. On create it measures the
 * default display into a DisplayMetrics; on each resume it shows a push-notification dialog when
 * the current intent carries the message extra, then strips the extra. onNewIntent replaces the
 * stored intent so that resume check reads the newest one. It also tracks attached fragments
 * through weak references and hands a Handler and the metrics to subclasses, which must implement
 * setSpinnerState.
 */
package com.velrotor.reader.utilities;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

import com.velrotor.reader.EditionActivity;
import com.velrotor.reader.ExternalOAuthAuthenticationActivity;
import no.lanbefen.areader.FullRSSListActivity;
import no.lanbefen.areader.KioskActivity;
import no.lanbefen.areader.LibraryActivity;
import no.lanbefen.areader.LoginActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.RSSImageActivity;
import com.velrotor.reader.ReaderPreferenceActivity;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.StructureEditionActivity;
import com.velrotor.reader.WebPageActivity;
import com.velrotor.reader.fragments.dialogs.AlertDialogFragment;
import com.velrotor.reader.utilities.android.ResourcesUtilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractServerActivity extends FragmentActivity {

    /**
     * Created during construction, so it is bound to the looper of the thread that builds the
     * activity, normally the main thread.
     */
    private final Handler handler = new Handler();
	private final DisplayMetrics displayMetrics = new DisplayMetrics();

	/**
	 * Weak references let attached fragments be collected; entries are never removed here, so
	 * cleared ones are skipped later in getFragments.
	 */
	private final List<WeakReference<Fragment>> fragmentList = new ArrayList<WeakReference<Fragment>>();

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get DisplayMetrics!
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	}

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, getIntent would still return the launching intent and showPushNotification
        // would miss a message delivered by the new one.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showPushNotification();
    }

    /*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onAttachedToWindow()
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		// Requests a 32-bit RGBA surface for this window.
		window.setFormat(PixelFormat.RGBA_8888);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.kiosk_view_menu, menu);
		// Each setup call below only turns items on when its resource condition holds, except the
		// OAuth one, which can also hide login or logout.
		setupLinkMenuItems(menu);
		setupDemoMenuItem(menu);
		setupFullRSSMenuItem(menu);
		setupEditionMenuItem(menu);
		setupHelpMenuItem(menu);
        setupExternalOAuthMenuItem(menu);

		return true;
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false declines the search request, so no search UI opens.
		return false;
	}

	private boolean startExternalLinkActivity(int itemID) {
		boolean hasStarted = false;

		// Nothing here.

		return hasStarted;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onMenuItemSelected(int, android.view.MenuItem)
	 */
	@Override
	public boolean onMenuItemSelected(int featureID, MenuItem item) {
		boolean bFound = false;

		int itemId = item.getItemId();
		// External links.
		bFound = startExternalLinkActivity(itemId);
		if (!bFound) {

			List<Integer> linkIDs = ResourcesUtilities.getArrayResourceIDs(getApplicationContext(), R.array.menu_link_ids);

			if (itemId == R.id.menu_login) {
                if (getResources().getBoolean(R.bool.use_external_oauth)) {
                    ExternalOAuthAuthenticationActivity.startAuthentication(this);
                } else {
                    LoginActivity.startLoginActivity(this);
                }
				bFound = true;
			} else if (itemId == R.id.menu_logout) {
                // When external OAuth is off, logout starts nothing yet is still reported as
                // handled.
                if (getResources().getBoolean(R.bool.use_external_oauth)) {
                    ExternalOAuthAuthenticationActivity.startLogout(this);
                }
                bFound = true;
            } else if (itemId == R.id.menu_library) {
				LibraryActivity.startLibraryActivity(this, false, -1);
				bFound = true;
			} else if (itemId == R.id.menu_preferences) {
				ReaderPreferenceActivity.startReaderPreferenceActivity(this);
				bFound = true;
			} else if (itemId == R.id.menu_info) {
				WebPageActivity.startWebPageAsInfo(this);
				bFound = true;
			} else if (itemId == R.id.menu_demo) {
				SpreadActivity.startSpreadActivityWithDemoCatalog(this);
				bFound = true;
			} else if (itemId == R.id.menu_full_rss) {
				final String url = getResources().getString(R.string.url_rss_authenticate);
				final boolean checkFullRSSAccess = getResources().getBoolean(R.bool.should_check_fullrss_access);
				FullRSSListActivity.startFullRSSActivity(this, null, url, checkFullRSSAccess);
				bFound = true;
			} else if (itemId == R.id.menu_edition) {

				// Any configured class name containing "StructureEditionActivity" opens that
				// screen; every other value opens EditionActivity.
				String startClass = getResources().getString(R.string.start_class);

				// Check setup
				if (startClass.contains("StructureEditionActivity")) {
					// Start the StructureEditionActivity
					StructureEditionActivity.start(this, null, false);
				} else {
					// startclass is EditionActivity
					EditionActivity.start(this, null, false);
				}

				bFound = true;
			} else if (itemId == R.id.menu_kiosk) {
				KioskActivity.startKioskActivity(this, null, false);
				bFound = true;
			} else if (itemId == R.id.menu_help) {
				startHelpPage();
				bFound = true;
			} else if (itemId == R.id.menu_contact) {
				startContactPage();
				bFound = true;
			} else if (itemId == R.id.menu_web_tv) {
				startWebTvPage();
				bFound = true;
			} else if (itemId == R.id.menu_gallery) {
				startRssImage();
				bFound = true;
			}

			// Runs even after a fixed item matched. Ids are paired by index with menu_links, and
			// the loop stops at the shorter array: with three ids and two links, the third id is
			// never matched.
			if (linkIDs.size() > 0) {
				// customerLinks
				String[] customerLinks = getResources().getStringArray(R.array.menu_links);
				String[] customerLinksForSmallDevices = getResources().getStringArray(R.array.menu_links_small_devices);

				for (int i = 0; i < linkIDs.size() && i < customerLinks.length; i++) {
					int linkID = linkIDs.get(i);

					// Is this the menu item we are looking for?
					if (itemId == linkID) {
						String link = customerLinks[i];
						String linkForSmallDevices = "";
						// A shorter small-device array is allowed; missing entries become an empty
						// string, which startedWebPageActivity treats as absent.
						if (i < customerLinksForSmallDevices.length) {
							linkForSmallDevices = customerLinksForSmallDevices[i];
						}

						// The result is ignored, so a matching id counts as handled even when both
						// links are empty and nothing opens.
						startedWebPageActivity(link, linkForSmallDevices);
						bFound = true;
						break;
					}
				}
			}
		}

		return bFound;
	}

	private boolean startedWebPageActivity(String link, String linkForSmallDevices) {
		boolean started = false;
		// use specific links for small devices if specified
		if (!Screen.isBigScreen(getResources()) && StringHelper.isStringNonEmpty(linkForSmallDevices)) {
			started = true;
			WebPageActivity.startWebPageActivity(this, linkForSmallDevices);
		} else if (StringHelper.isStringNonEmpty(link)) {
			started = true;
			WebPageActivity.startWebPageActivity(this, link);
		}
		return started;
	}

	protected void startContactPage() {
		WebPageActivity.startWebPageActivity(this, getResources().getString(R.string.contact_url));
	}

	protected void startHelpPage() {
		WebPageActivity.startWebPageAsHelp(this);
	}

	protected void startWebTvPage() {
		WebPageActivity.startWebPageActivity(this, getResources().getString(R.string.web_page_link));
	}


	protected void startRssImage() {
		RSSImageActivity.start(this, null, null);
	}

	public void startSearch(MenuItem item) {
		// No search.
	}

	/**
	 * Setup menu link items
	 *
	 * @param menu
	 */
	private void setupLinkMenuItems(Menu menu) {
		// Nothing here.
	}

	/**
	 * Setup menu item(s)
	 *
	 * @param menu
	 */
	private void setupDemoMenuItem(Menu menu) {
		String demo_customer = getString(R.string.demo_catalog_customer);
		int demo_catalog = getResources().getInteger(R.integer.demo_catalog_catalog);
		// The demo item appears only when the catalog number is positive and the customer string
		// is non-empty.
		if (demo_catalog > 0 && demo_customer != null && demo_customer.length() > 0) {
			MenuItem item = menu.findItem(R.id.menu_demo);
			if (item != null) {
				item.setEnabled(true);
				item.setVisible(true);
			}
		}
	}

	/**
	 * Setup menu item(s)
	 *
	 * @param menu
	 */
	private void setupFullRSSMenuItem(Menu menu) {
		boolean enabled = getResources().getBoolean(R.bool.full_rss_enabled);

		if (enabled) {
			MenuItem item = menu.findItem(R.id.menu_full_rss);
			if (item != null) {
				item.setEnabled(true);
				item.setVisible(true);
			}
		}
	}

	/**
	 * Setup menu item(s)
	 *
	 * @param menu
	 */
	private void setupEditionMenuItem(Menu menu) {
		boolean enabled = getResources().getBoolean(R.bool.edition_view_enabled);

		if (enabled) {
			MenuItem item = menu.findItem(R.id.menu_edition);
			if (item != null) {
				item.setEnabled(true);
				item.setVisible(true);
			}
		}
	}

	private void setupHelpMenuItem(Menu menu) {
		String url = getString(R.string.help_url);
		// Any non-empty help URL reveals the help item; an empty string leaves it as the menu
		// resource set it.
		if (!"".equals(url)) {
			MenuItem item = menu.findItem(R.id.menu_help);
			if (item != null) {
				item.setEnabled(true);
				item.setVisible(true);
			}
		}
	}

	private void setupExternalOAuthMenuItem(Menu menu) {
		boolean useExternalOAuth = getResources().getBoolean(R.bool.use_external_oauth);

		// With external OAuth on, the token decides visibility: no token shows only login, a token
		// shows only logout. With it off, both items keep their inflated state.
		if (useExternalOAuth) {
            boolean hasAccessToken = ExternalOAuthAuthenticationActivity.hasAccessToken(getApplicationContext());

			MenuItem loginMenuItem = menu.findItem(R.id.menu_login);
			MenuItem logoutMenuItem = menu.findItem(R.id.menu_logout);

			if(loginMenuItem != null) {
				loginMenuItem.setEnabled(!hasAccessToken);
                loginMenuItem.setVisible(!hasAccessToken);
            }
			if(logoutMenuItem != null) {
				logoutMenuItem.setEnabled(hasAccessToken);
                logoutMenuItem.setVisible(hasAccessToken);
            }
		}
	}

	public abstract void setSpinnerState(boolean state);

	public final Handler getHandler() {
		return handler;
	}

	public final DisplayMetrics getDisplayMetrics() {
		return displayMetrics;
	}

	/*
	 * Keeps a list of the attached fragments.
	 */
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);

		// Every attach appends a new entry, so a fragment attached twice appears twice in
		// getFragments.
		fragmentList.add(new WeakReference<Fragment>(fragment));
	}

	/**
	 * 
	 * @return list of (non garbage collected) fragments
	 */
	protected List<Fragment> getFragments() {
		List<Fragment> fragments = new ArrayList<Fragment>();

		// Builds a fresh list each call, holding only fragments not yet garbage collected; callers
		// may change it without touching the tracked references.
		for (WeakReference<Fragment> fragmentReference : fragmentList) {
			Fragment fragment = fragmentReference.get();
			if (fragment != null) {
				fragments.add(fragment);
			}
		}

		return fragments;
	}

    private void showPushNotification() {
        // Only a non-null message triggers the dialog; a missing extra yields null here.
        String pushMessage = ActivityUtility.get(getIntent(), null, "com.velrotor.reader.push_notification_message", null);
        if(pushMessage != null) {
            AlertDialogFragment ad = AlertDialogFragment.newInstance("PUSH_NOTIFICATION", R.string.google_push_messaging, pushMessage, R.string.ok);
            ad.show(getSupportFragmentManager(), "PUSH_NOTIFICATION");

            // Removing the extra after showing the dialog keeps later resumes with the same intent
            // from showing it again.
            getIntent().removeExtra("com.velrotor.reader.push_notification_message");
        }
    }
}
