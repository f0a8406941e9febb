/*
 * Shows one article in a fragment that can be embedded in a screen or opened as a dialog, building
 * it from the fragment arguments or from a saved state bundle. onCreate reads the article, the
 * dialog flag and an optional search result set. onStart then either loads the sibling articles on
 * a worker thread, whose done callback fills the shared articles list and builds the view, or
 * reuses a list already filled from the search results. setupView starts a worker thread that
 * looks up an ad and posts the result back through the shared Handler to adsLoaded, which sets up
 * the WebView and renders the article. Text-to-speech is set up in onStart and shut down in
 * onDestroy, and the time spent on each article is sent to analytics between setupView and onStop.
 */
package com.velrotor.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.HandleDialogInteractions;
import com.velrotor.reader.fragments.dialogs.ChooseLanguageDialogFragment;
import com.velrotor.reader.fragments.dialogs.InstallT2SDialogFragment;
import com.velrotor.reader.fragments.helper.ArticleHelpers;
import com.velrotor.reader.fragments.helper.ArticleWebChromeClient;
import com.velrotor.reader.fragments.helper.ArticleWebViewClient;
import com.velrotor.reader.fragments.helper.NavigateArticleGestureListener;
import com.velrotor.reader.fragments.helper.StartArticleCallback;
import com.velrotor.reader.fragments.helper.article.GetArticlesFromDatabase;
import com.velrotor.reader.listener.gesture.GestureHelper;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.search.SearchResult;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.GoogleAnalyticsUtilities;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.view.helpers.TouchGestureListener;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * A fragment showing a single article, either embedded or as a dialog.
 */
public class ArticleDialogFragment extends DialogFragment implements TouchGestureListener.FadeViewController, NavigateArticleGestureListener.IArticleFragment, GetArticlesFromDatabase.Callback, HandleDialogInteractions {

