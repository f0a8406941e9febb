/*
 * Static helpers that fill an inflated article layout with one article's header, section
 * colouring, navigation arrows, zoom controls and HTML body. setupArticle runs background, header
 * and content setup in that order. Content is built by reading a raw HTML template and
 * substituting the contentPlaceholders with article fields in matching order. The page is shown
 * first with a plain coloured box sized to the first image; a worker thread then fetches that
 * image and posts back through the Handler, which rebuilds the page with the real file location.
 * Swipe directions map to list neighbours: LEFT gives the next article and RIGHT the previous one.
 */
package com.velrotor.reader.fragments.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.article.NewArticleClick;
import com.velrotor.reader.listener.gesture.GestureHelper;
import com.velrotor.reader.listener.helpers.WebZoomClickListener;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Category;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.android.ResourcesUtilities;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.helpers.ResetListener;

import java.io.File;
import java.io.IOException;
import java.util.List;

public final class ArticleHelpers {
    private static final String TAG = ArticleHelpers.class.toString();

    /**
     * Template tokens replaced in composeArticleContentHtml; their order must match the
     * contentReplacements array there index by index (12 entries each), or values land in the
     * wrong slots.
     */
    static final String[] contentPlaceholders = {
            "[BACKGROUND_COLOR]",
            "[ARTICLEIMAGE]",
            "[CAPTION]",
            "[SUPERTITLE]",
            "[TITLE]",
            "[SUBTITLE]",
            "[BLURB]",
            "[CONTENT]",
            "[BYLINE]",
            "[EXTRACONTENT]",
            "[PAGEIMAGE]",
            "[AD]",
    };

    private ArticleHelpers() {
        // Use static methods
    }

    /**
     * Background first, then header, then the WebView body; the body step may start a download
     * thread that later refreshes the page.
     */
    public static void setupArticle(View view, Context context, Article article, Section section, Handler handler, android.view.View.OnClickListener shareButtonListener, boolean isBigScreen, boolean isInLandscape, boolean aDialog, Ad ad, Activity activity) {
        setupArticleBackground(view, context, section);
        setupHeader(view, context, article, section, shareButtonListener, isBigScreen, isInLandscape);
        setupContent(view, context, article, handler, section, isBigScreen, aDialog, ad, activity);
    }

    /**
     * Returns null when no list is bound, when the direction is neither LEFT nor RIGHT, or when
     * the current article is already at that end of the list.
     */
    public static Article changeArticle(Article article, List<Article> articles, GestureHelper.Swipe direction) {
        Article changedArticle = null;

        if (articles == null) {
            // No articles bound, we can't change anything
        } else {

            switch (direction) {
                case LEFT:
                    changedArticle = getNextArticle(article, articles);
                    break;
                case RIGHT:
                    changedArticle = getPreviousArticle(article, articles);
                    break;
                default:
                    break;
            }
        }

        return changedArticle;
    }

