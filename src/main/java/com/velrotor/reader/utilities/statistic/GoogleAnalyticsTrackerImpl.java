/*
 * Sends reader usage statistics to the EasyTracker analytics library through one shared tracker,
 * or to a no-op implementation when no tracking ID is given or a stored preference turns tracking
 * off. getInstance builds that tracker once and starts a session on it, while forceNewInstance
 * replaces it without starting one. Context changes, activity starts, events and page views first
 * set custom variable slot 1, then forward to EasyTracker. Page views are skipped when they match
 * a page sent by the previous page call.
 */
package com.velrotor.reader.utilities.statistic;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;

public class GoogleAnalyticsTrackerImpl implements GoogleAnalyticsTracker {
	private final Context context;
	private static final String TAG = GoogleAnalyticsTrackerImpl.class.toString();
	/**
	 * Shared by every caller of getInstance; it stays null until the first call and is replaced by
	 * each forceNewInstance call.
	 */
	private static GoogleAnalyticsTracker tracker = null;
	/**
	 * Pages sent by the last trackPageView or trackPageViews call; the second slot is null after a
	 * single-page call.
	 */
	private final String[] lastTrackedPages = {null, null};
	
	public static GoogleAnalyticsTracker getInstance(Context context, String trackingID) {
		// Only the first call creates the tracker and starts its session; later calls return it
		// and ignore the context and ID passed.
		if (tracker == null) {
			forceNewInstance(context, trackingID);
			tracker.startSession();
		}
		
		return tracker;
	}
	
	public static void forceNewInstance(Context context, String trackingID) {
		// This boolean, read with a default of true, gates tracking: a real tracker needs both it
		// and a non-empty tracking ID.
		boolean trackingAllowed = ReaderPreferenceUtilities.getPreferenceBoolean(context, "com.velrotor.reader.google_analytics_opt_out",
				true);
		if (trackingID != null && trackingID.length() != 0 && trackingAllowed) {
			tracker = new GoogleAnalyticsTrackerImpl(context);
		} else {			
			// Every method of the no-op class ignores its arguments, so callers need no opt-in
			// checks of their own.
			tracker = GoogleAnalyticsTrackerProxy.newInstance();
		}
		
		if (context.getResources().getBoolean(R.bool.debug)) 
				Log.d(TAG, context.getString(R.string.log_debug_google_analytics_instance, tracker.getClass()));
	}
		
	private GoogleAnalyticsTrackerImpl(Context context) {	
		// EasyTracker gets its context here, before getInstance starts any session.
		EasyTracker.getTracker().setContext(context);
		this.context = context;
	}	
	
	@Override
	public void setContext(Context context) {
		setCustomReaderVariable();
		EasyTracker.getTracker().setContext(context);
	}
	
	@Override
	public void trackActivityStart(Activity activity) {
		setCustomReaderVariable();
		EasyTracker.getTracker().trackActivityStart(activity);
	}
	
	@Override
	public void setCustomVariable(int index, String key, String value, int scope) {
		EasyTracker.getTracker().setCustomerVar(index, key, value, scope);
	}
	
	@Override
	public void trackActivityStop(Activity activity) {
		EasyTracker.getTracker().trackActivityStop(activity);
	}
	
	@Override
	public void trackPageView(String page) {
		trackPage(page);
		// Resetting the remembered pair means only this page is skipped next time, e.g.
		// trackPageView("7") then trackPageViews("7","8") sends only "8".
		updateTrackedPages(page, null);
	}	
	
	@Override
	public void trackPageViews(String page1, String page2) {
		// Both pages are checked against the previous pair before it is replaced: after a pair of
		// "3" and "4", calling with "4" and "5" sends only "5" and then remembers "4" and "5".
		trackPage(page1);
		trackPage(page2);
		updateTrackedPages(page1, page2);
	}

	@Override
	public void trackEvent(String category, String action, String label, int value) {
		setCustomReaderVariable();
		EasyTracker.getTracker().trackEvent(category, action, label, value);
	}	
	
	@Override
	public void stopSession() { 
		EasyTracker.getTracker().stopSession();
	}

	@Override
	public void startSession() { 
		EasyTracker.getTracker().startNewSession();
	}
	
	/**
	 * page must not be null, since equals is called on it; comparing against a null slot just
	 * returns false.
	 */
	private boolean shouldTrackPage(String page) {
		return !page.equals(lastTrackedPages[0]) && !page.equals(lastTrackedPages[1]);		
	}
	
	private void updateTrackedPages(String page1, String page2) {
		lastTrackedPages[0] = page1;
		lastTrackedPages[1] = page2;
	}
	
	private void trackPage(String page) {
		if (shouldTrackPage(page)) {
			EasyTracker easyTracker = EasyTracker.getTracker();
			setCustomReaderVariable();
			easyTracker.trackPageView(page);
		}
	}
	
	private void setCustomReaderVariable() {
		// Slot 1 with scope 2, holding the reader's name and label string resources, re-applied
		// before each hit this class sends.
		setCustomVariable(1, context.getString(R.string.ga_reader_name), context.getString(R.string.ga_reader_label), 2);
	}
	
	private static class GoogleAnalyticsTrackerProxy implements GoogleAnalyticsTracker {
		public static GoogleAnalyticsTrackerProxy newInstance() {	
			return new GoogleAnalyticsTrackerProxy();
		}
		
		@Override
		public void setContext(Context context) {}

		@Override
		public void trackActivityStart(Activity activity) {}

		@Override
		public void trackActivityStop(Activity activiy) {}

		@Override
		public void setCustomVariable(int index, String name, String value, int scope) {}
		
		@Override
		public void trackPageView(String page) {}

		@Override
		public void trackPageViews(String page1, String page2) {}

		@Override
		public void trackEvent(String category, String action, String label, int value) {}

		@Override
		public void stopSession() {}

		@Override
		public void startSession() {}		
	}
}