    /**
     * Class.toString() prefixes the name with "class ", so log lines carry "class
     * com.velrotor.reader.fragments.ArticleDialogFragment".
     */
    private static final String TAG = ArticleDialogFragment.class.toString();
    /**
     * Filled once in onCreate from the default display; adsLoaded reads it to decide whether the
     * screen is in landscape.
     */
    private final DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Fade state kept for TouchGestureListener.FadeViewController; it is only written and read
     * through setIsShowingView and isShowingView.
     */
    private boolean showingView = false;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment; worker
     * threads post their results through it so view work happens on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Sibling articles used for previous/next navigation. handleBundle fills it from search
     * results and done replaces it. When it is empty, onStart queries the database and onResume
     * does not rebuild the view.
     */
    private final List<Article> articles = new ArrayList<Article>();
    /**
     * Application context, set in onCreate and again in onCreateView; it is null until then and is
     * shared with the worker-thread runnables.
     */
    private Context context;
    private ArticleWebViewClient articleWebViewClient;
    private ArticleWebChromeClient articleWebChromeClient;
    /**
     * May be null. adsLoaded then passes an empty query string to the article.
     */
    private SearchResultSet searchResultSet;
    private Article article;
    /**
     * True only for fragments built by showArticleDialog; when true, setupArticleGallery leaves
     * the WebView unchanged.
     */
    private boolean aDialog;
    /**
     * Created lazily in setupT2S or onActivityResult, so it stays null when no visible speech
     * button exists.
     */
    private TextToSpeech mTts;
    /**
     * Set only after onInit succeeds with a usable default language; until then a button click
     * runs the voice data check instead of speaking.
     */
    private boolean t2sReady = false;
    /**
     * Records a speak request made before the engine finished initialising, so that onInit speaks
     * once and then clears it.
     */
    private boolean startSpeaking = false;
    private ImageView t2sButton = null;
    /**
     * Kept so adsLoaded, which runs from a posted runnable, can reach the layout without calling
     * getView().
     */
    private View rootView;
    /**
     * Replaced on every setupView and stopped in onDestroy.
     */
    private TouchGestureListener touchListener;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the null check: it fills article, aDialog, searchResultSet and possibly
        // articles, from the saved state when present and from the arguments otherwise.
        handleIntent(savedInstanceState, getActivity());
        if (article == null) {
            // Close the activity if no article was handed over.
            getActivity().finish();
        } else {
            // A theme of 0 lets DialogFragment choose its default theme on versions before
            // Honeycomb.
            int theme = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Holo themes were only added in HONEYCOMB
                theme = android.R.style.Theme_Holo_Light_Dialog;
            }
            setStyle(DialogFragment.STYLE_NO_TITLE, theme);
            // Captured only here, so adsLoaded uses the metrics from the time this fragment was
            // created.
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            context = getActivity().getApplicationContext();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the corresponding layout.
        rootView = inflater.inflate(R.layout.article_tab, container, false);
        final FragmentActivity activity = getActivity();
        // Refreshes the context in case onCreate finished the activity without setting it.
        context = activity.getApplicationContext();
        rootView.setBackgroundColor(getResources().getColor(R.color.white));
        return rootView;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // These three keys are the ones handleBundle reads back when the fragment is recreated
        // from this bundle.
        outState.putSerializable("com.velrotor.reader.article", article);
        outState.putBoolean("com.velrotor.reader.is_dialog", aDialog);
        outState.putSerializable("com.velrotor.reader.search_result_set", searchResultSet);
        // Each article is saved under the article key with its index appended, e.g.
        // "com.velrotor.reader.article0" and "com.velrotor.reader.article1". The bare key still
        // holds the shown article.
        for (int index = 0; index < articles.size(); index++) {
            outState.putSerializable("com.velrotor.reader.article" + index, articles.get(index));
        }
    }

    /**
     * Worker-thread job that picks the next ad for the article's catalog, finds the article's
     * section and records an impression, then hands the results to adsLoaded on the handler's
     * thread. The ad may be null, and adsLoaded receives it as is.
     */
    private class LoadAdsFromDatabase implements Runnable {

        private final ShareButtonListener shareButtonListener;
        private final CatalogID catalog;

        public LoadAdsFromDatabase(final ShareButtonListener shareButtonListener, final CatalogID catalog) {
            this.shareButtonListener = shareButtonListener;
            this.catalog = catalog;
        }

        @Override
        public void run() {
            // Database work stays on this worker thread so the UI thread is not blocked.
            final DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);

            final Ad ad = Ad.getNextArticleSquareToShow(databaseHelper, catalog.getFolderId(), catalog.getCatalog());
            // Reads the fragment's article field when the job runs, not a copy taken when the job
            // was created.
            final Section section = Section.findArticleSection(context, article);

            // Both the resource flag and a found ad are required; with a null ad nothing is sent
            // or counted.
            if (getResources().getBoolean(R.bool.have_emediate_ads) && ad != null) {
                // Only sent impression if an ad was found and eMediate ads
                // should be shown
                if (NetworksUtility.isNetworkAvailable(context)) {
                    // If we are online, sent the impression to eMediate
                    sendImpression(ad);
                } else {
                    // If we are not online, track the impression in the local
                    // database again.
                    ad.increaseTimesShown();
                    // Persists the incremented show count so the offline impression is kept in the
                    // local database.
                    databaseHelper.updateAd(ad);
                }
            }

            // Run the callback to setup the UI again
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the handler's looper, which only gets to it after setupView has
                    // returned.
                    adsLoaded(shareButtonListener, section, ad);
                }
            });
        }

        /**
         * Blocking POST on the worker thread. The tracking URL must already carry a query string:
         * "…?id=5" becomes "…?id=5&impressions=1". An IOException is only logged, and the
         * impression is then not counted locally.
         */
        private void sendImpression(final Ad ad) {
            final String url = ad.getTracking();
            final String sendUrl = url + "&impressions=1";
            final DefaultHttpClient httpClient = new DefaultHttpClient();
            final HttpPost httpPost = new HttpPost(sendUrl);
            try {
                httpClient.execute(httpPost);
            } catch (final IOException e) {
                Log.w(TAG, getString(R.string.log_error_downloading_content));
            } finally {
                // Each impression uses a new client, so its connection manager is shut down in
                // every case.
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Lets done() accept database results again after the fragment is reattached.
        detached = false;
        try {
            // A host that does not implement StartArticleCallback leaves the field null, and
            // changeArticle then swaps articles inside this fragment.
            startArticleCallback = (StartArticleCallback) activity;
        } catch (final ClassCastException e) {
            Log.e(TAG, getString(R.string.log_error_dont_implement_startactivitycallback));
            startArticleCallback = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // getView() is non-null here because onCreateView ran before onResume.
        final WebView article_content = ArticleHelpers.getArticleContent(getView());
        Compatibility.get().resumeWebView(article_content);

        if (!articles.isEmpty()) {
            // The articles are already loaded => reload the content.
            setupView();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared before the database thread starts so its done callback is not dropped.
        detached = false;

        // Runs on every start; the engine is created only once, and the click listener is set
        // again each time.
        setupT2S();

        if (articles.isEmpty()) {
            // Reading the articles from the DB in a thread to avoid blocking
            // the UI.
            new Thread(new GetArticlesFromDatabase(this, getContext(), handler, article)).start();
        } else {
            // The list is already present, from the search results or an earlier load, so only the
            // navigation buttons are wired again.
            ArticleHelpers.setupPreviousAndNextArticleButtons(this, getView(), article, articles, touchListener);
        }
        GoogleAnalyticsUtilities.getTracker().trackActivityStart(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Speech is stopped but the engine is kept; only onDestroy shuts it down.
        if (mTts != null) {
            //Stop reading the article
            mTts.stop();
        }
        // Any open gallery dialog found by its tag is dismissed so it does not outlive the paused
        // article.
        final Fragment fragment = getFragmentManager().findFragmentByTag("ARTICLE_GALLERY_DIALOG_FRAGMENT");
        if (fragment instanceof DialogFragment) {
            final DialogFragment articleGalleryDialogFragment = (DialogFragment) fragment;
            articleGalleryDialogFragment.dismiss();
        }
        final WebView article_content = ArticleHelpers.getArticleContent(getView());
        Compatibility.get().pauseWebView(article_content);
    }

    /**
     * Millisecond timestamp for when the current article view started; 0 means nothing is being
     * timed, so trackArticleView skips.
     */
    private long startTime = 0;

    @Override
    public void onStop() {
        super.onStop();
        // From here on, done() drops late database results instead of touching views.
        detached = true;
        // Reports the time on screen before startTime is reset; the next setupView, called from
        // onResume or done, starts the clock again.
        trackArticleView();
        startTime = 0;
        GoogleAnalyticsUtilities.getTracker().trackActivityStop(getActivity());
    }

    @Override
    public void onDestroy() {
        /*
         * Stop and shutdown text to speech engine before destroying the
         * fragment.
         */
        if (mTts != null) {
            mTts.stop();
            // shutdown releases the engine; this fragment does not use mTts again after this.
            mTts.shutdown();
        }
        if (touchListener != null) {
            touchListener.stop();
        }
        articles.clear();
        // Release the web view client
        articleWebViewClient = null;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Matches the request code sent when the speech button is clicked before the engine is
        // ready.
        if (requestCode == TTS_CHECK_DATA) {
            // Result from text to speech after checking for previously received data.
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                // Asks onInit to speak once a newly created engine finishes initialising.
                startSpeaking = true;
                if (mTts == null) {
                    mTts = new TextToSpeech(getActivity(), new TextToSpeechInitListener());
                }
                startSpeaking();
            } else {
                // If voice data not available try to install it.
                final DialogFragment installT2SDialogFragment = InstallT2SDialogFragment.newInstance();
                // The "INSTALL_T2S" tag is what positiveButtonClick and negativeButtonClick match
                // on and use to find this dialog to dismiss.
                installT2SDialogFragment.setTargetFragment(this, 0);
                installT2SDialogFragment.show(getFragmentManager(), "INSTALL_T2S");
            }
        }
    }

    @Override
    public void setIsShowingView(final boolean showingView) {
        this.showingView = showingView;
    }

    @Override
    public boolean isShowingView() {
        return showingView;
    }

    @Override
    public View findView(final int id) {
        // getView() is null before onCreateView and after the view is destroyed, so calls outside
        // that window fail.
        return getView().findViewById(id);
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public ArticleWebChromeClient getWebChromeClient() {
        return articleWebChromeClient;
    }

    @Override
    public ArticleWebViewClient getArticleWebViewClient() {
        return articleWebViewClient;
    }

    @Override
    public AbstractServerActivity getAttachedActivity() {
        // Throws ClassCastException if the host activity is not an AbstractServerActivity.
        return (AbstractServerActivity) getActivity();
    }

    @Override
    public boolean isADialog() {
        return aDialog;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public void changeArticle(final GestureHelper.Swipe swipe) {
        // ArticleHelpers.changeArticle picks the neighbour for the swipe direction; a null result
        // leaves the current article unchanged.
        final Article changeArticleTo = ArticleHelpers.changeArticle(article, articles, swipe);
        if (changeArticleTo != null) {
            // A host with the callback handles navigation itself; otherwise the fragment swaps its
            // own article and rebuilds the view.
            if (startArticleCallback != null) {
                startArticleCallback.showArticle(changeArticleTo, swipe);
            } else {
                article = changeArticleTo;
                setupView();
                // Scrolls left content to top, does the same for scrolling content
                ArticleHelpers.getArticleContent(getView()).scrollTo(0, 0);
                getView().findViewById(R.id.article_content).scrollTo(0, 0);
            }
        }
    }

    /**
     * Returns the the article currently in view
     */
    @Override
    public Article getShownArticle() {
        return article;
    }

    /**
     * Returns the the search result set
     */
    @Override
    public SearchResultSet getResultSet() {
        return searchResultSet;
    }

    /**
     * Callback for the GetArticlesFromDatabase threaded class
     */
    @Override
    public void done(final List<Article> articles) {
        // detached is set in onStop and cleared in onAttach and onStart. Results that reach this
        // callback while the fragment is stopped are dropped instead of touching views.
        if (!detached) {
            // Replaces the list instead of adding to it, so articles taken from search results are
            // overwritten by the database list.
            this.articles.clear();
            this.articles.addAll(articles);
            // Requires the view to exist, which holds while the fragment is between onStart and
            // onStop.
            setupView();
            ArticleHelpers.setupPreviousAndNextArticleButtons(this, getView(), article, articles, touchListener);
        }
    }

    @Override
    public boolean positiveButtonClick(final String tag) {
        // Returns true only for the two tags this fragment owns, so the caller can tell whether
        // the click was handled here.
        boolean clicked = false;
        if ("CHOOSE_LANGUAGE_DIALOG".equals(tag)) {
            positiveChooseLanguageButton();
            clicked = true;
        } else if ("INSTALL_T2S".equals(tag)) {
            positiveInstallT2SPackage();
            clicked = true;
        }
        return clicked;
    }

    @Override
    public boolean negativeButtonClick(final String tag) {
        boolean clicked = false;
        if ("CHOOSE_LANGUAGE_DIALOG".equals(tag) || "INSTALL_T2S".equals(tag)) {
            // Finds the dialog by the same tag it was shown with and dismisses it.
            final DialogFragment dialogFragment = (DialogFragment) getFragmentManager().findFragmentByTag(tag);
            dialogFragment.dismiss();
        }
        return clicked;
    }

    public Article getArticle() {
        return article;
    }

    private void positiveChooseLanguageButton() {
        // The language dialog is only shown from onInit, after mTts has been created, so mTts is
        // non-null here.
        final DialogFragment chooseLanguageDialogFragment = (DialogFragment) getFragmentManager().findFragmentByTag("CHOOSE_LANGUAGE_DIALOG");
        chooseLanguageDialogFragment.dismiss();
        // Falls back to US English when the device's default language is missing or not supported.
        mTts.setLanguage(Locale.US);
        startSpeaking();
    }

    private void positiveInstallT2SPackage() {
        final Intent installIntent = new Intent();
        installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        // Opens the speech engine's voice data installer, then closes the prompt.
        startActivity(installIntent);
        final DialogFragment installT2SDialogFragment = (DialogFragment) getFragmentManager().findFragmentByTag("INSTALL_T2S");
        installT2SDialogFragment.dismiss();
    }

    /**
     * Sets up the view after a new article has been retrieved
     */
    private void setupView() {
        final View v = getView();
        // If both resource flags are true, the token listener replaces the full-content one; if
        // both are false, the listener stays null.
        ShareButtonListener shareButtonListener = null;
        if (context.getResources().getBoolean(R.bool.enable_share_article_with_full_content)) {
            shareButtonListener = new ShareButtonListener(getActivity(), article, context);
        }
        if (context.getResources().getBoolean(R.bool.enable_share_article_with_token)) {
            shareButtonListener = new TokenShareButtonListener(getActivity(), article, context);
        }
        //Loading ads from db in thread instad of blocking UI
        final LoadAdsFromDatabase loadAdsFromDatabase = new LoadAdsFromDatabase(shareButtonListener, article.getCatalogID());
        // The ad lookup runs off the UI thread; its result comes back to adsLoaded through the
        // handler.
        new Thread(loadAdsFromDatabase).start();
        // Reports the time since the last setupView, if any, and then restarts the clock for the
        // article being set up now.
        trackArticleView();
        startTime = System.currentTimeMillis();
        setupArticleGallery(v);
        // Swipes are turned into changeArticle calls by NavigateArticleGestureListener;
        // TouchGestureListener wraps that detector with the delay read from resources.
        final GestureDetector gestureDetector = new GestureDetector(context, new NavigateArticleGestureListener(this));
        final int delay_very_long = context.getResources().getInteger(R.integer.delay_very_long);
        touchListener = new TouchGestureListener(this, gestureDetector, delay_very_long);
        ArticleHelpers.setupTouchListener(v, touchListener);
        ArticleHelpers.setupZoomControls(context, v, touchListener);
        //Hide navigation buttons
        final View articleButtonsLayout = v.findViewById(R.id.articles_buttons_layout);
        // Both conditions must hold: the layout has the button bar and the resource flag asks to
        // hide it.
        if (articleButtonsLayout != null && context.getResources().getBoolean(R.bool.hide_navigate_buttons)) {
            articleButtonsLayout.setVisibility(View.GONE);
        }
        ArticleHelpers.setupPreviousAndNextArticleButtons(this, getView(), article, articles, touchListener);
    }

    /**
     * Callback for the LoadAdsFromDatabase threaded class
     */
    private void adsLoaded(final ShareButtonListener shareButtonListener, final Section section, final Ad ad) {
        final boolean isBigScreen = Screen.isBigScreen(context.getResources());
        final boolean isLandscape = Screen.isInLandscape(displayMetrics);
        // Without a search result set, the article gets an empty query.
        final String query = searchResultSet != null ? searchResultSet.getQuery() : "";
        article.setQuery(query);
        final WebView article_content = ArticleHelpers.getArticleContent(rootView);
        articleWebViewClient = new ArticleWebViewClient();
        article_content.setWebViewClient(articleWebViewClient);
        ArticleHelpers.setupArticle(rootView, context, article, section, handler, shareButtonListener, isBigScreen, isLandscape, aDialog, ad, getActivity());
    }

    private void setupArticleGallery(final View v) {
        // The gallery needs both an embedded fragment and the resource flag; only then is
        // JavaScript enabled and a chrome client installed.
        if (!aDialog &&
            context.getResources().getBoolean(R.bool.article_gallery)) {
            final WebView article_content = ArticleHelpers.getArticleContent(v);
            article_content.getSettings().setJavaScriptEnabled(true);
            articleWebChromeClient = new ArticleWebChromeClient();
            articleWebViewClient = new ArticleWebViewClient();
            article_content.setWebChromeClient(articleWebChromeClient);
            article_content.setWebViewClient(articleWebViewClient);
        }
    }

    /**
     * Static, and holding only soft references, so the listener keeps neither this fragment nor
     * the activity, article and context alive; if any of them has been collected, a click does
     * nothing.
     */
    private static class ShareButtonListener implements View.OnClickListener {
        protected final SoftReference<Activity> activitySoftReference;
        protected final SoftReference<Article> articleSoftReference;
        protected final SoftReference<Context> contextSoftReference;

        public ShareButtonListener(final Activity activity, final Article article, final Context context) {
            activitySoftReference = new SoftReference<Activity>(activity);
            articleSoftReference = new SoftReference<Article>(article);
            contextSoftReference = new SoftReference<Context>(context);
        }

        @Override
        public void onClick(final View v) {
            final Activity activity = activitySoftReference.get();
            final Article article = articleSoftReference.get();
            final Context context = contextSoftReference.get();
            if (activity != null && article != null && context != null) {
                //This is the default implementation which send the full content of the article
                final String htmlContent = ArticleHelpers.composeArticleSharingContent(article, context, null, "", "", "", "");
                final String imagePath = ArticleHelpers.composePageImagePath(article, context);
                final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/html");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_subject, article.getTitle()));
                sharingIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlContent));
                // The page image goes out as EXTRA_STREAM, parsed from the path that
                // composePageImagePath returns.
                sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imagePath));
                activity.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share_this)));
            }
        }
    }

    /**
     * Shares a link instead of the content: it asks the server for a token bound to this user and
     * article, then sends a plain-text link that carries the token.
     */
    private static class TokenShareButtonListener extends ShareButtonListener {
        public TokenShareButtonListener(final Activity activity, final Article article, final Context context) {
            super(activity, article, context);
        }

        @Override
        public void onClick(final View v) {
            //This is a token solution to bring the reader across different devices
            final Activity activity = activitySoftReference.get();
            final Article article = articleSoftReference.get();
            final Context context = contextSoftReference.get();
            if (activity != null && article != null && context != null) {
                final SharedPreferences prefs = context.getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);
                // The stored unique id, or null if none has been stored; it goes into the token
                // request URL as it is.
                final String userToken = prefs.getString("preference_unique_id", null);
                final String tokenLink = activity.getString(R.string.url_social_sharing_generate_token, article.getCustomer(), article.getRefID(), userToken);
                // The token download is blocking network I/O, so it runs on a new thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String token = null;
                        try {
                            token = StreamHandling.getContent(URLHelper.getInputStream(tokenLink));
                        } catch (final IOException e) {
                            Log.e(TAG, "Could not fetch token");
                            // When the token cannot be fetched, nothing is shared.
                            return;
                        }
                        final String shareLink = activity.getString(R.string.url_social_sharing_send_token, article.getCustomer(), article.getCatalog(), article.getRefID(), token);
                        final String articleTitle = article.getTitle();
                        // Runs on the worker thread that fetched the token.
                        activateSharingToken(shareLink, articleTitle, context, activity);
                    }
                }).start();
            }
        }

        private void activateSharingToken(final String shareLink, final String articleTitle, final Context context, final Activity activity) {
            final Intent sharingIntent = getSharingIntent(shareLink, context, articleTitle);
            activity.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share_this)));
        }

        private Intent getSharingIntent(final String shareLink, final Context context, final String articleTitle) {
            final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_subject, articleTitle));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareLink);
            return sharingIntent;
        }
    }

    /**
     * Reports whole seconds on screen: 10,999 ms after startTime gives 10, because the long
     * division truncates before the cast. The event category is formatted from the customer and
     * catalog, the action is the page as text, and the label is the title.
     */
    private void trackArticleView() {
        if (startTime > 0) {
            final int timeShown = (int) ((System.currentTimeMillis() - startTime) / 1000);
            final String category = getString(R.string.customer_event, article.getCatalogID().getCustomer(), article.getCatalogID().getCatalog(), "Article");
            final String action = String.format("%s", article.getPage());
            GoogleAnalyticsUtilities.getTracker().trackEvent(category, action, article.getTitle(), timeShown);
        }
    }

    private void handleIntent(final Bundle savedInstanceState, final Activity activity) {
        final Intent intent = activity.getIntent();
        // The activity intent is passed along with the bundle so ActivityUtility.get can look up
        // each key in both.
        if (savedInstanceState != null) {
            // If we are recreating from a saved instance, handle this
            // Get data from savedState
            handleBundle(savedInstanceState, intent);
        } else {
            // Get the data from the fragment arguments (bundle)
            handleBundle(getArguments(), intent);
        }
    }

    /**
     * Every field is read under the same keys that createArticleDialog and onSaveInstanceState
     * write.
     */
    private void handleBundle(final Bundle bundle, final Intent intent) {
        article = (Article) ActivityUtility.get(intent, bundle, "com.velrotor.reader.article");
        aDialog = ActivityUtility.get(intent, bundle, "com.velrotor.reader.is_dialog", false);
        searchResultSet = (SearchResultSet) ActivityUtility.get(intent, bundle, "com.velrotor.reader.search_result_set");
        // Only Article entries from the search results become navigation siblings; other result
        // types are skipped, and the order is kept.
        if (searchResultSet != null) {
            for (final SearchResult searchResult : searchResultSet.getSearchResults()) {
                if (searchResult instanceof Article) {
                    articles.add((Article) searchResult);
                }
            }
        }
    }

    /* On creation check text-to-speech */
    private static final int TTS_CHECK_DATA = 10001;

    /**
     * Convenience method to setup t2s button*
     */
    private void setupT2S() {
        // The button is looked up in the activity's views, not the fragment's; if it is absent,
        // invisible or gone, no engine is created and no listener is set.
        t2sButton = (ImageView) getActivity().findViewById(R.id.article_t2s);
        if (t2sButton != null && t2sButton.getVisibility() != View.INVISIBLE && t2sButton.getVisibility() != View.GONE) {

            if (mTts == null) {
                mTts = new TextToSpeech(getActivity(), new TextToSpeechInitListener());
            }

            t2sButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // A click stops speech that is playing. Otherwise it speaks when the engine is
                    // ready, or starts the voice data check, which is answered in
                    // onActivityResult.
                    if (mTts.isSpeaking()) {
                        mTts.stop();
                    } else {
                        if (t2sReady) {
                            startSpeaking();
                        } else {
                            final Intent checkIntent = new Intent();
                            checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                            startActivityForResult(checkIntent, TTS_CHECK_DATA);
                        }
                    }
                }
            });
        }
    }

    /**
     * Convenience method to start speaking*
     */
    private void startSpeaking() {
        // QUEUE_FLUSH drops any earlier queued speech, then the blurb and the content are queued
        // after the title.
        mTts.speak(article.getTitle(), TextToSpeech.QUEUE_FLUSH, null);
        mTts.speak(article.getBlurb(), TextToSpeech.QUEUE_ADD, null);
        mTts.speak(article.getContent(), TextToSpeech.QUEUE_ADD, null);
    }

    /**
     * Chooses the language once the engine is up. A missing or unsupported default language opens
     * the language dialog and leaves t2sReady false; any other result makes the button usable and
     * honours a pending speak request.
     */
    public class TextToSpeechInitListener implements TextToSpeech.OnInitListener {

        @Override
        public void onInit(final int status) {
            if (status == TextToSpeech.SUCCESS) {
                final int result = mTts.setLanguage(Locale.getDefault());
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.e(TAG, getString(R.string.log_error_lang_not_available));
                    final DialogFragment chooseLanguageDialogFragment = ChooseLanguageDialogFragment.newInstance();
                    chooseLanguageDialogFragment.setTargetFragment(ArticleDialogFragment.this, 0);
                    chooseLanguageDialogFragment.show(getFragmentManager(), "CHOOSE_LANGUAGE_DIALOG");
                } else {
                    // Enables the button and marks the engine ready, so later clicks speak
                    // directly.
                    t2sButton.setEnabled(true);
                    t2sReady = true;
                    if (startSpeaking) {
                        startSpeaking();
                        startSpeaking = false;
                    }
                }
            } else {
                Log.e(TAG, getString(R.string.log_error_cant_initialize_t2s));
            }
        }
    }

    /*******************************
     * CreateDialog                *
     *******************************/
    /**
     * Creates an instance of {@link ArticleDialogFragment}.
     *
     * @param article        The {@link Article} to be shown in the {@link ArticleDialogFragment}.
     * @return An instance of ArticleDialogFragment.
     */
    public static Fragment newInstance(final Article article) {
        // Creates an embedded fragment (aDialog false) with no search results.
        return createArticleDialog(article, null, false);
    }

    public static Fragment newInstance(final Article article, final SearchResultSet searchResultSet) {
        return createArticleDialog(article, searchResultSet, false);
    }

    private static DialogFragment createArticleDialog(final Article article, final SearchResultSet searchResultSet, final boolean aDialog) {
        // Fails early here rather than in onCreate, which would otherwise finish the activity.
        if (article == null) {
            throw new NullPointerException("Article data is null");
        }
        final ArticleDialogFragment articleDialogFragment = new ArticleDialogFragment();
        final Bundle bundle = new Bundle();
        bundle.putSerializable("com.velrotor.reader.article", article);
        bundle.putBoolean("com.velrotor.reader.is_dialog", aDialog);
        // The set may be null; Bundle accepts a null value for the key.
        bundle.putSerializable("com.velrotor.reader.search_result_set", searchResultSet);
        articleDialogFragment.setArguments(bundle);
        return articleDialogFragment;
    }

    /**
     * Show article fragment in a dialog fragment.
     */
    public static void showArticleDialog(final FragmentActivity activity, final Article article) {
        final FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        // Remove any previous article fragment
        final Fragment previousArticleFragment = activity.getSupportFragmentManager().findFragmentByTag("com.velrotor.reader.article_fragment");
        if (previousArticleFragment != null) {
            transaction.remove(previousArticleFragment);
        }
        transaction.addToBackStack(null);

        //null as searchResult is passed
        DialogFragment articleDialogFragment = (DialogFragment) createArticleDialog(article, null, true);
        articleDialogFragment.show(transaction, "com.velrotor.reader.article_fragment");
    }

    /**
     * Set in onAttach; null when the host activity does not implement StartArticleCallback.
     */
    private StartArticleCallback startArticleCallback;
    /**
     * True between onStop and the next onAttach or onStart; done() ignores results while it is
     * set.
     */
    private boolean detached;
}
