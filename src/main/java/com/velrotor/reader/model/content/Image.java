package com.velrotor.reader.model.content;

import android.content.ContentValues;
import android.content.Context;

import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.IOException;
import java.io.Serializable;

/**
 * An image of an article, in up to three sizes, stored in the "images" table. A downloaded image
 * is kept in the "images/" folder of its catalog, under the last part of its URL.
 */
public class Image implements Container, ImageContainer, Serializable {

    private static final long serialVersionUID = 7747236713395218203L;

    public static final String IMAGE_TABLE_NAME = "images";

    private static final String IMAGE_FOLDER = "images/";

    private Article article;
    private final String small, medium, large, caption;
    private final int width, height;

    public Image(Article article, String small, String medium, String large, String caption, int width, int height) {
        this.article = article;
        this.small = small;
        this.medium = medium;
        this.large = large;
        this.caption = caption;
        this.width = width;
        this.height = height;
    }

    /**
     * Links the image to its article, whose database id then goes into the image row.
     */
    public void setArticle(Article article) {
        this.article = article;
    }

    public String getCaption() {
        return caption;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * @return the large image on a big screen, otherwise the medium one
     */
    public String getImageURL(boolean bigScreen) {
        return bigScreen ? large : medium;
    }

    /**
     * @return the path in storage of the image downloaded from url
     */
    public String getImageLocation(Context context, String url) {
        return article.getCatalogID().getDirectorForCatalog(context) + IMAGE_FOLDER + url.substring(url.lastIndexOf('/') + 1);
    }

    public boolean doesFileExists(Context context, String url) {
        return Storage.getStorage(context).doesFileExists(getImageLocation(context, url));
    }

    /**
     * Downloads url into the image's place in storage.
     *
     * @return the number of bytes written, 0 if the file was already there, -1 if storage is not
     *         writable
     */
    public long downloadLocalFile(Context context, String url) throws IOException {
        return Storage.getStorage(context).writeFile(URLHelper.getInputStream(url), getImageLocation(context, url));
    }

    @Override
    public String getTableName() {
        return IMAGE_TABLE_NAME;
    }

    @Override
    public ContentValues getInsertValues() {
        ContentValues insertValues = new ContentValues();
        insertValues.put(Article.ARTICLE_ID, article.getArticleID());
        insertValues.put("small", small);
        insertValues.put("medium", medium);
        insertValues.put("large", large);
        insertValues.put("caption", caption);
        insertValues.put("width", width);
        insertValues.put("height", height);
        return insertValues;
    }

    /**
     * The large thumbnail kind, used on big screens, gets the large image.
     */
    @Override
    public String getOnlineLocation(Context context, Bitmaps bitmaps) {
        return getImageURL(bitmaps == Bitmaps.LARGE_THUMBNAIL_PAGE);
    }

    @Override
    public String getLocalLocation(Context context, Bitmaps bitmaps) {
        return getImageLocation(context, getOnlineLocation(context, bitmaps));
    }

    @Override
    public String getTitle(Context context) {
        return caption;
    }
}
