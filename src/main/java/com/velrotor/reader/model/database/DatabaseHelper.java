/*
 * Stores and loads a reader's catalogs and their content (articles, images, sections, categories,
 * hit zones, enrichments, ads) in one SQLite database, opened writable and kept in a static
 * singleton. Writes go through Container objects, which supply their own table name and
 * ContentValues; each inserted Article also gets a row in fts_table, which search later queries
 * with MATCH. Reads query a fixed column array and map each cursor row to a model object using the
 * index constants declared beside that array, so each array and its constants must stay in step.
 * insertParsedDataIntoDatabase wraps a whole parsed catalog in one transaction and uses the
 * non-transactional form of insertContainers inside it. Catalog deletion either relies on
 * cascading deletes or removes dependent rows table by table.
 */
package com.velrotor.reader.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.AdSource;
import com.velrotor.reader.model.content.AdTypes;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Category;
import com.velrotor.reader.model.content.Container;
import com.velrotor.reader.model.content.Enrichment;
import com.velrotor.reader.model.content.HitZone;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.utilities.Compatibility;

import java.util.ArrayList;
import java.util.List;

public final class DatabaseHelper {
    public static final String TAG = DatabaseHelper.class.toString();

    private static final String DATABASE_FILE_NAME = "data.db";
    /**
     * Taken from DBOpenHelper so the version passed when opening always equals the one that helper
     * treats as current.
     */
    private static final int DATABASE_VERSION = DBOpenHelper.DATABASE_VERSION_CURRENT;

    /**
     * Only WRITABLE is ever passed, because the private constructor is called solely from
     * createDatabaseHelper.
     */
    private enum DatabaseState {
        WRITABLE, READABLE
    }

    /**
     * Shared instance created lazily on the first getDatabaseHelper call and never replaced
     * afterwards.
     */
    private static DatabaseHelper databaseHelper =  null;

    private final SQLiteDatabase db;
    private final Context context;

    /**
     * The unsynchronized null check skips locking once the instance exists; the synchronized
     * recheck in createDatabaseHelper keeps two first callers from building two helpers. Only the
     * Context from the very first call is kept, and it is used for every log string lookup.
     */
    public static DatabaseHelper getDatabaseHelper(Context context) {
        if (databaseHelper == null) {
            createDatabaseHelper(context);
        }
        return databaseHelper;
    }

    private static synchronized void createDatabaseHelper(Context context) {
        if (databaseHelper == null) {
            databaseHelper = new DatabaseHelper(context, DatabaseState.WRITABLE);
        }
    }

    /**
     * db is final, so it is assigned exactly once by the switch; the default branch makes any
     * state other than READABLE open the database writable.
     */
    private DatabaseHelper(Context context, DatabaseState databaseState) {
        this.context = context;
        DBOpenHelper dbOpenHelper = new DBOpenHelper(context, DATABASE_FILE_NAME, null,
            DATABASE_VERSION);

        switch (databaseState) {
            case READABLE:
                db = dbOpenHelper.getReadableDatabase();
                break;
            case WRITABLE:
            default:
                db = dbOpenHelper.getWritableDatabase();
                break;
        }
    }

    /**
     * insertOrThrow returns the new rowid, and for an Article that rowid is handed to getFTSValues
     * so the full-text row points back at the article. The fts insert uses plain insert and its
     * result is ignored, so the article's id is returned either way. A constraint violation, such
     * as a duplicate key, logs a warning; any other SQLiteException logs an error; both end in -1,
     * which callers read as failure.
     */
    public long insertContainer(Container container) {
        try {
            long id = db.insertOrThrow(container.getTableName(), null, container.getInsertValues());
            if (container instanceof Article) {
                Article article = (Article) container;
                ContentValues cv = article.getFTSValues(id);
                db.insert("fts_table", null, cv);
            }
            return id;
        } catch (SQLiteConstraintException e) {
            Log.w(TAG, context.getString(R.string.log_warn_constrain_violated));
        } catch (SQLiteException e) {
            Log.e(TAG, context.getString(R.string.log_error_inserting_into_database), e);
        }
        return -1;
    }

