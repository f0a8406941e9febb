/*
 * Creates and migrates the reader's SQLite schema: catalogs with their articles, images,
 * categories, hitzones, enrichments and sections, the ad tables, and an FTS3 full-text table over
 * article text. onCreate builds the newest schema directly, while onUpgrade runs, in ascending
 * order, every step whose version is above the stored one. A version 1 database therefore passes
 * through every step. Steps that change indexed article columns only set a flag, so the search
 * table is rebuilt once at the end. onOpen turns on foreign key enforcement so the ON DELETE
 * CASCADE clauses take effect.
 */
package com.velrotor.reader.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.utilities.AdUtility;

public class DBOpenHelper extends SQLiteOpenHelper {

	/**
	 * Class.toString() adds a "class " prefix to the name, so log lines carry that prefix.
	 */
	private static final String TAG = DBOpenHelper.class.toString();
	private final Context context;
	/**
	 * Equals the highest step threshold, VERSION_SEVENTEEN; in this class it is read only by the
	 * log message after the search rebuild.
	 */
	public static final int DATABASE_VERSION_CURRENT = 17;
	private static final int VERSION_TWO = 2;
	private static final int VERSION_THREE = 3;
	private static final int VERSION_FIVE = 5;
	private static final int VERSION_SIX = 6;
	private static final int VERSION_SEVEN = 7;
	private static final int VERSION_EIGHT = 8;
	private static final int VERSION_NINE = 9;
	private static final int VERSION_TEN = 10;
	private static final int VERSION_ELEVEN = 11;
	private static final int VERSION_TWELVE = 12;
	private static final int VERSION_THIRTEEN = 13;
	private static final int VERSION_FOURTEEN = 14;
	private static final int VERSION_FIFTEEN = 15;
	private static final int VERSION_SIXTEEN = 16;
	private static final int VERSION_SEVENTEEN = 17;
	/**
	 * Static, so it is shared by every instance; it is set on entry to onUpgrade and cleared on
	 * its last line. An exception from any step leaves it true, because the reset is not in a
	 * finally block.
	 */
	private static boolean upgrading = false;
	
	/**
	 * The context is kept for the string resources used in log messages and for deleting ad files
	 * in the version 13 step.
	 */
	public DBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		String[] createstr = new String[7];
		createstr[0] = "CREATE TABLE IF NOT EXISTS catalogs (catalogID INTEGER PRIMARY KEY AUTOINCREMENT, bytes INT, catalog INT, customer VARCHAR(20), height INT, pages INT, published DATE, title VARCHAR(40), version INT, width INT, folderID VARCHAR(40), star INT default 0, bookmark VARCHAR(60), type VARCHAR(15), CONSTRAINT cc UNIQUE (catalog, customer));";
		createstr[1] = "CREATE TABLE IF NOT EXISTS articles (article_id INTEGER PRIMARY KEY AUTOINCREMENT, catalogID int, page int, refid text, title blurb, path text, blurb blurb, content blurb, byline text, extra text,subtitle blurb, supertitle text, z_position int, FOREIGN KEY(catalogID) REFERENCES catalogs(catalogID) ON DELETE CASCADE, UNIQUE (catalogID, refid))";		
		createstr[2] = "CREATE TABLE IF NOT EXISTS images (article_id int, small text, medium text, large text, caption text, width int, height int, FOREIGN KEY (article_id) REFERENCES articles(article_id) ON DELETE CASCADE)";
		createstr[3] = "CREATE TABLE IF NOT EXISTS categories(catalogID int, first int, last int, name text, colors text, FOREIGN KEY(catalogID) REFERENCES catalogs( catalogID) ON DELETE CASCADE)";
		createstr[4] = "CREATE TABLE IF NOT EXISTS hitzones(catalogID int, refid text, path text, page int, z_position int, FOREIGN KEY(catalogID) REFERENCES catalogs(catalogID) ON DELETE CASCADE, UNIQUE (catalogID, refid, path, page))";
		createstr[5] = "CREATE TABLE IF NOT EXISTS enrichments(catalogID int, refid text, path text, page int, url text, z_position int, FOREIGN KEY(catalogID) REFERENCES catalogs(catalogID) ON DELETE CASCADE, UNIQUE (catalogID, refid, path, page))";
		createstr[6] = "CREATE TABLE IF NOT EXISTS sections (catalogID int, first int, last int, width int, height int, name text, FOREIGN KEY(catalogID) REFERENCES catalogs(catalogID) ON DELETE CASCADE)";
		for (String sql : createstr) {
			db.execSQL(sql);
		}

