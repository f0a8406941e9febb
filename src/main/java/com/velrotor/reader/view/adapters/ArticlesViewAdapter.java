/*
 * Builds the list rows once, reading them in the constructor: the articles in the order the
 * database returns them, with a category header inserted whenever an article's category differs
 * from the last header shown. getView binds either a header or an article row. For article rows it
 * loads the first image's thumbnail on a new thread and posts it back to the list view. Stale
 * loads are dropped by two checks: the view's tag must still hold the same article, and the
 * generation counter must be unchanged since the load started, which stop() advances.
 */
package com.velrotor.reader.view.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Category;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the article list: a catalog's articles in page order, each category's articles
 * headed by a row with the category name. Header rows are not clickable. The rows are read from
 * the database in the constructor, so build the adapter off the UI thread.
 */
public class ArticlesViewAdapter extends BaseAdapter {

    private static final String TAG = ArticlesViewAdapter.class.toString();

    /** Item view type of a category header. */
    public static final int TYPE_CATEGORY = 0;
    /** Item view type of an article. */
    public static final int TYPE_ARTICLE = 1;

    /**
     * The list owner, which knows the selected row.
     */
    public interface SelectedArticle {
        public int getSelectedPosition();
    }

    private final ListView listView;
    private final SelectedArticle selectedArticle;
    private final Context context;
    private final LayoutInflater inflater;
    /** Category or Article, in list order. */
    private final List<Object> rows = new ArrayList<Object>();
    private final boolean showImages;
    /** Raised by stop(); loads started before it show nothing. */
    private volatile int generation = 0;

    /**
     * Example: category A covers pages 1 to 3 and B covers 4 to 6, and the articles are on pages
     * 1, 2 and 5. The rows become A, article 1, article 2, B, article 5. An article with no
     * category gets no header and leaves shownCategory unchanged, so A, then an uncategorised
     * article, then A again gives just one A header.
     */
    public ArticlesViewAdapter(ListView listView, SelectedArticle selectedArticle, Context context, CatalogID catalogID) {
        this.listView = listView;
        this.selectedArticle = selectedArticle;
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.showImages = context.getResources().getBoolean(R.bool.article_support_article_images_in_list);

        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);
        List<Category> categories = databaseHelper.getCategories(catalogID, null);
        Category shownCategory = null;
        for (Article article : databaseHelper.getArticles(catalogID, null)) {
            Category category = findCategory(categories, article.getPage());
            if (category != null && category != shownCategory) {
                rows.add(category);
                shownCategory = category;
            }
            if (showImages) {
                // Runs the context-taking image lookup while the rows are built; setupThumb later
                // reads the images through the no-argument getter.
                article.getImages(context);
            }
            rows.add(article);
        }
    }

    /**
     * Page ranges are inclusive. The first category in list order whose range holds the page wins,
     * so overlapping ranges resolve to the earlier category, and a page outside every range gives
     * null.
     */
    private static Category findCategory(List<Category> categories, int page) {
        for (Category category : categories) {
            if (category.getFirst() <= page && page <= category.getLast()) {
                return category;
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must stay 2, because ListView needs every getItemViewType result to lie in 0 to count -
        // 1, and the two types are 0 and 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position) instanceof Category ? TYPE_CATEGORY : TYPE_ARTICLE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes ListView ask isEnabled for each row, which is how header rows
        // become unclickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == TYPE_ARTICLE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ListView passes back only a recycled view of the same view type, so a header layout is
        // never rebound as an article row.
        View view = convertView;
        if (getItemViewType(position) == TYPE_CATEGORY) {
            if (view == null) {
                view = inflater.inflate(R.layout.articles_view_category, parent, false);
            }
            ((TextView) view.findViewById(R.id.articles_list_complex_title)).setText(((Category) rows.get(position)).getName());
        } else {
            if (view == null) {
                view = inflater.inflate(R.layout.articles_view_article, parent, false);
            }
            Article article = (Article) rows.get(position);
            ((TextView) view.findViewById(R.id.articles_list_complex_title)).setText(Html.fromHtml(article.getTitle()));
            ((TextView) view.findViewById(R.id.articles_list_complex_subtitle)).setText(Html.fromHtml(article.getBlurb()));
            // The selected position is a row index that counts header rows too, not an article
            // index.
            int color = position == selectedArticle.getSelectedPosition() ? R.color.selected_article : R.color.un_selected_article;
            view.setBackgroundColor(context.getResources().getColor(color));
            setupThumb((ImageView) view.findViewById(R.id.article_image_thumb), article);
        }
        return view;
    }

    /**
     * Shows the article's first image, read (and downloaded if missing) on a thread of its own.
     */
    private void setupThumb(final ImageView thumb, final Article article) {
        final List<Image> images = article.getImages();
        // The tag is set before the load starts, so the posted check can tell whether this
        // recycled view has since been bound to another article.
        thumb.setTag(article);
        // Clears any bitmap left by the article this view showed before.
        thumb.setImageDrawable(null);
        if (!showImages || images == null || images.isEmpty()) {
            thumb.setVisibility(View.GONE);
            return;
        }
        thumb.setVisibility(View.VISIBLE);
        // stop() increments generation, so a load captured under an older value drops its bitmap
        // in the posted check.
        final int startGeneration = generation;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only the first image is shown.
                Image image = images.get(0);
                String url = image.getImageURL(false);
                try {
                    if (!image.doesFileExists(context, url)) {
                        image.downloadLocalFile(context, url);
                    }
                } catch (IOException e) {
                    // On a failed download nothing is posted, so the thumb stays visible but
                    // empty.
                    Log.w(TAG, context.getString(R.string.log_error_downloading_content));
                    return;
                }
                // Decoding runs on the background thread; if the file can't be decoded the bitmap
                // is null, and the posted setImageBitmap(null) leaves the thumb blank.
                final Bitmap bitmap = BitmapFactory.decodeFile(Storage.getStorage(context).getFilename(image.getImageLocation(context, url)).getAbsolutePath());
                // Posting to the list view makes the ImageView update run on the main thread.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The row may have been reused for another article meanwhile.
                        if (startGeneration == generation && thumb.getTag() == article) {
                            thumb.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Stops showing thumbnails that are still loading.
     */
    public void stop() {
        // Any load still running afterwards compares its captured value with the new one and shows
        // nothing.
        generation++;
    }
}
