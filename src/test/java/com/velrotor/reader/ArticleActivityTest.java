/*
 * Drives ArticleActivity under Robolectric against the downloaded issue that setUp loads along
 * with its article list. open() starts the activity and blocks until the web view's last loaded
 * HTML names the local file of the article's first image. Each test then clicks views, feeds
 * activity results or dialog buttons, or sends touches, and idles the main looper before checking
 * started intents, web view settings, dialogs or spoken text. Navigation checks compare against
 * neighbouring entries in the list setUp reads.
 */
package com.velrotor.reader;

import static no.lanbefen.areader.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.velrotor.reader.fragments.helper.ArticleWebChromeClient;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.model.database.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * An article of a downloaded issue in ArticleActivity and its image gallery.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleActivityTest {

    private List<Article> articles;

    /**
     * Runs before each test, so every test gets freshly read Article objects, and the query set in
     * searchWordsAreMarkedInTheArticle does not carry over.
     */
    @Before
    public void setUp() throws Exception {
        CatalogID catalog = ArticlesTestData.loadIssue(102);
        articles = DatabaseHelper.getDatabaseHelper(RuntimeEnvironment.getApplication()).getArticles(catalog, null);
    }

    /**
     * setup() drives create, start, resume and visible in one call. The extra key must be the same
     * one started() reads back.
     */
    private ArticleActivity open(Article article) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class);
        intent.putExtra("com.velrotor.reader.article", article);
        ArticleActivity activity = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
        final WebView content = (WebView) activity.findViewById(R.id.article_content);
        // get(0) means any article opened this way needs at least one image, or open throws before
        // waiting.
        final Image image = article.getImages(activity).get(0);
        final String imageFile = image.getImageLocation(activity, image.getImageURL(false));
        // First the text with a placeholder, then again with the downloaded image.
        waitFor(() -> html(content).contains(imageFile));
        return activity;
    }

    /**
     * Returns an empty string while nothing has been loaded, so waitFor conditions can call
     * contains without a null check.
     */
    private static String html(WebView webView) {
        return shadowOf(webView).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /**
     * getNextStartedActivity consumes the intent, so successive calls see successive starts; if
     * nothing was started it returns null and this line throws.
     */
    private static Article started(ArticleActivity activity) {
        return (Article) shadowOf(activity).getNextStartedActivity().getSerializableExtra("com.velrotor.reader.article");
    }

    @Test
    public void articleShowsTextImageNavigatesZoomsSharesAndReadsAloud() throws Exception {
        Article article = articles.get(1);
        ArticleActivity activity = open(article);
        String html = html((WebView) activity.findViewById(R.id.article_content));
        assertTrue(html.contains(article.getTitle()));
        assertTrue(html.contains("replace older turbines"));

        // Starting from index 1, the next zone must start index 2 and the previous zone index 0;
        // because started() consumes each intent, the second check sees the previous-zone start.
        activity.findViewById(R.id.article_next_zone).performClick();
        assertEquals(articles.get(2).getArticleID(), started(activity).getArticleID());
        activity.findViewById(R.id.article_previous_zone).performClick();
        assertEquals(articles.get(0).getArticleID(), started(activity).getArticleID());

        WebView content = (WebView) activity.findViewById(R.id.article_content);
        activity.findViewById(R.id.article_zoom_in).performClick();
        assertEquals(110, content.getSettings().getTextZoom());

        activity.findViewById(R.id.article_share).performClick();
        // Sharing starts asynchronously, so the test waits with peek, which does not consume; the
        // chooser intent then carries the actual send intent in EXTRA_INTENT.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(article.getRefID()));

        activity.findViewById(R.id.article_t2s).performClick();
        // Reading aloud begins with a voice data check; the passing result is fed back and the
        // looper idled so the queued speech runs before the spoken text is read.
        Intent check = shadowOf(activity).getNextStartedActivity();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
        shadowOf(activity).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().toString().contains("replace older turbines"));
    }

    @Test
    public void articleStoppedWhileLoadingIsShownWhenStartedAgain() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class);
        intent.putExtra("com.velrotor.reader.article", articles.get(0));
        // The lifecycle is driven step by step here rather than through setup(), so the stop can
        // come before loading finishes.
        ActivityController<ArticleActivity> controller = Robolectric.buildActivity(ArticleActivity.class, intent);
        // Stopped before the database thread hands over the catalog's articles.
        controller.create().start().stop().start().resume().visible();
        WebView content = (WebView) controller.get().findViewById(R.id.article_content);
        // The wait is on the title, which must still arrive after the stop and second start.
        waitFor(() -> html(content).contains(articles.get(0).getTitle()));
    }

    @Test
    public void missingVoiceDataOffersToInstallIt() throws Exception {
        ArticleActivity activity = open(articles.get(0));
        activity.findViewById(R.id.article_t2s).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, new Intent());
        shadowOf(Looper.getMainLooper()).idle();

        // The tag must match the one the activity shows the install dialog under; clicking the
        // positive button should start the install intent.
        DialogFragment install = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("INSTALL_T2S");
        ((AlertDialog) install.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void galleryLinkShowsTheArticlesImages() throws Exception {
        Article article = articles.get(0);
        ArticleActivity activity = open(article);
        WebView content = (WebView) activity.findViewById(R.id.article_content);
        assertTrue(html(content).contains("alert('image_gallery')"));

        // The page's gallery link calls alert('image_gallery'); the tap that made it then opens the gallery.
        ((ArticleWebChromeClient) shadowOf(content).getWebChromeClient())
                .onJsAlert(content, "fake://", "image_gallery", new JsResult(result -> { }));
        // A down and an up at the same point 50 ms apart make one tap; idling 400 ms of main
        // looper time lets delayed work, such as opening the gallery, run.
        long now = SystemClock.uptimeMillis();
        content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        DialogFragment gallery = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ARTICLE_GALLERY_DIALOG_FRAGMENT");
        Adapter images = ((AdapterView<?>) gallery.getView().findViewById(R.id.section_dialog_gallery)).getAdapter();
        // The first article has exactly one image, and the gallery lists it with the same caption.
        assertEquals(1, images.getCount());
        assertEquals(article.getImages(activity).get(0).getCaption(), ((Image) images.getItem(0)).getCaption());
    }

    @Test
    public void searchWordsAreMarkedInTheArticle() throws Exception {
        Article article = articles.get(1); // "Inland parks replace older turbines ..."
        article.setQuery("older  turbines"); // typed with two spaces
        // Bounded on a daemon thread: Robolectric's @Test timeout only interrupts, which a busy hang ignores.
        String marked = CompletableFuture.supplyAsync(article::getContent).get(20, TimeUnit.SECONDS);
        assertTrue(marked.contains("<span class=\"search_hit\">older</span> <span class=\"search_hit\">turbines</span>"));
        article.setQuery("turbines bines"); // the second word's hit lies inside the first's
        // A hit lying inside an earlier hit is not marked again, so turbines is wrapped once and
        // bines adds no nested span.
        assertTrue(article.getContent().contains("replace older <span class=\"search_hit\">turbines</span> with"));
    }
}
