/*
 * Holds one catalog's database key, display size, star flag and reading bookmark, and maps them to
 * the catalogs table. The bookmark is one string of three $-separated fields, indexed by the
 * Bookmark enum, which the setBookmark and getBookmark overloads split and rebuild.
 * getLocalFileLocation and getOnlineFileLocation turn a Bitmaps kind and a page into a file path
 * or a URL. The URL comes through an authentication result that is created on the first call and
 * reused afterwards. deleteCatalog stops a download, removes the database data and then deletes
 * the catalog's folder.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.model.network.CatalogDownloaderClient;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.regex.Pattern;

public class CatalogID extends AbstractCatalogData implements Serializable  {
    @SuppressWarnings("unused")
    private static final String TAG = CatalogID.class.toString();

    private static final long serialVersionUID = 2081107821570649724L;

    public static final String BOOKMARK = "bookmark";
    public static final String STAR = "star";
    public static final String CATALOG_ID = "catalogID";

    /**
     * catalog and customer together must be unique. star defaults to 0 and bookmark starts unset,
     * in which case getBookmark falls back to EMPTY_BOOKMARK.
     */
    public static final String CATALOG_CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + "catalogs" + " (" + CATALOG_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + "bytes" + " INT, " + "catalog" + " INT, " + "customer" + " VARCHAR(20), " + "height" + " INT, " + "pages" + " INT, " + "published" + " DATE, " + "title" + " VARCHAR(40), " + "version" + " INT, " + "width" + " INT, " + "folderID" + " VARCHAR(40), " + STAR + " INT default 0, " + BOOKMARK + " VARCHAR(60), " + "type" + " VARCHAR(15), " + "CONSTRAINT cc UNIQUE (" + "catalog" + ", " + "customer" + ")" + ");";

    /**
     * These are String.format patterns: %s values sit inside single quotes, %d values are bare
     * integers, and the catalogs key comes last in each.
     */
    public static final String CATALOG_UPDATE_STATEMENT = "UPDATE " + "catalogs" + " SET " + "version" + " = '%s'," + " " + "title" + " = '%s', " + "width" + " = %d, " + "height" + " = %d WHERE " + CATALOG_ID + " = %d";

    public static final String CATALOG_UPDATE_STAR_STATEMENT = "UPDATE " + "catalogs" + " SET " + STAR + " = %d WHERE " + CATALOG_ID + " = %d";

    public static final String CATALOG_UPDATE_BOOKMARK_STATEMENT = "UPDATE " + "catalogs" + " SET " + BOOKMARK + " = '%s' WHERE " + CATALOG_ID + " = %d";

    /**
     * Each constant's index is a field position in the $-separated bookmark string: page first,
     * then article, then scroll position.
     */
    public enum Bookmark {

        Page(0),
        Article(1),
        ScrollTo(2);

        private final int index;

        Bookmark(int i) {
            index = i;
        }

        public int getIndex() {
            return index;
        }
    }

    private static final String DIVIDER = "$";
    /**
     * The $ is escaped because on its own it is an end-of-input anchor in a regular expression.
     */
    private static final Pattern DIVIDER_PATTERN = Pattern.compile("\\" + DIVIDER);
    /**
     * Three empty fields, each of which getBookmark(Bookmark) reads as 1.
     */
    private static final String EMPTY_BOOKMARK = "$$";

    private long catalogID = -1;
    private int height = 0;
    private int width = 0;
    private String title = "";
    private String bookmark = "";
    private boolean star;

    public void setCatalogID(long catalogID) {
        this.catalogID = catalogID;
    }

    public void setStar(boolean star) {
        this.star = star;
    }

    /**
     * Overwrites all three fields at once; 3, 1 and 0 give 3$1$0.
     */
    public void setBookmark(int index, int section, int scrollTo) {
        this.bookmark = index + DIVIDER + section + DIVIDER + scrollTo;
    }

    /**
     * Replaces one field and keeps the others. The split limit of -1 keeps trailing empty fields,
     * so $$ yields three parts, and setting Article to 5 gives $5$. A field whose index lies past
     * the parts present is not written.
     */
    public void setBookmark(int newValue, Bookmark bookMark) {
        String oldBookmark = getBookmark();

        String[] oldBookMarks = DIVIDER_PATTERN.split(oldBookmark, -1);

        StringBuilder newBookmark = new StringBuilder();

        for (int i = 0; i < oldBookMarks.length; i++) {
            if (bookMark.getIndex() != i) {
                newBookmark.append(oldBookMarks[i]);
            } else {
                newBookmark.append(newValue);
            }

            if (i != oldBookMarks.length - 1) {
                newBookmark.append(DIVIDER);
            }
        }

        this.bookmark = newBookmark.toString();
    }

    public long getDatabaseID() {
        return catalogID;
    }

    public int getHeight() {
        return height;
    }

    /**
     * A height of zero or below counts as not stored, so the resource default is used;
     * getWidth(Context) does the same.
     */
    public int getHeight(Context context) {
        return this.height > 0 ? this.height : context.getResources().getInteger(R.integer.default_catalog_thumb_height);
    }

    public int getWidth() {
        return width;
    }

    public boolean getStar() {
        return star;
    }

    public int getWidth(Context context) {
        return this.width > 0 ? this.width : context.getResources().getInteger(R.integer.default_catalog_thumb_width);
    }

    public String getTitle() {
        return title;
    }

    /**
     * Stores $$ in place of a null or empty bookmark, so the field is never empty after this call.
     */
    public String getBookmark() {

        if (bookmark == null || bookmark.length() <= 0) {
            bookmark = EMPTY_BOOKMARK;
        }

        return bookmark;
    }

    /**
     * getBookmark() is called only for its normalizing side effect. An empty field returns 1 and
     * an index past the parts returns -1, so for 4$$ Page gives 4 and Article gives 1. A
     * non-numeric field makes Integer.valueOf throw NumberFormatException.
     */
    public int getBookmark(Bookmark wantedBookmark) {

        getBookmark();

        String[] oldBookMarks = DIVIDER_PATTERN.split(bookmark, -1);

        for (int i = 0; i < oldBookMarks.length; i++) {
            if (wantedBookmark.getIndex() == i) {
                if (oldBookMarks[i].length() == 0) {
                    return 1;
                } else {
                    return Integer.valueOf(oldBookMarks[i]);
                }
            }
        }
        return -1;
    }

    public boolean isArchive() {
        return archive;
    }

    /**
     * Determine filename
     */
    public String getLocalFileLocation(Context context, Bitmaps bitmaps, int page) {
        // The Bitmaps value is a string resource used as a format pattern, with page as its
        // argument, and the formatted name is appended to the catalog's directory.
        return getDirectorForCatalog(context) + context.getString(bitmaps.getValue(), page);
    }

    /**
     * Determines URL from type of image to get
     */
    public String getOnlineFileLocation(Context context, Bitmaps bitmaps, int page) {

        String returnString = null;

        try {

            // Authentication runs only on the first call. The screen type comes from that call's
            // Bitmaps, small for THUMBNAIL_PAGE and large otherwise, and later calls reuse the
            // result whatever kind they ask for.
            if (authenticateParser == null) {
                String type = Screen.ScreenTypes.LARGE_SCREEN.getName();
                if (bitmaps == Bitmaps.THUMBNAIL_PAGE) {
                    type = Screen.ScreenTypes.SMALL_SCREEN.getName();
                }
                authenticateParser = Authenticate.authenticate(context, customer, catalog, type);
            }

            switch (bitmaps) {
                case ARCHIVE_LARGE:
                    returnString = authenticateParser.getArchiveURL(page);
                    break;
                case VECTOR_FORMAT:
                    returnString = authenticateParser.getVectorURL(page);
                    break;
                case THUMBNAIL_PAGE:
                case LARGE_THUMBNAIL_PAGE:
                    returnString = authenticateParser.getTeaserURL(page);
                    break;
                case BACKGROUND:
                    returnString = authenticateParser.getBackdropURL(page);
                    break;
                default:
                    // Thrown only to reach the shared catch, which logs it. An IOException from
                    // authentication takes the same path, and both cases return null.
                    throw new IOException("Bitmaps value is not known");
            }

        } catch (IOException e) {
            Log.e(TAG, context.getString(R.string.log_error_reading_data), e);
        }

        return returnString;
    }

    public String getLockFilename() {
        // Names the lock file after customer and catalog: customer abc and catalog 12 give
        // kiosk_abc_12.lck.
        return "kiosk" + "_" + this.getCustomer() + "_" + this.getCatalog() + ".lck";

    }

    @Override
    public ContentValues getInsertValues() {
        ContentValues insertValues = new ContentValues();
        insertValues.put("bytes", bytes);
        insertValues.put("catalog", catalog);
        insertValues.put("customer", customer);
        insertValues.put("height", height);
        insertValues.put("width", width);
        insertValues.put("pages", pages);
        insertValues.put("published", published);
        insertValues.put("title", title);
        insertValues.put("version", version);
        insertValues.put("folderID", folderID);
        insertValues.put("type", this.archive == true ? "archive" : "");
        return insertValues;
    }

    public CatalogID(long catalogID, String customer, String published, int catalog, int pages, int version, int bytes, int height, int width, String title, String folderID, boolean archive, boolean star, String bookmarks) {
        super(customer, published, catalog, pages, version, bytes, folderID, archive);
        this.catalogID = catalogID;

        this.height = height;
        this.width = width;
        this.title = title;
        this.star = star;
        this.bookmark = bookmarks;

    }

    /**
     * Any running download is cancelled first. The folder is deleted only after the database
     * delete succeeds, so a failed database delete leaves the files in place. The result is true
     * only when both steps succeed.
     */
    public static boolean deleteCatalog(Context context, CatalogDownloaderClient server, CatalogID catalogID) {
        boolean success = false;
        Log.d(TAG, context.getString(R.string.log_debug_stop_downloading_catalog, catalogID));
        // A null or disconnected client is skipped, and deletion goes ahead without cancelling
        // anything.
        if (server != null) {
            if (server.isConnected()) {
                server.cancelDownloadCatalogIDTask(catalogID);
            }
        }

        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);
        success = databaseHelper.deleteCatalogIDAndData(catalogID);

        if (success) {
            Storage storage = Storage.getStorage(context);
            File catalogFolder = storage.getFilename(catalogID.getDirectorForCatalog(context));

            if (!storage.deleteDirectory(catalogFolder)) {
                Log.d(TAG, context.getString(R.string.log_error_deleting_files));
                success = false;
            } else {
                success = true;
            }
        }
        return success;
    }
}
