/*
 * Shows one feed article in a dialog-style fragment through a WebView, and lets a horizontal fling
 * switch to the neighbouring article in the feed's list. On start it launches two worker threads
 * through Load, which calls loadContent or loadList by name. loadContent caches the article's
 * source in Storage and posts back to the activity's handler to open the local file. loadList
 * parses the feed into items, which the fling handlers search for the next or previous entry, and
 * it starts the reading timer whose duration onStop reports to analytics. The hosting activity
 * must implement RSSListFragmentCallBack and also be an AbstractServerActivity, or the fragment
 * finishes it.
 */
package com.velrotor.reader.fragments;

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
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.RSSListItem;
import com.velrotor.reader.model.content.parsers.FullRSSParser;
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

public class FullRSSContentFragment extends DialogFragment implements TouchGestureListener.FadeViewController {

    /**
     * Class.toString() includes the "class " prefix, so log tags read "class com.velrotor...".
     */
    private static final String TAG = FullRSSContentFragment.class.toString();

    /**
     * Set in onActivityCreated from the arguments, the activity's intent or saved state, in that
     * rising order of priority; equals() against items locates its neighbours.
     */
    private FullRSS fullRSS;
    /**
     * Passed to FullRSS.loadFullRSSItems to fetch the list that flings navigate, and saved and
     * restored alongside the shown item.
     */
    private String url;
    /**
     * Becomes "limited" or "normal" once the list is parsed; while null, onStop sends no timing
     * event.
     */
    private String type;
    /**
     * True when the activity also hosts the list fragment; in that case the activity's spinner is
     * never toggled by this fragment.
     */
    private boolean dualPane = false;
    /**
     * Filled on a worker thread by loadList and read on the UI thread by the fling lookups, so
     * every access locks on this final list.
     */
    private final List<FullRSS> items = new ArrayList<FullRSS>();
    /**
     * Application context, assigned in onActivityCreated and null before it; getContext and the
     * worker threads use it.
     */
    private Context context;
    private WebView webView;
    private GestureHelper.Swipe direction = GestureHelper.Swipe.NO_SWIPE;
    /**
     * Wall-clock milliseconds when the list finished loading; 0 means no reading time is being
     * measured.
     */
    private long startTime = 0;
    /**
     * The hosting activity, also used as an AbstractServerActivity for its handler and spinner.
     */
    private RSSListFragmentCallBack callBack;

