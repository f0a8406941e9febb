package no.lanbefen.areader.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.velrotor.reader.R;
import com.velrotor.reader.listener.gesture.GestureHelper;
import com.velrotor.reader.listener.helpers.WebZoomClickListener;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.GoogleAnalyticsUtilities;
import com.velrotor.reader.utilities.ThreadUtilities;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.helpers.TouchGestureListener;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import no.lanbefen.areader.model.content.FullRSS;
import no.lanbefen.areader.model.content.RSSListItem;
import no.lanbefen.areader.model.content.parsers.FullRSSParser;

/**
 * As a FadeViewController this fragment has no fading view: setIsShowingView does nothing,
 * isShowingView is false and findView returns null.
 */
public class FullRSSContentFragment extends DialogFragment implements TouchGestureListener.FadeViewController {
    private static final String TAG = FullRSSContentFragment.class.toString();

    /**
     * Guarded by its own monitor, because loadList replaces its contents on a worker thread while
     * flings read it on the UI thread.
     */
    private final List<FullRSS> items = new ArrayList<FullRSS>();

    private Context context;
    private RSSListFragmentCallBack callBack;

    private FullRSS fullRSS;
    private WebView webView;
    /**
     * True when the activity also hosts the list fragment; the spinner is then left alone by the
     * content loading.
     */
    private boolean dualPane = false;
	/**
	 * The last swipe computed by onFling, readable through getDirection.
	 */
	private GestureHelper.Swipe direction = GestureHelper.Swipe.NO_SWIPE;

	private String url;
	/**
	 * Milliseconds at which the current feed view started being timed; 0 means no span is pending
	 * for analytics.
	 */
	private long startTime = 0;
	/**
	 * Either "limited" or "normal", set from the parser in loadList; onStop reports only when it
	 * is set.
	 */
	private String type;

    @Override
    public void onDestroy() {
        // The WebView is nulled after destroy so that a load posted later by loadContent is
        // skipped by the null check in updateContentWithURL.
        this.webView.setOnTouchListener(null);
        this.webView.destroy();
        this.webView = null;

        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Theme 0 keeps the default dialog theme on versions before Honeycomb; from Honeycomb on,
        // the Holo light dialog theme is used.
        int theme = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            theme = android.R.style.Theme_Holo_Light_Dialog;
        }

