/*
 * Holds the metadata of one catalog and maps it to a row of the catalogs table through
 * getInsertValues, then checks local storage for the files each page needs. A page counts as
 * present in one of two layouts: a vector page with its bitmap, no-text page and vector file, or
 * otherwise an archive page with its bitmap and large archive image. Each path is the catalog
 * directory, built from a string resource with customer and catalog, plus a per-page name resource
 * formatted with the page number. calculateFirstNonDownloadedSetOfFiles walks pages from 1 with
 * that test, and getNumberOfFilesPerPage picks its count by the layout page 1 uses. The
 * authenticate parser is the only field that can change after construction.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;
import android.content.Context;

import com.velrotor.reader.R;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.content.parsers.AuthenticateParser;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.File;
import java.io.Serializable;

/**
 * This is the abstract data container for a catalog. It holds the information that is needed for one catalog
 * and provides the values stored in the catalog table.
 */
public abstract class AbstractCatalogData implements Serializable, Container {

    /**
     * A fixed value keeps serialized instances readable while the class shape stays the same.
     */
    private static final long serialVersionUID = 5504326990419481146L;

    /**
     * Constants concerning the catalog table fields
     */
    public static final String CATALOG_TABLE_NAME = "catalogs";
    
    /**
     * Column names of the catalogs table, used as keys in getInsertValues.
     */
    public static final String PAGES = "pages";
    public static final String BYTES = "bytes";
    public static final String VERSION = "version";
    public static final String PUBLISHED = "published";
    public static final String CATALOG = "catalog";

    public static final String TITLE = "title";
    public static final String HEIGHT = "height";
    public static final String WIDTH = "width";
    /**
     * Also the value written to the type column for archive catalogs.
     */
    public static final String ARCHIVE = "archive";
    
    public static final String CUSTOMER = "customer";
    public static final String FOLDER_ID = "folderID";
    
    public static final String TYPE = "type";
    
    /**
     * Written for the title, and for the type when the catalog is not an archive.
     */
    protected static final String EMPTY = "";
    
    private static final String TAG = AbstractCatalogData.class.toString();
    
    /**
     * Null until set or copied from another instance.
     */
    protected AuthenticateParser authenticateParser = null;

    protected final String customer;

    protected final String published;

    protected final int catalog;

    protected final int pages;

    protected final int version;

    protected final int bytes;

    protected final String folderID;

    protected final boolean archive;

    /**
     * Values are stored exactly as given, with no checks.
     */
    protected AbstractCatalogData(final String customer, 
            final String published, 
            final int catalog, 
            final int pages, 
            final int version,
            final int bytes,
            final String folderID, 
            final boolean archive) {
        
        this.customer = customer;
        this.published = published;
        this.catalog = catalog;
        this.pages = pages;
        this.version = version;
        this.bytes = bytes;
        this.folderID = folderID;
        this.archive = archive;
    }
    
    @Override
    public String toString() {
        return "AbstractCatalogData{" +
                "authenticateParser=" + authenticateParser +
                ", customer='" + customer + '\'' +
                ", published='" + published + '\'' +
                ", catalog=" + catalog +
                ", pages=" + pages +
                ", version=" + version +
                ", bytes=" + bytes +
                ", folderID='" + folderID + '\'' +
                ", archive='" + (archive ? "true" : "false") + '\'' +
                '}';
    }
    
    @Override
    public final String getTableName() {
        return CATALOG_TABLE_NAME;
    }

    @Override
    public ContentValues getInsertValues() {
        // Height and width are always written as 0 and the title as empty; type is "archive" or
        // empty according to the flag.
        final ContentValues content = new ContentValues();
        content.put(BYTES, bytes);
        content.put(CATALOG, catalog);
        content.put(CUSTOMER, customer);
        content.put(HEIGHT, 0);
        content.put(WIDTH, 0);
        content.put(PAGES, pages);
        content.put(PUBLISHED, published);
        content.put(TITLE, EMPTY);
        content.put(VERSION, version);
        content.put(FOLDER_ID, folderID);
        content.put(TYPE, archive ? ARCHIVE : EMPTY);
        
        return content;
    }
    
    public void setAuthenticateParser(final AuthenticateParser authenticateParser){
        this.authenticateParser = authenticateParser;
    }

    /**
     * The reference is shared, so both instances then use the same parser object.
     */
    public void copyAuthenticateParser(final AbstractCatalogData catalogData){
        this.authenticateParser = catalogData.authenticateParser;
    }