    /**
     * Shows or hides the previous and next arrows according to where the article sits in the list,
     * and wires each shown arrow's tap zone to the same swipe direction changeArticle uses.
     */
    public static void setupPreviousAndNextArticleButtons(NavigateArticleGestureListener.IArticleFragment iArticleFragment, View view, Article article, List<Article> articles, ResetListener touchListener) {
        // Taken before the null check because the warning message itself needs a Context.
        Context context = iArticleFragment.getAttachedActivity().getApplicationContext();

        if (view == null)
        {
            Log.w(TAG, context.getString(R.string.log_warn_getView_is_null));
        }
        else if (view.findViewById(R.id.articles_buttons_layout) != null) {
            ImageView previousArticle = (ImageView) view.findViewById(R.id.article_previous);
            previousArticle.bringToFront();

            // First article in the list: no previous arrow, and its tap zone gets no listener.
            if (article.getArticleID() == articles.get(0).getArticleID()) {
                previousArticle.setVisibility(View.GONE);
            }
            else {
                previousArticle.setVisibility(View.VISIBLE);
                ImageView previousArticleZone = (ImageView) view.findViewById(R.id.article_previous_zone);
                previousArticleZone.setOnClickListener(new NewArticleClick(iArticleFragment, touchListener, GestureHelper.Swipe.RIGHT));
            }

            ImageView nextArticle = (ImageView) view.findViewById(R.id.article_next);
            nextArticle.bringToFront();

            // Last article in the list: no next arrow. For a one-item list both arrows are hidden.
            if (article.getArticleID() == articles.get(articles.size()-1).getArticleID()) {
                nextArticle.setVisibility(View.GONE);
            }
            else {
                nextArticle.setVisibility(View.VISIBLE);
                ImageView nextArticleZone = (ImageView) view.findViewById(R.id.article_next_zone);
                nextArticleZone.setOnClickListener(new NewArticleClick(iArticleFragment, touchListener, GestureHelper.Swipe.LEFT));
            }

            // The arrow layout is hidden wholesale when the flag is off, after the listeners above
            // have already been set.
            if (!context.getResources().getBoolean(R.bool.show_navigate_arrows)) {
                view.findViewById(R.id.articles_buttons_layout).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Chooses between the platform ZoomControls widget and a pair of custom zoom buttons based on
     * a boolean resource; both paths drive the article WebView through WebZoomClickListener with a
     * flag of true for zoom in and false for zoom out.
     */
    public static void setupZoomControls(Context context, View view, ResetListener listener) {
        WebView webView = getArticleContent(view);

        boolean useStandardZoomControls = context.getResources().getBoolean(R.bool.using_standard_zoom);

        if (useStandardZoomControls) {
            ZoomControls zoomControls = (ZoomControls) view.findViewById(R.id.article_zoom);
            zoomControls.setOnZoomInClickListener(new WebZoomClickListener(webView, listener, zoomControls, true));
            zoomControls.setOnZoomOutClickListener(new WebZoomClickListener(webView, listener, zoomControls, false));
        } else {
            // Custom mode hides the standard widget and reveals the separate button layout; the
            // two buttons get references to each other via the listener.
            view.findViewById(R.id.article_zoom).setVisibility(View.GONE);

            RelativeLayout zoomButtonsLayout = (RelativeLayout) view.findViewById(R.id.articles_zoom_buttons_layout);
            zoomButtonsLayout.setVisibility(View.VISIBLE);

            ImageButton zoomIn = (ImageButton) view.findViewById(R.id.article_zoom_in);
            ImageButton zoomOut = (ImageButton) view.findViewById(R.id.article_zoom_out);

            zoomIn.setOnClickListener(new WebZoomClickListener(webView, listener, zoomIn, zoomOut, true));
            zoomOut.setOnClickListener(new WebZoomClickListener(webView, listener, zoomIn, zoomOut, false));
        }
    }

    /**
     * Applies one touch listener to both the article root and its WebView so gestures are caught
     * on either.
     */
    public static void setupTouchListener(View view, View.OnTouchListener touchListener) {
        for (View v : ArticleHelpers.getViews(view)) {
            v.setOnTouchListener(touchListener);
        }
    }



    public static WebView getArticleContent(View view) {
        return (WebView) view.findViewById(R.id.article_content);
    }

    public static View[] getViews(View view) {
        return new View[] {
                getArticleRoot(view),
                getArticleContent(view)
        };
    }

    private static View getArticleRoot(View view) {
        return view.findViewById(R.id.article_root);
    }

    private static TextView getArticleHeaderPublished(View view) {
        return (TextView) view.findViewById(R.id.article_published);
    }

    private static android.widget.ImageView getArticleHeaderThumb(View view) {
        return (ImageView) view.findViewById(R.id.article_thumb);
    }

    private static TextView getArticleHeaderPage(View view) {
        return (TextView) view.findViewById(R.id.article_page);
    }

    private static TextView getArticleHeaderLogoText(View view){
        return (TextView) view.findViewById(R.id.article_logo_text);
    }

    /**
     * Walks the list remembering the last element seen, so on a match it returns the element
     * before it. Example: IDs [3, 7, 9] with current 7 returns 3; current 3 returns null, as does
     * an ID not in the list.
     */
    public static Article getPreviousArticle(Article thisArticle, List<Article> articles) {
        Article previous = null;

        for (Article article : articles) {
            if (thisArticle.getArticleID() == article.getArticleID())
            {
                return previous;
            }

            previous = article;
        }

        return null;
    }

    /**
     * Sets a flag on the matching element and returns whatever follows on the next pass. Example:
     * IDs [3, 7, 9] with current 7 returns 9; current 9 ends the loop and returns null.
     */
    public static Article getNextArticle(Article thisArticle, List<Article> articles) {
        boolean next = false;

        for (Article article : articles) {
            if (next) {
                return article;
            }

            if (thisArticle.getArticleID() == article.getArticleID())
            {
                next = true;
            }
        }

        return null;
    }

    /**
     * First-pass entry point: no image location yet, so the page gets the placeholder box and a
     * download is started.
     */
    private static void setupContent(View view, Context context, final Article article, Handler handler, Section section, boolean isBigScreen, boolean aDialog, Ad ad, Activity activity) {
        setupContent(view, context, article, handler, section, isBigScreen, aDialog, ad, null, activity);
    }

    /**
     * Builds the full article HTML and loads it into the WebView. Called twice per article when an
     * image exists: once with location null, and again from DownloadArticleImage with the
     * downloaded file's URL.
     */
    private static void setupContent(View view, Context context, final Article article, Handler handler, Section section, boolean isBigScreen, boolean aDialog, Ad ad, String location, Activity activity) {
        int contentID;
        // Large screens and phones use different raw HTML templates.
        if (isBigScreen) {
            contentID = R.raw.article;
        } else {
            contentID = R.raw.article_mobile_html;
        }

        // Stays empty unless ad images are enabled; createArticleAdHTML also returns empty for a
        // null ad.
        String adHTML = "";
        if (context.getResources().getBoolean(R.bool.show_article_ad_image)) {
            adHTML = createArticleAdHTML(context, ad);
        }

        // Placeholder box is empty when article images are unsupported or the article has none,
        // which also prevents any download below.
        String imageHTML = composeTemporaryArticleDiv(article, context);
        if (location != null) {
            imageHTML = composeArticleImageHTML(context, article, location);
        }

        // Wraps the image in the gallery template, except inside a dialog or when the gallery is
        // disabled.
        if (!"".equals(imageHTML) && !aDialog && context.getResources().getBoolean(R.bool.article_gallery)) {
            imageHTML = composeArticleImageLink(context, imageHTML, article.getImages().size());
        }

        String caption = composeArticleImageCaption(article, context);

        // The page thumbnail path is only filled in on large screens; elsewhere the PAGEIMAGE
        // token becomes empty.
        String content = composeArticleContentHtml(contentID, article, context, section, caption, imageHTML, isBigScreen ? composePageImagePath(article, context) : "", adHTML);
        WebView contentView = ArticleHelpers.getArticleContent(view);
        contentView.loadDataWithBaseURL("fake://", content, "text/html", "utf-8", "fake://");

        // Only the first pass starts a download; the second pass has a location and therefore
        // cannot start another thread, ending the cycle.
        if (location == null && imageHTML.length() > 0) {
            new Thread(new DownloadArticleImage(view, context, article, handler, isBigScreen, aDialog, ad, activity)).start();
        }
    }

    /**
     * Fetches the first article image off the UI thread and then redraws the article through the
     * Handler with a file URL for it. On an IOException it returns quietly and the placeholder box
     * stays.
     */
    private static class DownloadArticleImage implements Runnable {
        private final View view;
        private final Context context;
        private final Article article;
        private final Handler handler;
        private final boolean isBigScreen;
        private final boolean aDialog;
        private final Ad ad;
        private final Activity activity;

        public DownloadArticleImage(View view, Context context, Article article, Handler handler, boolean isBigScreen, boolean aDialog, Ad ad, Activity activity) {
            this.view = view;
            this.context = context;
            this.article = article;
            this.handler = handler;
            this.isBigScreen = isBigScreen;
            this.aDialog = aDialog;
            this.ad = ad;
            this.activity = activity;
        }

        @Override
        public void run() {
            // Uses only the first image, matching the placeholder and caption built from image 0.
            Image image = (Image) article.getImages().get(0);

            String url = image.getImageURL(isBigScreen);
            String location;

            try {

                // Downloads only when the file for this URL is not already stored locally; the
                // logged value is what downloadLocalFile returns.
                if (!image.doesFileExists(context, url)) {
                    Log.d(TAG, context.getString(R.string.log_debug_written_bytes_to_stream, image.downloadLocalFile(context, url)));
                }

                location = image.getImageLocation(context, url);
                File file = Storage.getStorage(context).getFilename(location);
                location = "file://" + file.getAbsolutePath();
            } catch (IOException e) {
                Log.d(TAG, context.getString(R.string.log_error_downloading_content));
                return;
            }

            // Section is looked up again here because the constructor does not receive it.
            final Section section = Section.findArticleSection(context, article);

            updateArticleView(view, context, article, handler, section, isBigScreen, aDialog, ad, location, activity);
        }

        /**
         * Posts the rebuild to the Handler so the WebView is touched on the Handler's thread
         * rather than on this worker thread.
         */
        private void updateArticleView(final View view, final Context context, final Article article, final Handler handler, final Section section, final boolean isBigScreen, final boolean aDialog, final Ad ad, final String location, final Activity activity) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    setupContent(view, context, article, handler, section, isBigScreen, aDialog, ad, location, activity);
                }
            });
        }
    }

    /**
     * Builds a linked image tag from the ad's targeted source, its click URL and a configured
     * width; returns an empty string for a null ad.
     */
    private static String createArticleAdHTML(Context context, Ad ad) {
        String adHTML = "";

        if (ad != null) {
            String source = ad.getTargetedAdSource(context).getSource();
            String url = ad.getUrl();
            int width = context.getResources().getInteger(R.integer.emediate_ad_width);

            adHTML = "<a href=\"" + url + "\" ><img width=\"" + width + "\" src=\"" + source + "\"/></a>";
        }

        return adHTML;
    }

    /**
     * Caption of the first image, or an empty string when image support is off or the article has
     * no images.
     */
    public static String composeArticleImageCaption(Article article, Context context) {
        if (context.getResources().getBoolean(R.bool.article_support_article_images)) {
            List<Image> images = article.getImages(context);

            if (!images.isEmpty()) {
                Image image = images.get(0);
                return image.getCaption();
            }
        }

        return "";
    }

    public static String composeTemporaryArticleDiv(Article article, Context context)
    {
        if (context.getResources().getBoolean(R.bool.article_support_article_images)) {
            List<Image> images = article.getImages(context);
            if (!images.isEmpty()) {
                Image image = images.get(0);
                // For a string of the form #AARRGGBB, substring(3) keeps RRGGBB, so "#ff336699"
                // becomes "#336699".
                String color = context.getResources().getString(R.color.missing_image);
                color = "#"+color.substring(3); // cut off the alphachannel
                return "<div style=\"width:"+image.getWidth()+"px; height: "+image.getHeight()+"px; background-color: "+color+"\" >&nbsp;</div>";
            }
        }
        return "";
    }

    /**
     * Produces the img markup for the first image at the given location, using either an inline
     * size style or a CSS class.
     */
    public static String composeArticleImageHTML(Context context, Article article, String location) {
        String imageFormat;

        Image image = (Image) article.getImages().get(0);

        // Fraction with base 1, so a resource of 50% yields 0.5.
        float imageScaleFactor = context.getResources().getFraction(R.dimen.article_image_scale_factor, 1, 1);

        final String imgFormatString = context.getString(R.string.article_image_format);

        // Explicit sizes are only possible when both dimensions are positive; otherwise the
        // default class is used. Example: 400x300 with factor 0.5 becomes 200x150, the int casts
        // truncating any fractions.
        if (image.getWidth() > 0 && image.getHeight() > 0) {
            if (context.getResources().getBoolean(R.bool.article_image_use_style_before_class)) {
                imageFormat = String.format(context.getString(R.string.article_image_style), (int) (image.getWidth() * imageScaleFactor), (int) (image.getHeight() * imageScaleFactor));
            } else {
                imageFormat = String.format(context.getString(R.string.article_image_class, context.getString(R.string.article_image_class_default)));
            }
        } else {
            imageFormat = String.format(context.getString(R.string.article_image_class, context.getString(R.string.article_image_class_default)));
        }

        // The format string takes two arguments: the style or class text first, the image location
        // second.
        return String.format(imgFormatString, imageFormat, location);
    }

    /**
     * Wraps image HTML in the raw gallery template with an overlay icon. On a read failure the
     * template text is empty.
     */
    public static String composeArticleImageLink(Context context, String imageHTML, int numberOfImages) {
        String relativePath = "drawable/magnifyer.png";

        // More than one image shows the slideshow icon; zero or one shows the magnifier.
        if (numberOfImages > 1) {
            relativePath = "drawable/slideshow.png";
        }

        String icon = Compatibility.get().getResourceURL(relativePath);

        String content = "";

        try {
            content = StreamHandling.getContent(context.getResources().openRawResource(R.raw.image_gallery));
        } catch (IOException e) {
            Log.d(TAG, context.getString(R.string.log_error_reading_data));
        }

        return StringHelper.replaceConstants(content, new String[] { imageHTML, icon }, new String[] { "[IMG_HTML]", "[ICON_SRC]" });
    }

    /**
     * File URL of the large thumbnail of the article's page, or an empty string when page images
     * are disabled.
     */
    public static String composePageImagePath(Article article, Context context) {
        String imagePath = "";

        if (context.getResources().getBoolean(R.bool.show_article_page_image)) {
            String localLocation = article.getCatalogID().getLocalFileLocation(context, Bitmaps.LARGE_THUMBNAIL_PAGE, article.getPage());
            imagePath = "file://" + Storage.getStorage(context).getFilename(localLocation).getAbsolutePath();
        }

        return imagePath;
    }

    /**
     * Same substitution as the on-screen article but using the share template.
     */
    public static String composeArticleSharingContent(Article article, Context context, Section section, String caption, String imageHTML, String imagePath, String adPath)
    {
        return composeArticleContentHtml(R.raw.article_share, article, context, section, caption, imageHTML, imagePath, adPath);
    }

    /**
     * Reads the template given by raw resource id and replaces every contentPlaceholders token
     * with the matching article value. A read failure is only logged, leaving the template text
     * empty.
     */
    private static String composeArticleContentHtml(int id, Article article, Context context, Section section, String caption, String imageHTML, String imagePath, String adPath)
    {
        String content = "";
        try {
            content = StreamHandling.getContent(context.getResources().openRawResource(id));
        } catch (IOException e) {
            Log.d(TAG, context.getString(R.string.log_error_reading_data));
        }

        // The section colour is converted to HTML form for the BACKGROUND_COLOR token.
        int backgroundColor = Section.getSectionColor(context, section);

        // Order mirrors contentPlaceholders exactly; adding a token means adding it to both arrays
        // at the same index.
        String[] contentReplacements = new String[]{
                ResourcesUtilities.convertColor2Html(backgroundColor),
                imageHTML,
                caption,
                article.getSupertitle(),
                article.getTitle(),
                article.getSubtitle(),
                article.getBlurb(),
                article.getContent(),
                article.getByLine(),
                article.getExtra(),
                imagePath,
                adPath
        };

        return StringHelper.replaceConstants(content, contentReplacements, contentPlaceholders);
    }

    /**
     * Paints every view listed in the section_coloring_ids array with the section colour; ids with
     * no view in this layout are skipped, so one array can serve several layouts.
     */
    private static void setupArticleBackground(View view, Context context, Section section) {
        int colorResourceId = Section.getSectionColor(context, section);

        List<Integer> backgrounds = ResourcesUtilities.getArrayResourceIDs(context, R.array.section_coloring_ids);

        // The value from getSectionColor is passed to setBackgroundColor as a colour int.
        for (int id : backgrounds) {
            View backgroundView = view.findViewById(id);

            if (backgroundView != null) {
                backgroundView.setBackgroundColor(colorResourceId);
            }
        }
    }

    /**
     * Fills the header: the published label or thumbnail, the page number, the share button, the
     * logo and the splitter colour, which is set asynchronously.
     */
    private static void setupHeader(View view, Context context, Article article, Section section, android.view.View.OnClickListener shareButtonListener, boolean isBigScreen, boolean isInLandscape) {
        TextView published = ArticleHelpers.getArticleHeaderPublished(view);

        ImageView articleThumb = ArticleHelpers.getArticleHeaderThumb(view);

        setupHeaderTitle(context, article, section, published, articleThumb);

        TextView page = ArticleHelpers.getArticleHeaderPage(view);
        page.setText(String.valueOf(article.getPage()));

        setupShareButton(view, shareButtonListener);

        setupArticleLogo(view, isBigScreen, isInLandscape);

        setupSelectedColor(view, article);
    }

    /**
     * Picks the first enabled option in this order: category name, section name, section icon, and
     * finally the formatted publication date.
     */
    private static void setupHeaderTitle(Context context, Article article, Section section, TextView published, ImageView articleThumb) {
        if (context.getResources().getBoolean(R.bool.show_article_category_name)) {

            // Selects categories whose first and last page numbers enclose the article's page;
            // only the first result is shown.
            List<Category> categories = DatabaseHelper.getDatabaseHelper(context).getCategories(article.getCatalogID(),
                    "first<=\"" + article.getPage() + "\" AND last>=\"" + article.getPage() + "\"");

            if (categories.size() > 0) {
                String categoryText = categories.get(0).getName();
                published.setText(categoryText);
            }
        } else if (context.getResources().getBoolean(R.bool.show_article_section_name)) {
            // With no section the label keeps its layout text.
            if (section != null) {
                published.setText(section.getName());
            }
        } else if (context.getResources().getBoolean(R.bool.show_article_section_icon)) {
            // The icon is shown only if the layout has a thumbnail view, a section exists and a
            // positive drawable id is returned.
            if (articleThumb != null && section != null) {
                int thumbResource = Section.getSectionImageThumb(context, section);

                if (thumbResource > 0) {
                    articleThumb.setVisibility(View.VISIBLE);
                    articleThumb.setImageResource(thumbResource);
                }
            }
        } else {
            // Formats the catalog's published value with the article_date pattern and custom
            // locale, then capitalises its first letter.
            String date = DateHelper.convertYYYYMMDD2Format(article.getCatalogID().getPublished(), context.getString(R.string.article_date), context.getString(R.string.custom_locale));
            date = StringHelper.upperCaseFirstLetter(date);
            published.setText(date);
        }
    }

    /**
     * The share button is visible only when a listener is supplied; layouts without the button are
     * left alone.
     */
    private static void setupShareButton(View view, android.view.View.OnClickListener shareButtonListener) {
        ImageButton shareButton = (ImageButton) view.findViewById(R.id.article_share);

        if (shareButton != null) {
            if (shareButtonListener != null) {
                shareButton.setOnClickListener(shareButtonListener);
                shareButton.setVisibility(View.VISIBLE);
            } else {
                shareButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the image and text logos unless the logo flag is on and the screen is large or in
     * landscape. With text logos on a large screen, the image is replaced by the app name as text.
     */
    private static void setupArticleLogo(View view, boolean isBigScreen, boolean isInLandscape){
        ImageView iv = (ImageView) view.findViewById(R.id.article_logo);
        TextView logo = ArticleHelpers.getArticleHeaderLogoText(view);
        Context context = view.getContext();

        boolean showArticleLogo = context.getResources().getBoolean(R.bool.show_article_logo);

        // In landscape on a small screen, both views keep their layout visibility.
        if (showArticleLogo && (isBigScreen || isInLandscape)) {

            if (context.getResources().getBoolean(R.bool.using_text_logo) && isBigScreen){
                iv.setVisibility(View.GONE);
                logo.setText(R.string.app_name);
                logo.setVisibility(View.VISIBLE);
            }
        } else {
            iv.setVisibility(View.GONE);
            logo.setVisibility(View.GONE);
        }
    }

    /**
     * On a worker thread, finds the category covering the article's page and tints the splitter
     * with that category's first colour.
     */
    public static void setupSelectedColor(final View view, final Article article) {

        final Context context = view.getContext();

        if (context.getResources().getBoolean(R.bool.using_article_splitter_category_color)) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);
                    List<Category> categories = databaseHelper.getCategories(article.getCatalogID(), null);

                    String colors = null;
                    // The loop does not stop at a match, so when ranges overlap the last matching
                    // category wins.
                    for (Category category : categories) {
                        if (category.getFirst() <= article.getPage() && article.getPage() <= category.getLast()) {
                            colors = category.getColors();
                        }
                    }

                    if (colors != null && colors.length() > 0) {
                        // Colours are a comma-separated list of hex values without "#"; only the
                        // first is used. Example: "ff0000,00ff00" gives "#ff0000".
                        String[] colorArray = colors.split(",");

                        final int color = Color.parseColor("#" + colorArray[0]);

                        // A view that is not attached has no Handler, in which case the tint is
                        // dropped.
                        if (view.getHandler() != null) {

                            view.getHandler().post(new Runnable() {

                                @Override
                                public void run() {
                                    ImageView splitter = (ImageView) view.findViewById(R.id.article_splitter);
                                    splitter.setImageDrawable(new ColorDrawable(color));
                                }
                            });

                        }

                    }

                }
            }).start();
        }
    }
}
