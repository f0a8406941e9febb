package com.velrotor.reader.utilities.statistic;

import android.app.Activity;
import android.content.Context;

/**
 * Implementations either forward each call to the analytics library or discard it, so callers
 * never need to check whether tracking is enabled.
 */
public interface GoogleAnalyticsTracker {
	public abstract void setContext(Context context);
	
	public abstract void trackActivityStart(Activity activity);
	
	public abstract void setCustomVariable(int index, String name, String value, int scope);
	
	public abstract void trackActivityStop(Activity activiy);
	
	public abstract void trackPageView(String page);	
	/** 
	 * Might not register a requested page if it is one of the two last tracked pages.
	 * 
	 */
	public abstract void trackPageViews(String leftPage, String rightPage);
	
	public abstract void trackEvent(String category, String action, String label, int value);
	
	public abstract void stopSession();
	
	public abstract void startSession();
}