    /**
     * A null list counts as success. Every container is attempted even after one fails, so a later
     * failure is never hidden by an earlier one. With doTransaction, the commit flag is set only
     * if all inserts succeeded, and endTransaction in finally rolls back otherwise, including when
     * an unchecked exception leaves the loop. Example: three containers, the second returns -1, so
     * the result is false and the first and third rows are undone too.
     */
    public boolean insertContainers(List<? extends Container> containers, boolean doTransaction) {
        boolean insertedAll = true;

        if (containers == null) {
            return insertedAll;
        }
        
        try {
            if (doTransaction) {
                db.beginTransaction();
            }
            for (Container container : containers) {
                if (insertContainer(container) == -1) {
                    insertedAll = false;
                }
            }

            if (insertedAll && doTransaction) {
                db.setTransactionSuccessful();
            }
        } finally {
            if (doTransaction) {
                db.endTransaction();
            }
        }

        return insertedAll;
    }

    public boolean insertContainers(List<? extends Container> containers) {
        // Runs inside insertParsedDataIntoDatabase's transaction, where a failed inner one would
        // roll back the whole catalog.
        return this.insertContainers(containers, false);
    }

    /**
     * last_insert_rowid() reports the most recent insert made on this connection. It yields -1
     * when the query returns no row or throws an SQLException, and the cursor is closed on every
     * path.
     */
    public int getLatestID() {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT last_insert_rowid()", null);
            if (!cursor.moveToFirst()) {
                return -1;
            }
            return cursor.getInt(0);
        } catch (SQLException sqle) {
            Log.w(TAG, context.getString(R.string.log_error_getting_last_id), sqle);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return -1;
    }

    /**
     * The position of each name in this array is the index used by the constants below and by
     * getCatalog(Cursor), so a new column must be appended or every constant renumbered.
     */
    private static final String[] CATALOG_COLUMNS = {"catalogID", "customer", "published",
        "catalog", "pages", "version", "bytes", "height", "width", "title", "folderID",
        "star", "bookmark", "type"};

    private static final int CATALOG_ID = 0;
    private static final int CUSTOMER = 1;
    private static final int PUBLISHED = 2;
    private static final int CATALOG = 3;
    private static final int PAGES = 4;
    private static final int VERSION = 5;
    private static final int BYTES = 6;
    private static final int HEIGHT = 7;
    private static final int WIDTH = 8;
    private static final int TITLE = 9;
    private static final int FOLDER_ID = 10;
    private static final int STAR = 11;
    private static final int BOOKMARK = 12;
    private static final int TYPE = 13;

    /**
     * Index 1 (catalogID) has no constant, because getArticle takes the CatalogID object from its
     * caller instead of reading the column.
     */
    private static final String[] ARTICLE_COLUMNS = {"article_id", "catalogID",
        "page", "refid", "title", "path", "blurb", "content", "byline", "extra",
    "subtitle", "supertitle", "z_position"};

    private static final int ARTICLE_ID = 0;
    private static final int ARTICLE_PAGE = 2;
    private static final int ARTICLE_REFID = 3;
    private static final int ARTICLE_TITLE = 4;
    private static final int ARTICLE_PATH = 5;
    private static final int ARTICLE_BLURB = 6;
    private static final int ARTICLE_CONTENT = 7;
    private static final int ARTICLE_BY_LINE = 8;
    private static final int ARTICLE_EXTRA_CONTENT = 9;
    private static final int ARTICLE_SUBTITLE = 10;
    private static final int ARTICLE_SUPERTITLE = 11;
    private static final int ARTICLE_Z_POSITION = 12;

    /**
     * Returns the very array the queries here use, so a caller building its own article cursor
     * gets the column order that getArticle's indexes expect.
     */
    public static String[] getArticlesColumns() {
        return ARTICLE_COLUMNS;
    }

    private static final String[] SECTION_COLUMNS = {"first", "last", "width", "height", "name"};

    private static final int SECTION_FIRST = 0;
    private static final int SECTION_LAST = 1;
    private static final int SECTION_WIDTH = 2;
    private static final int SECTION_HEIGHT = 3;
    private static final int SECTION_NAME = 4;

    /**
     * Indexes into this array are reused by getCategories, which passes name and colors as
     * strings.
     */
    private static final String[] CATEGORIES_COLUMNS = {"first", "last", "name", "colors"};

    private static final int CATEGORIES_FIRST = 0;
    private static final int CATEGORIES_LAST = 1;
    private static final int CATEGORIES_NAME = 2;
    private static final int CATEGORIES_COLORS = 3;

    /**
     * No page column is selected, because getHitZones already filters on page and passes its
     * argument to each HitZone.
     */
    private static final String[] HITZONES_COLUMNS = {"refid", "path", "z_position"};

