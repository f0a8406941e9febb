/*
 * Represents one article of a catalog both as a database row and as a search result.
 * getInsertValues fills the articles table defined by CREATE_ARTICLE_STATEMENT, while getFTSValues
 * builds an HTML-stripped row for a full-text index, including captions from whatever images are
 * already held. After setQuery stores space-separated terms, the title, supertitle, subtitle,
 * blurb and content getters pass through highLightQuery, which uses the positions found by
 * getIndexes to wrap every hit in a search_hit span. Images come from the constructor or are read
 * from DatabaseHelper by getImages(Context), which tries only once.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;
import android.content.Context;
import android.util.SparseArray;

import com.velrotor.reader.model.content.search.SearchResult;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.StringHelper;

import java.util.List;

public class Article  extends Zone implements Container ,SearchResult {
    @SuppressWarnings("unused")
    private static final String TAG = Article.class.toString();

    private static final long serialVersionUID = -6901131326863368613L;

    public static final String ARTICLE_ID = "article_id";
    public static final String PAGE = "page";
    public static final String REFID = "refid";
    public static final String PATH = "path";
    public static final String TITLE = "title";
    public static final String BLURB = "blurb";
    public static final String CONTENT = "content";
    public static final String EXTRA = "extra";
    public static final String SUBTITLE = "subtitle";
    public static final String SUPERTITLE = "supertitle";
    public static final String BY_LINE = "byline";
    public static final String ARTICLE_TABLE_NAME = "articles";
    public static final String IMAGE_CAPTIONS = "image_captions";

    /**
     * Each article row belongs to one catalog and is removed with it through ON DELETE CASCADE;
     * the UNIQUE pair lets a refid repeat across catalogs but not within one.
     */
    public static final String CREATE_ARTICLE_STATEMENT = "CREATE TABLE IF NOT EXISTS " + ARTICLE_TABLE_NAME + " (" + ARTICLE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + CatalogID.CATALOG_ID + " int, " + PAGE + " int, " + REFID + " text, " + TITLE + " blurb, " + PATH + " text, " + BLURB + " blurb, " + CONTENT + " blurb, " + BY_LINE + " text, " + EXTRA + " text," + SUBTITLE + " blurb, " + SUPERTITLE + " text, " + "z_position" + " int, " + "FOREIGN KEY(" + CatalogID.CATALOG_ID + ") REFERENCES " + "catalogs" + "(" + CatalogID.CATALOG_ID + ") ON DELETE CASCADE" + ", UNIQUE (" + CatalogID.CATALOG_ID + ", " + REFID + "))";

    private int articleID;
    private final CatalogID catalogID;
    private final String supertitle, title, subtitle, blurb, byLine, content;
    /**
     * query holds the split search terms; it stays null until setQuery gets a non-empty string,
     * and while it is null the getters return text unchanged.
     */
    private String extra, query[] = null;
    private List<Image> images;
    /**
     * Set after the first database lookup, so a lookup that returned null is not repeated on later
     * calls.
     */
    private boolean fetchedImages = false;

    public Article(int articleID, CatalogID catalogID, int page, String refID, String title, String path, String blurb, String byLine, String content, String extra, String subtitle, String supertitle, int zPosition, List<Image> images) {
        super(refID, path, page, zPosition);
        this.articleID = articleID;
        this.catalogID = catalogID;
        this.supertitle = supertitle;
        this.title = title;
        this.subtitle = subtitle;
        this.blurb = blurb;
        this.byLine = byLine;
        this.content = content;
        // A null extra is stored as an empty string, so getExtra and the FTS values never carry
        // null for it.
        this.extra = extra == null ? "" : extra;
        this.images = images;
    }

    @Override
    public String getTableName() {
        return ARTICLE_TABLE_NAME;
    }

    @Override
    public ContentValues getInsertValues() {
        ContentValues insertValues = new ContentValues();
        insertValues.put(CatalogID.CATALOG_ID, catalogID.getDatabaseID());
        insertValues.put(PAGE, page);
        insertValues.put(REFID, refID);
        insertValues.put(TITLE, title);
        insertValues.put(PATH, path);
        insertValues.put(BLURB, blurb);
        insertValues.put(BY_LINE, byLine);
        insertValues.put(CONTENT, content);
        insertValues.put(EXTRA, extra);
        insertValues.put(SUBTITLE, subtitle);
        insertValues.put(SUPERTITLE, supertitle);
        insertValues.put("z_position", zPosition);
        return insertValues;
    }

    @Override
    public String toString() {
        return "Article (" + (catalogID != null ? catalogID.getDatabaseID() : "no catalog") + "): page " + page + ", refID: '" + refID + "', Title: '" + title + "', path: '" + path + "'";
    }

    public int getCatalog() {
        return catalogID.getCatalog();
    }

    public String getCustomer() {
        return catalogID.getCustomer();
    }

    public String getFolderID() {
        return catalogID.getFolderId();
    }

    public void setQuery(String query) {
        // Null or empty input leaves any earlier terms in place. Splitting on a single space turns
        // runs of spaces into empty terms, which getIndexes skips: "red  car" gives red, an empty
        // term and car.
        if (query != null && query.length() != 0) {
            this.query = query.split(" ");
        }
    }

    public void setArticleID(int articleID) {
        this.articleID = articleID;
    }

    public CatalogID getCatalogID() {
        return catalogID;
    }

    /**
     * Title, supertitle, subtitle, blurb and content come back with search hits marked; byline and
     * extra are returned as stored.
     */
    public String getTitle() {
        return highLightQuery(title);
    }

    public String getSupertitle() {
        return highLightQuery(supertitle);
    }

    public String getSubtitle() {
        return highLightQuery(subtitle);
    }

    public String getBlurb() {
        return highLightQuery(blurb);
    }

    public String getContent() {
        return highLightQuery(content);
    }

    public String getExtra() {
        return extra;
    }

    /**
     * Queries the database only when the constructor gave no list and no lookup has run yet; a
     * null result is kept, and later calls return null without querying again.
     */
    public List<Image> getImages(Context context) {
        if (!fetchedImages && images == null) {
            DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);
            images = databaseHelper.getImages(this);
            fetchedImages = true;
        }
        return images;
    }

    /**
     * Returns only what is already held and never touches the database, so it is null until the
     * constructor or getImages(Context) has supplied a list.
     */
    public List<Image> getImages() {
        return images;
    }

    public int getArticleID() {
        return articleID;
    }

    public String getByLine() {
        return byLine;
    }

    /**
     * rowID becomes article_id, so the index entry can be joined back to its articles row. Every
     * text field goes through StringHelper.stripHtml, so markup is not indexed.
     */
    public ContentValues getFTSValues(long rowID) {
        ContentValues insertValues = new ContentValues();
        insertValues.put(ARTICLE_ID, rowID);
        insertValues.put(CatalogID.CATALOG_ID, catalogID.getDatabaseID());
        insertValues.put(TITLE, StringHelper.stripHtml(title));
        insertValues.put(BLURB, StringHelper.stripHtml(blurb));
        insertValues.put(BY_LINE, StringHelper.stripHtml(byLine));
        insertValues.put(CONTENT, StringHelper.stripHtml(content));
        insertValues.put(EXTRA, StringHelper.stripHtml(extra));
        insertValues.put(SUBTITLE, StringHelper.stripHtml(subtitle));
        insertValues.put(SUPERTITLE, StringHelper.stripHtml(supertitle));
        insertValues.put(IMAGE_CAPTIONS, StringHelper.stripHtml(getCaptions()));
        return insertValues;
    }

    /**
     * Builds the same row as the overload above, but the catalog column takes the given id instead
     * of catalogID.getDatabaseID().
     */
    public ContentValues getFTSValues(long rowID, int catalogID) {
        ContentValues insertValues = new ContentValues();
        insertValues.put(ARTICLE_ID, rowID);
        insertValues.put(CatalogID.CATALOG_ID, catalogID);
        insertValues.put(TITLE, StringHelper.stripHtml(title));
        insertValues.put(BLURB, StringHelper.stripHtml(blurb));
        insertValues.put(BY_LINE, StringHelper.stripHtml(byLine));
        insertValues.put(CONTENT, StringHelper.stripHtml(content));
        insertValues.put(EXTRA, StringHelper.stripHtml(extra));
        insertValues.put(SUBTITLE, StringHelper.stripHtml(subtitle));
        insertValues.put(SUPERTITLE, StringHelper.stripHtml(supertitle));
        insertValues.put(IMAGE_CAPTIONS, StringHelper.stripHtml(getCaptions()));
        return insertValues;
    }

    /**
     * Copies srcString one character at a time. It opens a search_hit span where a term starts and
     * closes the span once the current target term's length has been copied. A term that starts
     * inside an open span becomes the new target only if it is longer than the characters still
     * left, which merges overlapping hits into one span. Example: terms ab and bcd in abcd start
     * at 0 and 1; at 1, bcd has 3 characters against 2-1 left, so the span runs through d and the
     * result is the whole of abcd inside one span.
     */
    private String highLightQuery(String srcString) {

        if (query == null || query.length == 0) {
            return srcString;
        } else {
            SparseArray<String> indexes = getIndexes(srcString);
            int targetLenght = 0;
            boolean highlightSpan = false;
            String targetWord = null;
            StringBuilder targetString = new StringBuilder();

            for (int i = 0; i < srcString.length(); i++) {
                String termAtIndex = indexes.get(i);

                if (termAtIndex != null && (!highlightSpan || termAtIndex.length() > targetWord.length() - targetLenght)) {
                    if (!highlightSpan) {
                        targetString.append("<span class=\"search_hit\">");
                    }
                    highlightSpan = true;
                    targetWord = termAtIndex;
                    targetLenght = 0;
                }

                char currentChar = srcString.charAt(i);
                targetString.append(currentChar);

                // targetLenght counts the characters copied inside the span. For the query cat and
                // the text a cat, the span opens before index 2 and closes after the t.
                if (highlightSpan) {
                    targetLenght++;
                    if (targetLenght == targetWord.length()) {
                        targetString.append("</span>");
                        highlightSpan = false;
                    }
                }
            }

            return targetString.toString();
        }
    }

    /**
     * Maps each start position of every non-empty term to that term. Matching is case-sensitive
     * through indexOf, and overlapping occurrences count: aa in aaa is found at 0 and 1. When two
     * terms start at the same position, SparseArray.append replaces the earlier entry, so the term
     * that comes later in the query wins.
     */
    private SparseArray<String> getIndexes(String textString) {

        SparseArray<String> indexes = new SparseArray<String>();

        for (String q : query) {
            if (q.length() == 0) {
                continue;
            }
            int index = 0;
            int tempIndex = 0;
            boolean firstRun = true;

            while (index != -1) {

                if (firstRun) {
                    firstRun = false;
                } else {
                    // The search resumes one character past the last hit rather than past its end,
                    // which is what lets overlapping occurrences be found.
                    tempIndex++;
                }

                index = textString.indexOf(q, tempIndex);

                if (index != -1) {
                    indexes.append(index, q);
                    tempIndex = index;
                }

            }
        }

        return indexes;
    }

    /**
     * Puts a space after each caption and returns an empty string when no images are held. It
     * reads getImages(), so it never starts a database load.
     */
    private String getCaptions() {
        String captions = "";
        List<Image> images = getImages();

        if (images != null) {

            for (Image image : images) {
                captions += image.getCaption() + " ";
            }
        }

        return captions;
    }
}