    /**
     * Returns the customer id
     */
    public final String getCustomer() {
        return customer;
    }

    /**
     * The date for this issue
     */
    public final String getPublished() {
        return published;
    }

    /**
     * The id of the catalog
     */
    public final int getCatalog() {
        return catalog;
    }

    public final int getPages() {
        return pages;
    }

    public final int getVersion() {
        return version;
    }

    public final int getBytes() {
        return bytes;
    }

    public final String getFolderId() {
        return folderID;
    }
    
    public final String getDirectorForCatalog(final Context context){
        // The directory comes from a string resource formatted with customer and catalog; it is
        // the prefix of every page file path.
        return context.getString(R.string.local_url_paper, customer, catalog);
    }
    
    /**
     * For example customer "c1" and catalog 42 give "c1/42".
     */
    public String getPayload() {
        return customer + "/" + catalog;
    }
    
    public final boolean checkPageExists(final Context context, final int currentPage, final Bitmaps bitmaps){
        
        // The directory is resolved once and reused by both layout checks.
        final String payload = getDirectorForCatalog(context);
        
        // Check if it is a vector page
        boolean fileExists = checkPageWithVectorExists(context, currentPage, bitmaps, payload);
        // The archive layout is tried only when the vector layout is incomplete.
        if (!fileExists) {
            // Check if it is a large archive page
            fileExists = checkArchivePageExists(context, currentPage, bitmaps, payload);
        }
        
        return fileExists;
    }
    
    public int calculateFirstNonDownloadedSetOfFiles(final Context context, final Bitmaps bitmaps){
        // Stays -1 when every page from 1 to pages is present, and also when pages is zero or
        // less.
        int result = -1;
        // Return the first page whose set of files is incomplete
        for (int pageNumber = 1; pageNumber <= pages; pageNumber++) {
            
            // Each check makes one storage lookup per required file until one is missing.
            if (!checkPageExists(context, pageNumber, bitmaps)) {
                result = pageNumber;
                break;
            }
        }
        return result;
    }
    
    public int getNumberOfDownloadedFiles(final Context context){
        
        final Storage storage = Storage.getStorage(context);
        // Counts all entries directly inside the catalog directory, whatever the page.
        final File filename = storage.getFilename(getDirectorForCatalog(context));
        int fileList = 0;
        if (filename != null) {
            final String[] list = filename.list();
            // File.list returns null when the path is not a directory or cannot be read, and then
            // the count stays 0.
            if (list != null) {
                fileList = list.length;
            }
        }
        
        return fileList;
    }
    
    public int getNumberOfFilesPerPage(final Context context){
        
        final String payload = getDirectorForCatalog(context);
        
        // A page with a vector file uses the normal file count, otherwise the archive file count
        final Bitmaps bitmaps = Screen.getThumbnailKind(context.getResources());
        
        // Only page 1 decides which count is used for the whole catalog.
        return checkPageWithVectorExists(context, 1, bitmaps, payload) ? context.getResources().getInteger(R.integer.files_per_page_normal)
                : context.getResources().getInteger(R.integer.files_per_page_archive);
    }
    
    private boolean checkArchivePageExists(final Context context, final int currentPage, final Bitmaps bitmaps, String payload) {
        // The bitmaps value is used as a string resource id and formatted with the page number
        // like the other name resources.
        final int[] checks = {bitmaps.getValue(), R.string.local_archive_large};
        // Check if it is a large archive page
        return checkPagesExists(context, checks, currentPage, payload);
    }
 
    private boolean checkPageWithVectorExists(final Context context, final int currentPage, final Bitmaps bitmaps, String payload) {
        final int[] checks = {bitmaps.getValue(), R.string.local_no_text_page, R.string.local_vector_format};
        // Check if it is a vector page
        return checkPagesExists(context, checks, currentPage, payload);
    }
    
    private boolean checkPagesExists(final Context context, final int[] checkList, final int currentPage, final String payload) {
 
        // True unless some file is missing, so an empty list passes.
        boolean fileExists = true;
        for (final int id: checkList) {
            final Storage storage = Storage.getStorage(context);
            // Each name resource is formatted with the page number and appended to the catalog
            // directory.
            final String absoluteFilePath = payload + context.getString(id, currentPage);
            
            // The loop stops at the first missing file.
            if (!storage.doesFileExists(absoluteFilePath)) {
                fileExists = false;
                break;
            }
        }
        return fileExists;
    }

}
