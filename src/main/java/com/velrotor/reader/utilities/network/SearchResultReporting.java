/*
 * Sends one analytics event for a search, off the calling thread. Callers set the query and result
 * count, then call report, which starts a thread that runs run. The event category is built from
 * the first provisional catalog's customer and catalog. Nothing is sent when there are no
 * provisionals, and an IOException is logged as a warning.
 */
package com.velrotor.reader.utilities.network;

import android.content.Context;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.GoogleAnalyticsUtilities;

import java.io.IOException;
import java.util.List;

public class SearchResultReporting implements Runnable {
  
  private static final String TAG = SearchResultReporting.class.toString();
  /**
   * Until the setters are called, an empty query and a count of zero are what get sent.
   */
  private String query = "";
  private int count = 0;
  
  private final Context context;
  private final String action;

  public SearchResultReporting(final Context context, final String action) {
    super();
    this.context = context;
    this.action = action;
  }

  @Override
  public void run() {
    try {
      final List<Provisional> provisionals = Provisional.getProvisionals(context);
      if (!provisionals.isEmpty()) {
        // Only the first provisional shapes the category; any others are ignored.
        final AbstractCatalogData provisional = provisionals.get(0);
        final String category = context.getString(
            R.string.customer_event, 
            provisional.getCustomer(), 
            provisional.getCatalog(), 
            "Search");
        GoogleAnalyticsUtilities.getTracker().trackEvent(
            category,
            action,
            query,
            count
        );
      }
    } catch (final IOException e) {
      Log.w(TAG, context.getString(R.string.log_debug_io_exception_caught), e);
    }    
  }
  
  public void setCount(final int count) {
    this.count = count;
  }
  
  public void setQuery(final String query) {
    this.query = query;
  }

  public void report() {
    // Each call starts a new thread on this same instance, which reads query and count when it
    // runs.
    new Thread(this).start();
  }

}