    private static final int HITZONE_REFID = 0;
    private static final int HITZONE_PATH = 1;
    private static final int HITZONE_Z_POSITION = 2;

    /**
     * Unlike hit zones, enrichments read page back from the row, which equals the requested page
     * because of the selection.
     */
    private static final String[] ENRICHMENTS_COLUMNS = {"refid", "path", "page",
        "url", "z_position"};

    private static final int ENRICHMENT_REFID = 0;
    private static final int ENRICHMENT_PATH = 1;
    private static final int ENRICHMENT_PAGE = 2;
    private static final int ENRICHMENT_URL = 3;
    private static final int ENRICHMENT_Z_POSITION = 4;

    private static final String[] IMAGES_COLUMNS = {"caption", "width", "height",
        "small", "medium", "large"};

    private static final int IMAGE_CAPTION = 0;
    private static final int IMAGE_WIDTH = 1;
    private static final int IMAGE_HEIGHT = 2;
    private static final int IMAGE_SMALL = 3;
    private static final int IMAGE_MEDIUM = 4;
    private static final int IMAGE_LARGE = 5;

    /**
     * ad_id joins each ad to its adsource rows, whose id column holds the same value.
     */
    private static final String[] ADS_COLUMNS = {"ad_id", "type", "name", "url", "timesShown",
        "tracking", "folder", "catalogs", "pages"};

    private static final int AD_ID = 0;
    private static final int AD_TYPE = 1;
    private static final int AD_NAME = 2;
    private static final int AD_URL = 3;
    private static final int AD_TIMES_SHOWN = 4;
    private static final int AD_TRACKING = 5;
    private static final int AD_FOLDER = 6;
    private static final int AD_CATALOGS = 7;
    private static final int AD_PAGES = 8;

    private static final String[] ADS_SOURCE_COLUMNS = {"id", "source", "type", "resolution",
        "orientation", "width", "height"};

    private static final int AD_SOURCE_ID = 0;
    private static final int AD_SOURCE_SOURCE = 1;
    private static final int AD_SOURCE_TYPE = 2;
    private static final int AD_SOURCE_RESOLUTION = 3;
    private static final int AD_SOURCE_ORIENTATION = 4;
    private static final int AD_SOURCE_WIDTH = 5;
    private static final int AD_SOURCE_HEIGHT = 6;