		// These ad statements are repeated verbatim in the version 13 step, and the fts_table
		// column list below matches upgradeToVersionTwo and updateFTSDatabase; keep the copies
		// identical.
		createstr = new String[2];
		createstr[0] = "CREATE TABLE IF NOT EXISTS ads(ad_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"type int, folder text, pages text, catalogs text, name text, url text, timesShown int, tracking text);";
		createstr[1] = "CREATE TABLE IF NOT EXISTS adsource(id int, source text, type text, " +
				"resolution text, orientation text, width int, height int);";
		for (String sql : createstr) {
			db.execSQL(sql);
		}
		
		
		// FULL TEXT SEARCH TABLE
		db.execSQL("CREATE VIRTUAL TABLE fts_table USING FTS3 (article_id, catalogID, title, blurb, content, byline, extra, subtitle, image_captions, supertitle);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The steps must stay in ascending order because later ones alter columns added earlier.
		// For example, oldVersion 12 runs steps 13 through 17, and step 17 sets the rebuild flag.
		upgrading = true;
		boolean doUpdateFTSDatabase = false;
		
		if (oldVersion < VERSION_TWO) {
			upgradeToVersionTwo(db);
		}
		if (oldVersion < VERSION_THREE) {
			upgradeToVersionThree(db);
		}
		if (oldVersion < VERSION_FIVE) {
			upgradeToVersionFive(db);
		}
		if (oldVersion < VERSION_SIX) {
			upgradeToVersionSix(db);
		}
		if(oldVersion < VERSION_SEVEN) {
			upgradeToVersionSeven(db);	
		}
		if (oldVersion < VERSION_EIGHT) {
			upgradeToVersionEight(db);
		}
		if (oldVersion < VERSION_NINE) {
			// Versions 9 and 10 add the extra, subtitle and supertitle article columns that
			// fts_table indexes, so the rebuild is requested but deferred.
			doUpdateFTSDatabase = true;
			upgradeToVersionNine(db);
		}
		if (oldVersion < VERSION_TEN) {
			doUpdateFTSDatabase = true;
			upgradeToVersionTen(db);
		}
		if (oldVersion < VERSION_ELEVEN) {
			upgradeToVersionEleven(db);
		}
		if (oldVersion < VERSION_TWELVE) {
			// Version 12 has no schema change of its own and only forces a fresh search index, as
			// version 17 does further down.
			doUpdateFTSDatabase = true;
		}
		if (oldVersion < VERSION_THIRTEEN) {
			// Ad files on disk are removed before the ads table is dropped and recreated empty.
			// adsource uses IF NOT EXISTS, so its existing rows survive.
			AdUtility.deleteLocalAdFiles(context);
			
			String sql = "DROP TABLE ads";
			db.execSQL(sql);
			
			String[] createstr = new String[2];
			createstr[0] = "CREATE TABLE IF NOT EXISTS ads(ad_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"type int, folder text, pages text, catalogs text, name text, url text, timesShown int, tracking text);";
			createstr[1] = "CREATE TABLE IF NOT EXISTS adsource(id int, source text, type text, " +
					"resolution text, orientation text, width int, height int);";
			for (String s : createstr) {
				db.execSQL(s);
			}
		}

		if (oldVersion < VERSION_FOURTEEN) {
			upgradeToVersionFourteen(db);
		}
		
		if (oldVersion < VERSION_FIFTEEN) {
			upgradeToVersionFifteen(db);
		}
		
		if(oldVersion < VERSION_SIXTEEN) {
			upgradeToVersionSixteen(db, oldVersion);
		}
		
		if(oldVersion < VERSION_SEVENTEEN) {
			doUpdateFTSDatabase = true;
		}
		
		// This runs after every schema step so the article query sees the columns those steps
		// added.
		if(doUpdateFTSDatabase) {
			updateFTSDatabase(db);
			Log.d(TAG, "FTS database updated to newest version (" + DATABASE_VERSION_CURRENT + ").");
		}
			
		upgrading = false;
	}

	
	/**
	 * enrichments gets z_position only when oldVersion is at least 15, because for lower versions
	 * the version 15 step in this same run has just created enrichments with that column. hitzones
	 * follows the same logic for 14. For oldVersion 14, step 15 creates enrichments, and this step
	 * then alters only articles and hitzones.
	 */
	private void upgradeToVersionSixteen(SQLiteDatabase db, int oldVersion) {
		String sql;
		sql = "ALTER TABLE articles ADD COLUMN z_position int";
		db.execSQL(sql);
		Log.d(TAG, context.getString(R.string.log_debug_upgrade_to_version, VERSION_SIXTEEN, sql));
		
		if(oldVersion >= VERSION_FIFTEEN) {
			sql = "ALTER TABLE enrichments ADD COLUMN z_position int";
			db.execSQL(sql);
			Log.d(TAG, context.getString(R.string.log_debug_upgrade_to_version, VERSION_SIXTEEN, sql));
		}
		
		if(oldVersion >= VERSION_FOURTEEN) {
			sql = "ALTER TABLE hitzones ADD COLUMN z_position int";
			db.execSQL(sql);
			Log.d(TAG, context.getString(R.string.log_debug_upgrade_to_version, VERSION_SIXTEEN, sql));
		}
	}


	/**
	 * The new table already has z_position; IF NOT EXISTS makes this a no-op when the table
	 * exists.
	 */
	private void upgradeToVersionFifteen(SQLiteDatabase db) {
		String sql = "CREATE TABLE IF NOT EXISTS enrichments(catalogID int, refid text, path text, page int, url text, z_position int, FOREIGN KEY(catalogID) REFERENCES catalogs(catalogID) ON DELETE CASCADE, UNIQUE (catalogID, refid, path, page))";
		db.execSQL(sql);
	}


	/**
	 * hitzones is rebuilt rather than altered, because SQLite's ALTER TABLE cannot add a UNIQUE
	 * constraint. Only four columns are copied, so z_position starts out null in every migrated
	 * row.
	 */
	private void upgradeToVersionFourteen(SQLiteDatabase db) {
		Cursor c = null;
		
		final String[] HITZONES_COLUMNS = new String[] {
	        "catalogID", "refid", "path", "page"
	    };
		        
		try {			
			String sql = "ALTER TABLE hitzones RENAME TO hitzones_old";
			db.execSQL(sql);
			
			sql = "CREATE TABLE IF NOT EXISTS hitzones(catalogID int, refid text, path text, page int, z_position int, FOREIGN KEY(catalogID) REFERENCES catalogs(catalogID) ON DELETE CASCADE, UNIQUE (catalogID, refid, path, page))";
			db.execSQL(sql);
			
			c = db.query("hitzones_old", HITZONES_COLUMNS, null, null, null, null, null);
			
			if (c.moveToFirst()) { 
				do {
					ContentValues cv = new ContentValues();
					cv.put("catalogID", c.getInt(0));
					cv.put("refid", c.getString(1));
					cv.put("path", c.getString(2));
					cv.put("page", c.getInt(3));
					// SQLiteDatabase.insert returns -1 instead of throwing on a constraint
					// violation. Old rows that repeat a (catalogID, refid, path, page) key are
					// therefore skipped, and only the first copy is kept.
					db.insert("hitzones", null, cv);					
				} while (c.moveToNext());
			}
			// The cursor is closed before hitzones_old is dropped and then nulled, so the finally
			// block closes it only when an exception skipped this point.
			c.close();
			c = null;
			
			sql = "DROP TABLE hitzones_old";
			db.execSQL(sql);
		} finally {		
			if (c != null) {					
				c.close();
			}
		}
	}

	private void upgradeToVersionEleven(SQLiteDatabase db) {
		String sql;
		sql = "ALTER TABLE catalogs ADD COLUMN type VARCHAR(15)";
		db.execSQL(sql);
		Log.d(TAG, context.getString(R.string.log_debug_upgrade_to_version, VERSION_ELEVEN, sql));
	
	}

	private void upgradeToVersionTen(SQLiteDatabase db) {
		String sql;
		String addcolumn = "ALTER TABLE articles ADD COLUMN ";
		sql = addcolumn + "subtitle BLURB";
		db.execSQL(sql);
		Log.d(TAG, context.getString(R.string.log_debug_upgrade_to_version, VERSION_TEN, sql));
		sql = addcolumn + "supertitle TEXT";
		db.execSQL(sql);
		Log.d(TAG, context.getString(R.string.log_debug_upgrade_to_version, VERSION_TEN, sql));
		
	}

	private void upgradeToVersionNine(SQLiteDatabase db) {
		String sql;
		sql = "ALTER TABLE articles ADD COLUMN extra TEXT";
		db.execSQL(sql);
		Log.d(TAG, context.getString(R.string.log_debug_upgrade_to_version, VERSION_NINE, sql));
		
	}

	private void upgradeToVersionEight(SQLiteDatabase db) {
		String sql;
		sql = "ALTER TABLE categories ADD COLUMN colors text";
		db.execSQL(sql);
		Log.d(TAG, context.getString(R.string.log_debug_upgrade_to_version, VERSION_EIGHT, sql));
		
	}

	private void upgradeToVersionSeven(SQLiteDatabase db) {
		String sql = "ALTER TABLE ads ADD COLUMN tracking text";
		db.execSQL(sql);
		Log.d(TAG, context.getString(R.string.log_debug_upgrade_to_version, VERSION_SEVEN, sql));
	}

	private void upgradeToVersionSix(SQLiteDatabase db) {
		String sql = "ALTER TABLE ads ADD COLUMN timesShown INT DEFAULT 0";
		db.execSQL(sql);
		Log.d(TAG, context.getString(R.string.log_debug_upgrade_to_version, VERSION_SIX, sql));
	}

	private void upgradeToVersionFive(SQLiteDatabase db) {
		String sql;
		sql = "ALTER TABLE catalogs ADD COLUMN bookmark VARCHAR(60)";
		db.execSQL(sql);
		Log.d(TAG, context.getString(R.string.log_debug_upgrade_to_version, VERSION_FIVE, sql));
	}

	private void upgradeToVersionThree(SQLiteDatabase db) {
		String sql;
		sql = "ALTER TABLE catalogs ADD COLUMN star INT DEFAULT 0";
		db.execSQL(sql);
		Log.d(TAG, context.getString(R.string.log_debug_upgrade_to_version, VERSION_THREE, sql));
	}

	/**
	 * This step also drops and recreates fts_table with the full column list, which empties it. On
	 * this path oldVersion is below 9, so the version 9 step sets the rebuild flag and the table
	 * is refilled at the end. Only the first statement is logged.
	 */
	private void upgradeToVersionTwo(SQLiteDatabase db) {
		String sql;
		sql = "ALTER TABLE articles ADD COLUMN byline TEXT";
		db.execSQL(sql);
		sql = "DROP TABLE fts_table";
		db.execSQL(sql);
		sql = "CREATE VIRTUAL TABLE fts_table USING FTS3 (article_id, catalogID, title, blurb, content, byline, extra, subtitle, image_captions, supertitle);";
		db.execSQL(sql);
		Log.d(TAG, context.getString(R.string.log_debug_upgrade_to_version, VERSION_TWO, "ALTER TABLE articles ADD COLUMN byline TEXT"));
	}

	/**
	 * Drops and recreates the search table, then inserts one row per article. Each row is built by
	 * DatabaseHelper.getArticle and Article.getFTSValues, with the catalogID read from cursor
	 * column 1. That read assumes getArticlesColumns lists catalogID second.
	 */
	private void updateFTSDatabase(SQLiteDatabase db) {

		String sql;
		
		sql = "DROP TABLE fts_table";
		db.execSQL(sql);
		
		sql = "CREATE VIRTUAL TABLE fts_table USING FTS3 (article_id, catalogID, title, blurb, content, byline, extra, subtitle, image_captions, supertitle);";
		db.execSQL(sql);
		
		// Get articles
		Cursor articlesCursor = db.query("articles", DatabaseHelper.getArticlesColumns(), null, null, null, null, null, null);
		
		// The cursor starts before the first row, so moveToNext visits each article once; an empty
		// articles table leaves fts_table empty.
		while(articlesCursor.moveToNext()) {
			
			Article article = DatabaseHelper.getArticle(articlesCursor, null);
			ContentValues values = article.getFTSValues(article.getArticleID(), articlesCursor.getInt(1));
			db.insert("fts_table", null, values);
		}
		articlesCursor.close();
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		 super.onOpen(db);
		 
		 if (!db.isReadOnly()) {
			 // Enable foreign key constraints
			 db.execSQL("PRAGMA foreign_keys=ON;");
		 }
	}
	
	/**
	 * Reads the shared static flag, which is true only while onUpgrade is running.
	 */
	public static boolean isUpgrading() {
		return upgrading;
	}
}