        setStyle(DialogFragment.STYLE_NO_TITLE, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View layout = inflater.inflate(R.layout.full_rss_content, container, false);

        ImageView share = (ImageView) layout.findViewById(R.id.share);
        share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // Subject and link are read from fullRSS when the button is clicked, not when the
                // view is built.
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_subject, fullRSS.getTitle()));
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.share_link, fullRSS.getUrl()));

                startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_this)));
            }
        });

        GestureDetector navigateGestureDetector = new GestureDetector(context, new NavigateGestureListener(this));
        // Touches on the WebView are fed to navigateGestureDetector, whose listener turns flings
        // into article changes.
        TouchGestureListener touchGestureListener = new TouchGestureListener(this, navigateGestureDetector, 0L);


        webView = (WebView) layout.findViewById(R.id.full_content_webview);
        webView.setOnTouchListener(touchGestureListener);
        webView.setWebChromeClient(new WebChromeClient());
        // The WebView's own zoom is off; zooming is offered only through the ZoomControls when
        // full_rss_zoom is true.
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        ZoomControls zoomControls = (ZoomControls) layout.findViewById(R.id.article_zoom);

        if (getResources().getBoolean(R.bool.full_rss_zoom)) {
            zoomControls.setVisibility(View.VISIBLE);
            zoomControls.setOnZoomInClickListener(new WebZoomClickListener(webView, null, zoomControls, true));
            zoomControls.setOnZoomOutClickListener(new WebZoomClickListener(webView, null, zoomControls, false));
        } else {
            zoomControls.setVisibility(View.GONE);
        }

        return layout;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // The activity must implement the callback; otherwise it is finished and the rest of
            // the setup is skipped.
            this.callBack = (RSSListFragmentCallBack) getActivity();
        } catch (ClassCastException e) {
            Log.e(TAG, getString(R.string.log_must_implement_full_rss_content_fragment_call_back), e);
            getActivity().finish();

            return;
        }
        // It must also be an AbstractServerActivity, because getAbstractServerActivity casts the
        // callback to that type for the handler and spinner.
        if (!(this.callBack instanceof AbstractServerActivity)) {
            Log.e(TAG, getString(R.string.log_must_implement_full_rss_content_fragment_call_back));
            getActivity().finish();

            return;
        }

        if (getActivity().findViewById(R.id.full_rss_list_fragment) != null) {
            dualPane = true;
        }

        this.context = getActivity().getApplicationContext();

        // The item and URL come from the arguments if there are any, else from the activity's
        // intent; saved state, when present, overrides both.
        if (getArguments() != null) {
            fullRSS = (FullRSS) getArguments().getSerializable("com.velrotor.reader.fragments.rss_list_item");
        	url = getArguments().getString("com.velrotor.reader.url");
        } else {
            Intent intent = getActivity().getIntent();

            fullRSS = (FullRSS) intent.getSerializableExtra("com.velrotor.reader.fragments.rss_list_item");
        	url = intent.getStringExtra("com.velrotor.reader.url");
        }

        if (savedInstanceState != null) {
            fullRSS = (FullRSS) savedInstanceState.getSerializable("com.velrotor.reader.fragments.rss_list_item");
        	url = savedInstanceState.getString("com.velrotor.reader.url");
        }

        // Without an item the activity is finished. Otherwise the category title view, if the
        // layout has one, shows the category in upper case when that behaviour is enabled.
        if (fullRSS == null) {
            Log.e(TAG, getString(R.string.log_no_full_rss_item));
            getActivity().finish();
        } else if (getResources().getBoolean(R.bool.full_rss_change_title_on_category_change)) {
            // Change the title of the activity based on category
            TextView categoryTitle = (TextView) getActivity().findViewById(R.id.full_rss_category_title);
            if (categoryTitle != null) {
                categoryTitle.setText(fullRSS.getCategory().toUpperCase());
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        GoogleAnalyticsUtilities.getTracker().trackActivityStart(getActivity());

        // Both loads run on separate threads, so the article and the list can finish in either
        // order.
        loadFullRSSContent();
        loadFullRSSList();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved under the same keys that onActivityCreated reads back, so a restored fragment
        // shows the same article and feed.
        outState.putSerializable("com.velrotor.reader.fragments.rss_list_item", fullRSS);
    	outState.putString("com.velrotor.reader.url", url);
    }

    @Override
    public void onStop() {
    	super.onStop();

		// The shown time is in whole seconds; for example 95,400 ms gives 95. Resetting startTime
		// to 0 stops the same span from being reported again.
		if (type != null && startTime > 0) {
			int timeShown = (int)((System.currentTimeMillis() - startTime)/1000);

			String category = String.format("%s - Feed", getString(R.string.customer_prefix));
			GoogleAnalyticsUtilities.getTracker().trackEvent(category, type, fullRSS.getUrl(), timeShown);
			startTime = 0;
		}

		GoogleAnalyticsUtilities.getTracker().trackActivityStop(getActivity());
	}

	@Override
    public void onPause() {
        super.onPause();

        // The WebView is paused and resumed through the Compatibility helper alongside the
        // fragment.
        Compatibility.get().pauseWebView(webView);
    }

    @Override
    public void onResume() {
        super.onResume();

        Compatibility.get().resumeWebView(webView);
    }

    /**
     * Implementation of {@link TouchGestureListener.FadeViewController}
     */
    @Override
    public void setIsShowingView(boolean isShowingView) {
    }

    /**
     * Implementation of {@link TouchGestureListener.FadeViewController}
     */
    @Override
    public boolean isShowingView() {
        return false;
    }

    /**
     * Implementation of {@link TouchGestureListener.FadeViewController}
     */
    @Override
    public View findView(int resId) {
        return null;
    }

    /**
     * Implementation of {@link TouchGestureListener.FadeViewController}
     */
    @Override
    public Handler getHandler() {
        // The same activity handler receives the UI-thread posts from loadContent.
        return getAbstractServerActivity().getHandler();
    }

    /**
     * Implementation of {@link TouchGestureListener.FadeViewController}
     */
    @Override
    public Context getContext() {
        return context;
    }

	public GestureHelper.Swipe getDirection() {
		return direction;
	}

	public AbstractServerActivity getAbstractServerActivity() {
        return (AbstractServerActivity) callBack;
    }

    public FullRSS getShownItem() {
        return fullRSS;
    }

    /**
     * Returns the item right after the shown one, compared with equals: with [A, B, C] and B shown
     * this gives C; with C shown or the item absent it gives null. fullRSS must be non-null.
     */
    private FullRSS getNextItem() {
        boolean next = false;
        synchronized (items) {
        for (FullRSS rssItem : items) {
            if (next) {
                return rssItem;
            }

            if (this.fullRSS.equals(rssItem)) {
                next = true;
            }

        }
        }

        return null;
    }

    /**
     * With items [A, B, C] and B shown, this gives A. It returns null when A is shown or the shown
     * item is not in the list.
     */
    private FullRSS getPreviousItem() {
        FullRSS previous = null;

        synchronized (items) {
        for (FullRSS rssItem : items) {

            // previous still holds the item before this match, or null when the first item is the
            // shown one.
            if (this.fullRSS.equals(rssItem)) {
                return previous;
            }

            previous = rssItem;
        }
        }

        return null;
    }

    /**
     * Runs a public no-argument method of the fragment, named by a string, on a worker thread. The
     * SoftReference lets the fragment be collected while the thread waits, and run does nothing if
     * it was collected or is no longer attached to an activity.
     */
    private static final class Load implements Runnable {

        private final SoftReference<FullRSSContentFragment> fragmentReference;
        private final String methodName;

        public Load(final FullRSSContentFragment fragment, final String methodName) {
            fragmentReference = new SoftReference<FullRSSContentFragment>(fragment);
            this.methodName = methodName;
        }

        @Override
        public void run() {
            FullRSSContentFragment fragment = fragmentReference.get();

            if (fragment == null || fragment.getActivity() == null) {
                return;
            }

			try {

				// getMethod only finds public methods, which is why loadList and loadContent are
				// public; the null parameter types select the no-argument overload.
				Method loadMethod = FullRSSContentFragment.class.getMethod(methodName, (Class[]) null);
				loadMethod.invoke(fragment);

			} catch (NoSuchMethodException e) {
        		Log.e(TAG, fragment.getString(R.string.log_warn_no_such_method, FullRSSContentFragment.class, methodName));
			} catch (IllegalArgumentException e) {
				Log.e(TAG, fragment.getString(R.string.log_debug_illegal_argument_exception, e.getLocalizedMessage()));
			} catch (IllegalAccessException e) {
				Log.e(TAG, fragment.getString(R.string.log_debug_illegal_access_exception, e.getLocalizedMessage()));
			} catch (InvocationTargetException e) {
				// InvocationTargetException wraps any exception thrown inside the invoked load
				// method itself.
				Log.e(TAG, fragment.getString(R.string.log_debug_invocation_target_exception, e.getLocalizedMessage()), e);
			} catch (Exception e) {
				Log.w(TAG, "Unexpected exception caught", e);
			}
        }
    }

    // Load the full RSS items.
    private void loadFullRSSList() {
        new Thread(new Load(this, "loadList")).start();
    }

    public void loadList() {
        try {
			// The feed is parsed before the wait below, so the download does not depend on the
			// shown item being known.
			FullRSSParser parser = FullRSS.loadFullRSSItems(context, url);
			type = parser.isLimited() ? "limited" : "normal";
            int sleepTime = getResources().getInteger(R.integer.thread_sleep_normal);

            // Polls until the shown item is set or the fragment is detached, sleeping
            // thread_sleep_normal between checks.
            while (fullRSS == null) {
                if (getActivity() == null) {
                    return;
                }
                ThreadUtilities.sleep(getContext(), TAG, sleepTime);
            }

            // If an earlier load started a timing span, that span is reported before a new one
            // starts; for example, a start 30,000 ms ago sends 30.
            if (startTime > 0) {
                int timeShown = (int)((System.currentTimeMillis() - startTime)/1000);

                String category = String.format("%s - Feed", getString(R.string.customer_prefix));
                GoogleAnalyticsUtilities.getTracker().trackEvent(category, type, fullRSS.getUrl(), timeShown);
            }
            startTime = System.currentTimeMillis();

            List<FullRSS> tmpList = parser.getFullRSSItems();
            // Clear and addAll happen under one lock, so the neighbour lookups see either the
            // whole old list or the whole new one.
            synchronized (items) {
                items.clear();
                items.addAll(tmpList);
            }
        } catch (IOException e) {
            Log.w(TAG, getString(R.string.error_loading_full_rss), e);
        }

    }

    // Load the full RSS article.
    private void loadFullRSSContent() {
        // The spinner is shown only in single-pane mode; loadContent turns it off with the same
        // check.
        if (!dualPane) {
            getAbstractServerActivity().setSpinnerState(true);
        }

        // The callback is told the current item before its article is loaded.
        callBack.setRSSListItem(fullRSS);

        new Thread(new Load(this, "loadContent")).start();
    }

    // Downloads the article if it is not stored yet and shows it in the WebView
    public void loadContent() {
		try {
            final Storage storage = Storage.getStorage(context);
            // The article is downloaded only when no file with its local name exists; otherwise
            // the stored copy is reused.
            final String localURL = fullRSS.getLocalName(context);

            if (!storage.doesFileExists(localURL)) {
                InputStream in = URLHelper.getInputStream(fullRSS.getSource());

                storage.writeFile(in, localURL);
            }

            // The WebView is touched only through a post to the activity's handler, because this
            // method runs on a Load worker thread.
            getAbstractServerActivity().getHandler().post(new Runnable() {

                @Override
                public void run() {
                    updateContentWithURL(storage.getFilename(localURL).getAbsolutePath());
                }
            });
        } catch (IOException e) {
			Log.d(TAG, context.getString(R.string.log_io_exception_caught_while_loading_data, fullRSS.getSource()), e);

            // On failure the callback shows its network-error dialog, again from the handler.
            getAbstractServerActivity().getHandler().post(new Runnable() {

                @Override
                public void run() {
                    callBack.networkError();
                }
            });
        }

        // Posted after the success or error post on the same handler, so the spinner is cleared
        // after the article load or error has been queued.
        getAbstractServerActivity().getHandler().post(new Runnable() {

            @Override
            public void run() {
                if (!dualPane) {
                    getAbstractServerActivity().setSpinnerState(false);
                }
            }
        });
    }

    @SuppressWarnings("unused")
    @Deprecated
    private void updateContent(String content) {
        if (webView != null) {
            webView.getSettings().setDefaultTextEncodingName("UTF-8");
            webView.loadDataWithBaseURL("fake://", content, "text/html", "UTF-8", "fake://");
        }
    }

    private void updateContentWithURL(String localLocation) {
        if (webView != null) {
        	String url = "file://" + localLocation;

        	webView.loadUrl(url);
        }
    }

    private boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX) {
        Log.d(TAG, "onFling " + velocityX);

        FullRSS newItem = null;
        // The view width is passed to calculateSwipe along with the two events and the horizontal
        // velocity.
        int width = getView().getWidth();
        boolean result = true;
        direction = GestureHelper.calculateSwipe(context, event1, event2, velocityX, width);

		// A right swipe goes to the previous item and a left swipe to the next. Any other result
		// returns false, so the fling is not consumed; a recognised swipe returns true even when
		// there is no neighbour.
		switch (direction) {
			case RIGHT:
				newItem = getPreviousItem();
				break;
			case LEFT:
				newItem = getNextItem();
				break;
			default:
				result = false;
		}

        if (newItem != null) {
            // Only the callback is told about the new item; this method does not change fullRSS
            // itself.
            this.callBack.updateShownItem(newItem);
        }

        return result;
    }

    /**
     * The item is stored under the key that onActivityCreated reads back as FullRSS, so the item
     * passed here must be a FullRSS for that cast to succeed.
     */
    public static FullRSSContentFragment newInstance(RSSListItem item, String url) {
        FullRSSContentFragment fragment = new FullRSSContentFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable("com.velrotor.reader.fragments.rss_list_item", item);
    	arguments.putString("com.velrotor.reader.url", url);

        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Gesture listener for the full RSS content.
     *
     * Flings are forwarded to
     * {@link FullRSSContentFragment#onFling(MotionEvent, MotionEvent, float)},
     * which passes the new item to
     * {@link RSSListFragmentCallBack#updateShownItem(RSSListItem)}.
     */
    public static class NavigateGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * A SoftReference, so the listener held by the gesture detector does not keep the fragment
         * reachable on its own.
         */
        private final SoftReference<FullRSSContentFragment> fragmentReference;

        public NavigateGestureListener(FullRSSContentFragment fragment) {
            fragmentReference = new SoftReference<FullRSSContentFragment>(fragment);
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            FullRSSContentFragment fragment = fragmentReference.get();
            boolean result = false;

            if (fragment != null) {
            	// Any exception from the fragment's fling handling is logged, and the fling is
            	// reported as not handled.
            	try {
            		result = fragment.onFling(event1, event2, velocityX);
    			} catch (Exception e) {
    				Log.w(TAG, "Unexpected exception caught", e);
    			}
            }

            return result;
        }
    }

}