    /**
     * The customer is bound as a selection argument, while the catalog number is concatenated
     * directly because it is an int. Only the first matching row is used; the result is null when
     * nothing matches or the query throws.
     */
    public CatalogID getCatalog(String customer, int catalog) {
        CatalogID catalogID = null;
        String selection = "catalog = " + catalog + " AND customer = ?";
        Cursor cursor = null;
        try {
            cursor = db.query("catalogs", CATALOG_COLUMNS, selection, new String[] {String.valueOf(customer)}, null,
                null, null);

            if (cursor.moveToFirst()) {
                catalogID = getCatalog(cursor);
            }

        } catch (SQLException sqle) {
            Log.w(TAG, String.format(context.getString(R.string.log_error_db_getting_catalog), selection), sqle);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return catalogID;
    }

    /**
     * selection, orderBy and limit are passed to the query unchanged as raw SQL fragments, and
     * null for any of them means no filter, default order or no limit. The result is an empty list
     * when no rows match but null after an SQLException, so callers must check for both.
     */
    public List<CatalogID> getCatalogs(String limit, String orderBy, String selection) {
        List<CatalogID> catalogIDs = new ArrayList<CatalogID>();

        Cursor cursor = null;
        try {
            cursor = db.query("catalogs", CATALOG_COLUMNS, selection, null, null,
                    null, orderBy, limit);

            if (cursor.moveToFirst()) {
                do {
                    catalogIDs.add(getCatalog(cursor));
                } while (cursor.moveToNext());
            }

        } catch (SQLException sqle) {
            Log.w(TAG,  String.format(context.getString(R.string.log_error_db_getting_catalogs), limit, selection, orderBy), sqle);
            catalogIDs = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return catalogIDs;
    }

    /**
     * Only version, title, width and height change, matched by the catalog's database id; every
     * other column is left as is. The result is false only when execSQL throws, so true does not
     * prove that a row matched.
     */
    public boolean updateCatalog(CatalogID catalogID) {
        boolean didExecute = true;
        String sql = "UPDATE catalogs SET " +
                "version = ?, title = ?, " +
                "width = ?, height = ? " +
                "WHERE catalogID = ?";
        try {
            db.execSQL(sql, new Object[] {
                    String.valueOf(catalogID.getVersion()),
                    String.valueOf(catalogID.getTitle()),
                    catalogID.getWidth(),
                    catalogID.getHeight(),
                    catalogID.getDatabaseID()});
        } catch (SQLException sqle) {
            Log.e(TAG, context.getString(R.string.log_error_updating_catalog, sql), sqle);
            didExecute = false;
        }
        return didExecute;
    }

    /**
     * The star flag is written as 1 or 0, the same encoding getCatalog(Cursor) reads back with
     * STAR == 1; both values are numbers, so they are formatted into the statement with %d.
     */
    public boolean updateCatalogStarState(CatalogID catalogID) {
        boolean didExecute = true;
        String execString = String.format("UPDATE catalogs SET star = %d WHERE catalogID = %d",
                catalogID.getStar() ? 1 : 0,
                catalogID.getDatabaseID());
        try {
            db.execSQL(execString);
        } catch (SQLException sqle) {
            Log.e(TAG, context.getString(R.string.log_error_updating_star, execString), sqle);
            didExecute = false;
        }
        return didExecute;
    }

    /**
     * The bookmark is bound as text and read back as a string by getCatalog(Cursor).
     */
    public boolean updateCatalogBookmark(CatalogID catalogID) {
        boolean didExecute = true;
        String execString = "UPDATE catalogs SET bookmark = ? WHERE catalogID = ?";
        try {
            db.execSQL(execString, new Object[] {
                    String.valueOf(catalogID.getBookmark()),
                    catalogID.getDatabaseID()});
        } catch (SQLException sqle) {
            Log.e(TAG, context.getString(R.string.log_error_updating_bookmark, execString), sqle);
            didExecute = false;
        }
        return didExecute;
    }

    /**
     * Deletes a CatalogID from the catalogs table in the database
     * @param catalogID The CatalogID to delete
     * @return boolean representing whether the catalogID was deleted.
     */
    public boolean deleteCatalogIDAndData(CatalogID catalogID) {
        // The result is true only when deletedRows is exactly 1. An SQLException is logged at
        // debug level and leaves deletedRows at 0, so the result is false.
        boolean didBeDeleted = true;
        long catID = catalogID.getDatabaseID();
        String[] whereArgs = { catID + "" };
        int deletedRows = 0;

        try {
            if (Compatibility.get().supportOnCascade()) {
                deletedRows = db.delete("catalogs", "catalogID = ?", whereArgs);
            } else {
                deletedRows = deleteCatalogDataManually(catalogID,
                    "catalogID = ?", "article_id = ?", whereArgs);
            }
        } catch (SQLException sqle){
            Log.d(TAG, context.getString(R.string.log_error_deleting_catalogid), sqle);
        }

        if (deletedRows != 1) {
            didBeDeleted = false;
        }
        Log.d(TAG, String.format(context.getString(R.string.log_rows_affected_when_deleting), deletedRows));
        return didBeDeleted;
    }

    /**
     * The articles are read first because image rows are keyed by article_id, not catalogID, so
     * their ids must be known before the articles rows go. imageWhereClause is applied once per
     * article with that article's id. The returned count is the sum over all seven tables, and the
     * deletes run without a transaction of their own.
     */
    private int deleteCatalogDataManually(CatalogID catalogID,
            String catalogWhereClause, String imageWhereClause, String[] whereArgs) {
        int deletedRows = 0;
        List<Article> articles = getArticles(catalogID, null);
        deletedRows += db.delete("catalogs", catalogWhereClause, whereArgs);

        //Starting with images
        for (Article article : articles) {
            String[] articleArgs = new String[] {""+article.getArticleID()};
            deletedRows += db.delete("images", imageWhereClause, articleArgs);
        }
        deletedRows += db.delete("articles", catalogWhereClause, whereArgs);
        deletedRows += db.delete("categories", catalogWhereClause, whereArgs);
        deletedRows += db.delete("hitzones", catalogWhereClause, whereArgs);
        deletedRows += db.delete("enrichments", catalogWhereClause, whereArgs);
        deletedRows += db.delete("sections", catalogWhereClause, whereArgs);

        return deletedRows;
    }
    /**
     * A null catalog gives the selection catalogID = -1, and where is appended as raw SQL after
     * AND. Rows are ordered by page, and within a page by z_position descending, so the top layer
     * comes first. There is no catch here, so an SQLException reaches the caller, while finally
     * still closes the cursor.
     */
    public List<Article> getArticles(CatalogID catalogID, String where) {
        List<Article> articles = new ArrayList<Article>();
        String selection = "catalogID = " +
            (catalogID == null ? -1 : catalogID.getDatabaseID());
        if (where != null) {
            selection += " AND " + where;
        }

        Cursor cursor = null;
        try {
            cursor = db.query("articles", ARTICLE_COLUMNS, selection,
                null, null, null, "page ASC, z_position DESC", null);

            if (cursor.moveToFirst()) {
                do {
                    articles.add(getArticle(cursor, catalogID));
                } while (cursor.moveToNext());
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return articles;
    }

    /**
     * Builds the same selection as getArticles but stops at the first row, returning true as soon
     * as one exists without mapping any article.
     */
    public boolean hasArticles(CatalogID catalogID, String where) {
        Cursor cursor = null;
        String selection = "catalogID = " +
            (catalogID == null ? -1 : catalogID.getDatabaseID());

        if (where != null) {
            selection += " AND " + where;
        }
        try {
            cursor = db.query("articles", ARTICLE_COLUMNS, selection,
                null, null, null, null, null);

            if (cursor.moveToFirst() ) {
                return true;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * Unlike getArticles, catalogID is dereferenced directly here, so it must not be null. Rows
     * come back in ascending order of their first page.
     */
    public List<Category> getCategories(CatalogID catalogID, String where) {
        List<Category> categories = new ArrayList<Category>();
        String selection = "catalogID = " + catalogID.getDatabaseID();
        if (where != null) {
            selection += " AND " + where;
        }

        Cursor cursor = null;
        try {
            cursor = db.query("categories", CATEGORIES_COLUMNS,
                    selection, null, null, null, "first ASC");
            if (cursor.moveToFirst()) {
                do {
                    Category category = new Category(catalogID,
                            cursor.getInt(CATEGORIES_FIRST),
                            cursor.getInt(CATEGORIES_LAST),
                            cursor.getString(CATEGORIES_NAME),
                            cursor.getString(CATEGORIES_COLORS));
                    categories.add(category);
                } while (cursor.moveToNext());
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return categories;
    }

    /**
     * Hit zones are ordered by z_position descending, so the topmost zone on the page comes first
     * in the list.
     */
    public List<HitZone> getHitZones(CatalogID catalogID, int page) {
        List<HitZone> hitZones = new ArrayList<HitZone>();
        String selection = "catalogID = " + catalogID.getDatabaseID() +
            " AND page = " + page;
        String orderBy = "z_position DESC";

        Cursor cursor = null;
        try {
            cursor = db.query("hitzones", HITZONES_COLUMNS, selection,
                null, null, null, orderBy);
            if (cursor.moveToFirst()) {
                do {
                    HitZone hitZone = new HitZone(catalogID,
                            cursor.getString(HITZONE_REFID),
                            cursor.getString(HITZONE_PATH),
                            page,
                            cursor.getInt(HITZONE_Z_POSITION));
                    hitZones.add(hitZone);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return hitZones;
    }

    /**
     * Same page filter and z_position ordering as getHitZones, but each enrichment also carries a
     * url.
     */
    public List<Enrichment> getEnrichments(CatalogID catalogID, int page) {
        List<Enrichment> enrichments = new ArrayList<Enrichment>();
        String selection = "catalogID = " + catalogID.getDatabaseID() +
            " AND page = " + page;
        String orderBY = "z_position DESC";

        Cursor cursor = null;
        try {
            cursor = db.query("enrichments", ENRICHMENTS_COLUMNS,
                selection, null, null, null, orderBY);
            if (cursor.moveToFirst()) {
                do {
                    Enrichment enrichment = new Enrichment(catalogID,
                            cursor.getString(ENRICHMENT_REFID),
                            cursor.getString(ENRICHMENT_PATH),
                            cursor.getInt(ENRICHMENT_PAGE),
                            cursor.getString(ENRICHMENT_URL),
                            cursor.getInt(ENRICHMENT_Z_POSITION));
                    enrichments.add(enrichment);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return enrichments;
    }

    /**
     * Images are found through the article's database id, so the article must already hold the id
     * assigned on insert. No ORDER BY is given, so row order is whatever SQLite returns. The Image
     * constructor takes the three sizes before caption, unlike the column order, which is why each
     * value is read by its named index.
     */
    public List<Image> getImages(Article article) {
        List<Image> images = new ArrayList<Image>();
        Cursor cursor = null;
        String selection = "article_id = " + article.getArticleID();

        try {
            cursor = db.query("images", IMAGES_COLUMNS, selection, null, null,
                null, null);
            if (cursor.moveToFirst()) {
                do {
                    Image image = new Image(article,
                        cursor.getString(IMAGE_SMALL),
                        cursor.getString(IMAGE_MEDIUM),
                        cursor.getString(IMAGE_LARGE),
                        cursor.getString(IMAGE_CAPTION),
                        cursor.getInt(IMAGE_WIDTH),
                        cursor.getInt(IMAGE_HEIGHT));
                    images.add(image);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return images;
    }

    /**
     * The selection is built up piece by piece, with one bound argument for the type and one for
     * the folder. Example: a given type, folder "news" and catalog 12 give "type = ? AND (folder
     * ='' OR folder = ?) AND (catalogs ='' OR catalogs = '12')" with arguments [type string,
     * "news"], so ads with an empty folder or catalogs value match any folder or catalog. Sorting
     * by timesShown ascending puts the least-shown ads first.
     */
    public List<Ad> getAds(AdTypes adType, String where, String folder, Integer catalog) {
        List<Ad> ads = new ArrayList<Ad>();

        Cursor cursor = null;
        String selection = "";
        List<String> selectionArgs = new ArrayList<String>();
        if (adType != null) {
            selection = "type = ?";
            selectionArgs.add(adType.getTypeString());
        }

        if (where != null) {
            selection += " AND " + where;
        }
        if (folder != null) {
            selection += " AND (folder ='' OR folder = ?)";
            selectionArgs.add(folder);
        }
        if (catalog != null) {
            selection += " AND (catalogs ='' OR catalogs = '" + catalog + "')";
        }

        try {
            // An empty argument list is passed as null rather than as a zero-length array.
            cursor = db.query("ads", ADS_COLUMNS, selection,
                    selectionArgs.isEmpty() ? null : selectionArgs.toArray(new String[selectionArgs.size()]),
                    null, null, "timesShown ASC");
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(AD_ID);
                    // Each ad row starts a separate adsource query, so loading n ads takes n + 1
                    // queries.
                    List<AdSource> adSource = getAdSources(id);
                    Ad ad = new Ad(id,
                            AdTypes.getAdType(cursor.getString(AD_TYPE)),
                            cursor.getString(AD_NAME),
                            cursor.getString(AD_URL),
                            cursor.getInt(AD_TIMES_SHOWN),
                            cursor.getString(AD_TRACKING),
                            cursor.getString(AD_FOLDER),
                            cursor.getString(AD_CATALOGS),
                            cursor.getString(AD_PAGES),
                            adSource);
                    ads.add(ad);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ads;
    }

    /**
     * Loads every adsource row whose id equals the ad's ad_id; the list starts with room for one
     * because a single source is the common case.
     */
    private List<AdSource> getAdSources(int id) {
        List<AdSource> adSources = new ArrayList<AdSource>(1);
        Cursor cursor = null;
        String selecion = "id = " + id;
        try {
            cursor = db.query("adsource", ADS_SOURCE_COLUMNS, selecion, null, null,
                null,
                ""
                );
            if (cursor.moveToFirst()) {
                do {
                    AdSource adSource = new AdSource(
                            cursor.getInt(AD_SOURCE_ID),
                            cursor.getString(AD_SOURCE_SOURCE),
                            cursor.getString(AD_SOURCE_TYPE),
                            cursor.getString(AD_SOURCE_RESOLUTION),
                            cursor.getString(AD_SOURCE_ORIENTATION),
                            cursor.getInt(AD_SOURCE_WIDTH),
                            cursor.getInt(AD_SOURCE_HEIGHT)
                            );
                    adSources.add(adSource);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return adSources;
    }

    /**
     * getDatabaseSelect must return name, url, type and folder in that order to fill the four
     * placeholders. The adsource rows are deleted only when the ad delete removed something, and
     * the result is true only when both deletes removed at least one row.
     */
    public boolean deleteAd(Ad ad) {
        boolean deleted = false;
        deleted = db.delete("ads", "name = ? AND url = ? AND type = ? AND folder = ?",
            ad.getDatabaseSelect()) > 0;
         deleted = deleted && db.delete("adsource", "id = ?", new String[] { ad.getId() + "" }) > 0;
         return deleted;
    }

    /**
     * Uses the same four-column key as deleteAd, with getInsertValues supplying the new column
     * values; the result is true when at least one row changed.
     */
    public boolean updateAd(Ad ad) {
        return db.update("ads", ad.getInsertValues(), "name = ? AND url = ? AND type = ? AND folder = ?", ad.getDatabaseSelect()) > 0;
    }

    /**
     * Gets a list of sections in the given catalog. If no sections exist, the entire catalog will
     * be a section.
     * @param catalogID the catalog for which the sections will be retrieved
     * @return list of sections or one section.
     */
    public List<Section> getSections(CatalogID catalogID) {
        // Stored sections are ordered by their first page.
        List<Section> sections = new ArrayList<Section>();
        Cursor cursor = null;
        String selection = "catalogID = " + catalogID.getDatabaseID();
        try {
            cursor = db.query("sections", SECTION_COLUMNS,
                    selection, null, null, null, "first");
            if (cursor.moveToFirst()) {
                do {
                    Section section = new Section(catalogID,
                            cursor.getInt(SECTION_FIRST),
                            cursor.getInt(SECTION_LAST),
                            cursor.getInt(SECTION_WIDTH),
                            cursor.getInt(SECTION_HEIGHT),
                            cursor.getString(SECTION_NAME));
                    sections.add(section);
                } while (cursor.moveToNext());
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Example: a 24-page catalog with no section rows yields one Section covering pages 1 to
        // 24, with the catalog's width, height and title.
        if (sections.isEmpty()) {
            sections.add(new Section(catalogID, 1, catalogID.getPages(),
                    catalogID.getWidth(), catalogID.getHeight(), catalogID.getTitle()));
        }

        return sections;
    }

    /**
     * Because getSections always returns at least one entry, a catalog counts as sectioned only
     * with two or more; a single stored section and the fallback both give false.
     */
    public boolean hasSections(CatalogID catalogID) {
        List<Section> sections = getSections(catalogID);
        return sections != null && sections.size() > 1;
    }

    /**
     * Runs a DISTINCT query on fts_table for (catalogID, article_id) pairs whose text matches the
     * bound query. With a catalog given, hits from other catalogs are skipped; with none, each
     * hit's catalog is loaded by id and the hit is dropped if that catalog is missing. Each hit
     * then costs one getArticles query filtered by its article_id, so results keep the order of
     * the fts rows.
     */
    public List<Article> search(String string, CatalogID catalogID) {
        List<Article> articles = new ArrayList<Article>();
        //If '"' or '*' is the last char, do not add the '*'
        string = addWildCard(string);

        String search_query =  "fts_table match ?";
        String[] search_args = { string };

        Cursor cursor = null;
        try {
            cursor = db.query(true, "fts_table", new String[]{"catalogID", "article_id"}, search_query,
                    search_args, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    if ((catalogID != null && catalogID.getDatabaseID() == Long.parseLong(cursor.getString(0))) || catalogID == null) {
                        CatalogID catID = catalogID;
                        if (catID == null) {
                            catID = getCatalog(Long.parseLong(cursor.getString(0)));
                        }

                        if (catID != null) {
                            articles.addAll(getArticles(catID, "article_id = " + cursor.getString(1)));
                        }
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return articles;
    }

    /**
     * Expects a cursor built from CATALOG_COLUMNS. A type of "archive" marks the catalog as an
     * archive, and a star value of 1 marks it starred; any other value means false.
     */
    private CatalogID getCatalog(Cursor cursor) {
        boolean isArchive = "archive".equals(cursor.getString(TYPE));
        boolean isStar = cursor.getInt(STAR) == 1;
        return new CatalogID(cursor.getInt(CATALOG_ID),
                cursor.getString(CUSTOMER),
                cursor.getString(PUBLISHED),
                cursor.getInt(CATALOG),
                cursor.getInt(PAGES),
                cursor.getInt(VERSION),
                cursor.getInt(BYTES),
                cursor.getInt(HEIGHT),
                cursor.getInt(WIDTH),
                cursor.getString(TITLE),
                cursor.getString(FOLDER_ID),
                isArchive,
            isStar,
            cursor.getString(BOOKMARK));
    }

    /**
     * Looks a catalog up by its database id rather than by customer and number; search uses it for
     * hits when no catalog was given.
     */
    private CatalogID getCatalog(long catalogID) {
        CatalogID catID = null;
        Cursor cursor = null;
        try {
            cursor = db.query("catalogs", CATALOG_COLUMNS,
                "catalogID = ?", new String[] {""+catalogID}, null, null, null);

            if (cursor.moveToFirst()) {
                catID = getCatalog(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return catID;
    }

    /**
     * A term that ends in neither a quote nor an asterisk gets an asterisk appended, so "harb"
     * becomes the prefix query "harb*". A quoted phrase or "harb*" is returned unchanged. s must
     * not be null, since endsWith is called on it.
     */
    private String addWildCard(String s) {
        if (!s.endsWith("\"") && !s.endsWith("*")) {
            s = s +"*";
        } else if (s.endsWith("%")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * Static so callers holding their own cursor over getArticlesColumns() can build articles too.
     * The constructor takes by-line before content, the reverse of the column order, which the
     * named indexes keep straight; its final argument is always null.
     */
    public static Article getArticle(Cursor cursor, CatalogID catalogID) {
        return new Article(cursor.getInt(ARTICLE_ID),
                catalogID,
                cursor.getInt(ARTICLE_PAGE),
                cursor.getString(ARTICLE_REFID),
                cursor.getString(ARTICLE_TITLE),
                cursor.getString(ARTICLE_PATH),
                cursor.getString(ARTICLE_BLURB),
                cursor.getString(ARTICLE_BY_LINE),
                cursor.getString(ARTICLE_CONTENT),
                cursor.getString(ARTICLE_EXTRA_CONTENT),
                cursor.getString(ARTICLE_SUBTITLE),
                cursor.getString(ARTICLE_SUPERTITLE),
                cursor.getInt(ARTICLE_Z_POSITION),
            null
                );

    }

    /**
     * All inserts share one transaction. When the save_xml_content flag is false, articles, their
     * images, hit zones and categories are skipped, while sections and enrichments are always
     * inserted. The OK flags only decide whether the success line is logged, because
     * setTransactionSuccessful is called whatever they say, so every row that did insert is
     * committed.
     */
    public void insertParsedDataIntoDatabase(List<Article> articles, List<Section> sections,
            List<Category> categories, List<Enrichment> enrichments, List<HitZone> hitZones) {
        Log.i(TAG, context.getString(R.string.log_info_begin_transaction));
        db.beginTransaction();
        boolean articlesOK = true;
        boolean hitzonesOK = true;
        boolean categoriesOK = true;

        if(context.getResources().getBoolean(R.bool.save_xml_content)) {
            Log.i(TAG, context.getString(R.string.log_info_insert_articles));

            if (articles != null) {
                for (Article article : articles) {
                    // Each article is inserted before its images so its new id can be stored on it
                    // and then on each of its images, which are inserted straight after.
                    long articleID = insertContainer(article);
                    // The long rowid is narrowed to int, and a failed insert stores -1 as the
                    // article's id.
                    article.setArticleID((int) articleID);
                    if(article.getImages() != null) {
                        for (Image image : article.getImages()) {
                            if(image != null)
                                image.setArticle(article);
                        }
                    }
                    // Once an image insert has failed, no further images are inserted
                    articlesOK = articlesOK && insertContainers(article.getImages());
                }
            }

            Log.i(TAG, context.getString(R.string.log_info_insert_hit_zones));
            // A null hitZones list counts as success, as do null category, section and enrichment
            // lists below.
            hitzonesOK = insertContainers(hitZones);

            Log.i(TAG, context.getString(R.string.log_info_insert_categories));
            categoriesOK = insertContainers(categories);
        }
        Log.i(TAG, context.getString(R.string.log_info_insert_sections));
        boolean sectionsOK = insertContainers(sections);

        Log.i(TAG, context.getString(R.string.log_info_insert_enrichments));
        boolean enrichmentsOK = insertContainers(enrichments);

        if (categoriesOK && hitzonesOK && articlesOK && sectionsOK && enrichmentsOK) {
            Log.i(TAG, context.getString(R.string.log_info_transaction_success));
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        Log.i(TAG, context.getString(R.string.log_info_end_transaction));
    }

}