    @Override
    public void onDestroy() {
        // Detaches the touch listener before destroying the WebView; nulling the field makes
        // updateContentWithURL skip any load still posted to the handler.
        webView.setOnTouchListener(null);
        webView.destroy();
        webView = null;
        super.onDestroy();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A theme of 0 lets DialogFragment pick its default; on Honeycomb and later the Holo light
        // dialog theme is used.
        int theme = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            theme = android.R.style.Theme_Holo_Light_Dialog;
        }
        setStyle(STYLE_NO_TITLE, theme);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.full_rss_content, container, false);

        //Set up share button
        ImageView share = (ImageView) view.findViewById(R.id.share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Reads fullRSS when the button is clicked, so the subject and link always
                // describe the item shown at that moment.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject, fullRSS.getTitle()));
                sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_link, fullRSS.getUrl()));
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_this)));
            }
        });

        // Touches on the WebView pass through TouchGestureListener into this detector, whose
        // NavigateGestureListener turns flings into item changes.
        GestureDetector gestureDetector = new GestureDetector(context, new NavigateGestureListener(this));
        TouchGestureListener touchListener = new TouchGestureListener(this, gestureDetector, 0L);

        // Initialize the WebView
        webView = (WebView) view.findViewById(R.id.full_content_webview);
        webView.setOnTouchListener(touchListener);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        webView.setWebChromeClient(new WebChromeClient());

        // Show the zoom buttons if enabled by config, hide them otherwise.
        ZoomControls zoomControls = (ZoomControls) view.findViewById(R.id.article_zoom);
        // The zoom-in listener gets true and the zoom-out listener false; the WebView's own zoom
        // controls stay off either way.
        if (getResources().getBoolean(R.bool.full_rss_zoom)) {
            zoomControls.setVisibility(View.VISIBLE);
            zoomControls.setOnZoomInClickListener(new WebZoomClickListener(webView, null, zoomControls, true));
            zoomControls.setOnZoomOutClickListener(new WebZoomClickListener(webView, null, zoomControls, false));
        } else {
            zoomControls.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // An activity that does not implement the callback interface throws here; the activity
            // is finished and fullRSS stays null.
            this.callBack = (RSSListFragmentCallBack) getActivity();
        } catch (ClassCastException e) {
            Log.e(TAG, getString(R.string.log_must_implement_full_rss_content_fragment_call_back), e);
            getActivity().finish();
            return;
        }

        // Make sure the activity is an AbstractServerActivity
        if (!(callBack instanceof AbstractServerActivity)) {
            Log.e(TAG, getString(R.string.log_must_implement_full_rss_content_fragment_call_back));
            getActivity().finish();
            return;
        }

        //Dual pane when the list fragment is present
        if (getActivity().findViewById(R.id.full_rss_list_fragment) != null) {
            dualPane = true;
        }
        context = getActivity().getApplicationContext();

        // Read item and URL from the arguments, or else from the activity's intent
        if (getArguments() != null) {
            fullRSS = (FullRSS) getArguments().getSerializable("com.velrotor.reader.fragments.rss_list_item");
            url = getArguments().getString("com.velrotor.reader.url");
        } else {
            // Called from other activities
            Intent intent = getActivity().getIntent();
            fullRSS = (FullRSS) intent.getSerializableExtra("com.velrotor.reader.fragments.rss_list_item");
            url = intent.getStringExtra("com.velrotor.reader.url");
        }

        // Change the title of the activity based on category
        if (getResources().getBoolean(R.bool.full_rss_change_title_on_category_change)) {
            TextView categoryTitle = (TextView) getActivity().findViewById(R.id.full_rss_category_title);
            if (categoryTitle != null && fullRSS != null) {
                categoryTitle.setText(fullRSS.getCategory().toUpperCase());
            }
        }

        // Restore the saved state
        if (savedInstanceState != null) {
            fullRSS = (FullRSS) savedInstanceState.getSerializable("com.velrotor.reader.fragments.rss_list_item");
            url = savedInstanceState.getString("com.velrotor.reader.url");
        }

        if (fullRSS == null) {
            //No item sent, abort!
            Log.e(TAG, getString(R.string.log_no_full_rss_item));
            getActivity().finish();
            return;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each onStart reloads both the article and the list, so returning to the fragment
        // refetches the list and restarts the reading timer.
        GoogleAnalyticsUtilities.getTracker().trackActivityStart(getActivity());
        loadFullRSSContent();
        loadFullRSSList();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same keys as the arguments, which onActivityCreated reads back on recreation.
        outState.putSerializable("com.velrotor.reader.fragments.rss_list_item", fullRSS);
        outState.putString("com.velrotor.reader.url", url);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (type != null && startTime > 0) {
            // Seconds since the list loaded, truncated: startTime 10,000 and now 75,500 give
            // 65,500 / 1000 = 65.
            int duration = (int) ((System.currentTimeMillis() - startTime) / 1000);
            String category = String.format("%s - Feed", getString(R.string.customer_prefix));
            GoogleAnalyticsUtilities.getTracker().trackEvent(category, type, fullRSS.getUrl(), duration);
            // Reset so the same reading span is not reported again by loadList or a later onStop.
            startTime = 0;
        }
        GoogleAnalyticsUtilities.getTracker().trackActivityStop(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing and resuming the WebView goes through Compatibility on every API level.
        Compatibility.get().pauseWebView(webView);
    }

    @Override
    public void onResume() {
        super.onResume();
        Compatibility.get().resumeWebView(webView);
    }

    // === VIEW(S) IS (ARE) HIDDEN WHEN IS (ARE) 100% TRANSPARENT ===

    /**
     * Do nothing because a <code>FullRSSContentFragment</code> has no view to hide.
     */
    @Override
    public void setIsShowingView(final boolean isShowingView) {
        // Do nothing
    }

    /**
     * Ensure a <code>FullRSSContentFragment</code> does not hide.
     *
     * @return false.
     */
    @Override
    public boolean isShowingView() {
        return false;
    }

    /**
     * Return null because a <code>FullRSSContentFragment</code> has no view to hide.
     */
    @Override
    public View findView(final int id) {
        return null;
    }

    // === GETTERS ====

    @Override
    public Handler getHandler() {
        // Handler of the hosting activity; worker threads post to it to touch views on the UI
        // thread.
        return getAbstractServerActivity().getHandler();
    }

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
     * Returns the item right after the first one equal to the shown item: for [A, B, C], shown B
     * gives C, and shown C, a missing item or an empty list gives null.
     */
    private FullRSS getNextItem() {
        FullRSS ret = null;
        boolean testAfterNext = false;
        synchronized (items) {
            for (FullRSS testItem : items) {
                if (testAfterNext) {
                    ret = testItem;
                    break;
                } else
                    if (fullRSS.equals(testItem)) {
                        testAfterNext = true;
                    }
            }
        }
        return ret;
    }

    /**
     * Returns the item before the first one equal to the shown item. For [A, B, C], shown B gives
     * A and shown A gives null. An item not in the list or an empty list gives null.
     */
    private FullRSS getPreviousItem() {
        FullRSS ret = null;
        synchronized (items) {
            for (FullRSS testItem : items) {
                if (fullRSS.equals(testItem)) {
                    return ret;
                }
                ret = testItem;
            }
        }
        return null;
    }

    private void loadFullRSSList() {
        // Load finds the method by name through reflection, so renaming loadList or making it
        // non-public only logs an error and nothing loads.
        new Thread(new Load(this, "loadList")).start();
    }

    @SuppressWarnings("unused")
    //Called by reflection
    public void loadList() {
        try {
            // Network and parsing run on this worker thread; an IOException leaves items unchanged
            // and only logs a warning.
            FullRSSParser parser = FullRSS.loadFullRSSItems(context, url);
            type = parser.isLimited() ? "limited" : "normal";
            int sleepTime = getResources().getInteger(R.integer.thread_sleep_normal);
            //Wait for the current item to be set
            while (fullRSS == null) {
                if (getActivity() == null) {
                    return;
                }
                ThreadUtilities.sleep(getContext(), TAG, sleepTime);
            }

            // When a previous timing is still running because the list reloaded without an onStop,
            // that span is reported before the timer restarts.
            if (startTime > 0) {
                int duration = (int) ((System.currentTimeMillis() - startTime) / 1000);
                String category = String.format("%s - Feed", getString(R.string.customer_prefix));
                GoogleAnalyticsUtilities.getTracker().trackEvent(category, type, fullRSS.getUrl(), duration);
            }
            startTime = System.currentTimeMillis();

            List<FullRSS> tmpList = parser.getFullRSSItems();
            // The list is swapped under the lock, so a fling sees either the old list or the new
            // one, never a partly filled one.
            synchronized (items) {
                items.clear();
                items.addAll(tmpList);
            }
        } catch (IOException e) {
            Log.w(TAG, getString(R.string.error_loading_full_rss), e);
        }
    }

    private void loadFullRSSContent() {
        // Single-pane only; loadContent posts the matching spinner-off step when it finishes.
        if (!dualPane) {
            getAbstractServerActivity().setSpinnerState(true);
        }
        // The activity learns which item is shown before the load thread starts.
        callBack.setRSSListItem(fullRSS);
        (new Thread(new Load(this, "loadContent"))).start();
    }

    /**
     * Called by reflection from Load on a worker thread; it must stay public because getMethod
     * finds public methods only.
     */
    public void loadContent() {
        try {
            final Storage storage = Storage.getStorage(context);
            final String localURL = fullRSS.getLocalName(context);
            // Downloads the source only when no local copy exists under the item's local name, so
            // viewing the item again reads from storage.
            if (!storage.doesFileExists(localURL)) {
                InputStream in = URLHelper.getInputStream(fullRSS.getSource());
                storage.writeFile(in, localURL);
            }
            // The WebView is driven from the UI thread, so the load is posted to the activity's
            // handler.
            getAbstractServerActivity().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    updateContentWithURL(storage.getFilename(localURL).getAbsolutePath());
                }
            });
        } catch (final IOException e) {
            Log.d(TAG, context.getString(R.string.log_io_exception_caught_while_loading_data, fullRSS.getSource()), e);
            getAbstractServerActivity().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    callBack.networkError();
                }
            });
        }
        // Posted after both the success and the IOException branch, so the spinner turns off in
        // either case.
        getAbstractServerActivity().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!dualPane) {
                    getAbstractServerActivity().setSpinnerState(false);
                }
            }
        });
    }

    @Deprecated
    private void updateContent(final String content) {
        if (webView != null) {
            webView.getSettings().setDefaultTextEncodingName("UTF-8");
            webView.loadDataWithBaseURL("fake://", content, "text/html", "UTF-8", "fake://");
        }
    }

    private void updateContentWithURL(final String localLocation) {
        if (webView != null) {
            String url = "file://" + localLocation;
            webView.loadUrl(url);
        }
    }

    /**
     * Handles a fling gesture by switching to the next or previous item.
     *
     * @param e1
     *            The down event that started the fling.
     * @param e2
     *            The movement that triggered the fling.
     * @param velocityX
     *            Initial horizontal velocity in pixels per second.
     * @return True if the event is consumed, false otherwise.
     */
    private boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX) {
        Log.d(TAG, "onFling " + velocityX);
        boolean ret = true;
        FullRSS newItem = null;
        // The fragment view's width is passed to GestureHelper.calculateSwipe along with both
        // events and the horizontal velocity.
        final int width = getView().getWidth();
        direction = GestureHelper.calculateSwipe(context, e1, e2, velocityX, width);

        // A left swipe moves to the next item and a right swipe to the previous one; any other
        // result returns false, leaving the event unconsumed.
        switch (direction) {
            case LEFT:
                newItem = getNextItem();
                break;

            case RIGHT:
                newItem = getPreviousItem();
                break;

            default:
                ret = false;
                break;
        }
        // At either end of the list the lookup yields null: the fling is still consumed but
        // nothing changes.
        if (newItem != null) {
            // The fragment does not reassign fullRSS here; the callback decides how to show the
            // new item.
            callBack.updateShownItem(newItem);
        }

        return ret;
    }

    /**
     * Holds the fragment through a SoftReference so the detector does not pin it; vertical
     * velocity is ignored, and any exception from the fling is logged rather than thrown into
     * touch handling.
     */
    public static class NavigateGestureListener extends GestureDetector.SimpleOnGestureListener {

        private final SoftReference<FullRSSContentFragment> fragmentReference;

        public NavigateGestureListener(final FullRSSContentFragment fragment) {
            super();
            this.fragmentReference = new SoftReference<FullRSSContentFragment>(fragment);
        }

        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
            boolean ret = false;
            FullRSSContentFragment fragment = fragmentReference.get();
            if (fragment != null) {
                try {
                    ret = fragment.onFling(e1, e2, velocityX);
                } catch (Exception e) {
                    Log.w(TAG, "Unexpected exception caught", e);
                }
            }
            return ret;
        }
    }

    /**
     * Runs a named public no-argument method of the fragment on a worker thread; it does nothing
     * if the fragment has been collected or is no longer attached.
     */
    private static class Load implements Runnable {

        private final SoftReference<FullRSSContentFragment> fragmentReference;
        private final String methodName;

        public Load(final FullRSSContentFragment fragment, final String methodName) {
            super();
            this.fragmentReference = new SoftReference<FullRSSContentFragment>(fragment);
            this.methodName = methodName;
        }

        @Override
        public void run() {
            FullRSSContentFragment fragment = fragmentReference.get();
            if (fragment != null && fragment.getActivity() != null) {
                try {
                    // A null parameter-type array matches only the method with no parameters.
                    Method method = FullRSSContentFragment.class.getMethod(methodName, (Class[]) null);
                    method.invoke(fragment);
                } catch (NoSuchMethodException e) {
                    Log.e(TAG, fragment.getString(R.string.log_warn_no_such_method, FullRSSContentFragment.class, methodName));
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, fragment.getString(R.string.log_debug_illegal_argument_exception, e.getLocalizedMessage()));
                } catch (IllegalAccessException e) {
                    Log.e(TAG, fragment.getString(R.string.log_debug_illegal_access_exception, e.getLocalizedMessage()));
                } catch (InvocationTargetException e) {
                    Log.e(TAG, fragment.getString(R.string.log_debug_invocation_target_exception, e.getLocalizedMessage()), e);
                } catch (Exception e) {
                    Log.w(TAG, "Unexpected exception caught", e);
                }
            }
        }
    }

    /**
     * Stores the item and list URL under the keys onActivityCreated and onSaveInstanceState use.
     */
    public static FullRSSContentFragment newInstance(final RSSListItem rssListItem, final String url) {
        FullRSSContentFragment fragment = new FullRSSContentFragment();

        // Supply arguments as an arguments Bundle.
        Bundle arguments = new Bundle();
        arguments.putSerializable("com.velrotor.reader.fragments.rss_list_item", rssListItem);
        arguments.putString("com.velrotor.reader.url", url);
        fragment.setArguments(arguments);

        return fragment;
    }
}
