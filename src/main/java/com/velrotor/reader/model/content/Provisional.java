/*
 * Represents one kiosk catalog entry: the customer, publication date, catalog, page, version and
 * size data held by AbstractCatalogData, plus front-page images, an optional title, an edition and
 * products. Instances are built from a JSON object (getProvisional fetches one by customer and
 * catalog) or by KioskContentParser from a kiosk list. getProvisionals streams a list straight
 * from the network when a date is given. Without a date it first refreshes the per-customer local
 * kiosk file when its timestamp has expired, and then parses that file. The nested FrontPage is an
 * image holder whose local path needs its parent set through setProvisional.
 */
package com.velrotor.reader.model.content;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.model.Bias;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.content.parsers.KioskContentParser;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.StringHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Provisional extends AbstractCatalogData implements Serializable, ImageContainer {
    private static final long serialVersionUID = 1770224129216178166L;

    private static final String TAG = Provisional.class.toString();

    public static final String EDITION = "edition";
    public static final String FOLDER = "folder";
    /**
     * The archive flag is true only when the "archive" key exists and its string value equals this
     * constant.
     */
    public static final String ARCHIVE_MATCH = "true";
    public static final String PAGE = "page";

    private static final String SECTIONS = "sections";
    private static final String IMAGES = "images";

    private String title = null;
    private String edition = "";

    private final FrontPage[] frontPages;
    private List<Product> products = null;

    public Provisional(String customer, String title, String published, int catalog, int pages, int version, int bytes, String folderID, boolean archive, List<FrontPage> frontPages) {
        super(customer, published, catalog, pages, version, bytes, folderID, archive);

        // Copies the list into an array, so later changes to the caller's list do not affect this
        // object.
        this.frontPages = frontPages.toArray(new FrontPage[frontPages.size()]);
        this.title = title;
    }

    /**
     * Provisional constructor from a JSON item.
     * 
     * @param provisionalJSon JSONObject
     * @throws JSONException
     */
    public Provisional(JSONObject provisionalJSon) throws JSONException {
        // Every key except "archive" is required, and a missing one makes getString or getInt
        // throw JSONException.
        super(provisionalJSon.getString("customer"), provisionalJSon.getString("published"), provisionalJSon.getInt("catalog"), provisionalJSon.getInt("pages"), provisionalJSon.getInt("version"), provisionalJSon.getInt("bytes"), provisionalJSon.getString(FOLDER), provisionalJSon.has("archive") && ARCHIVE_MATCH.equals(provisionalJSon.getString("archive")));

        // Each entry of images.sections becomes a FrontPage in array order; these FrontPages have
        // no parent set, so their getLocalLocation throws until setProvisional is called.
        JSONArray sectionsArray = provisionalJSon.getJSONObject(IMAGES).getJSONArray(SECTIONS);
        frontPages  = new FrontPage[sectionsArray.length()];
        for (int i = 0; i < sectionsArray.length(); i++) {
            JSONObject sectionJOSN = (JSONObject) sectionsArray.get(i);
            frontPages[i] = new FrontPage(sectionJOSN.getInt(PAGE), sectionJOSN.getString("url"));
        }
    }

    // ----------------------- interfaces ------------------------------- //

    @Override
    public String getOnlineLocation(Context context, Bitmaps bitmaps) {
        // Uses the URL of the first front page, or null when there are none.
        return getOnlineFrontPage();
    }

    @Override
    public String getLocalLocation(Context context, Bitmaps bitmaps) {
        return  getLocalFrontpage(context ,bitmaps);
    }

    @Override
    public String getTitle(Context context) {

        final Resources resources = context.getResources();

        String title;
        // The stored title is used only when the resource flag allows it and the title is non-null
        // and non-empty; otherwise the title is built from the publication date.
        if (!resources.getBoolean(R.bool.kiosk_use_publication_title) || this.title == null || this.title.length() <= 0) {
            /*
             * without a publication title the formatted publishing date is used as title
             */
            final String dateFormat = context.getString(R.string.kiosk_date);
            final String customLocale = context.getString(R.string.custom_locale);

            // The stored published value is reformatted with the kiosk_date pattern and the custom
            // locale resource.
            title = DateHelper.convertYYYYMMDD2Format(super.getPublished(), dateFormat, customLocale);

            if (resources.getBoolean(R.bool.multiple_editions)) {
                /*
                 * prefix the title with the edition title matching the folder ID
                 */
                title = prefixWithTitle(resources, title);
            }
        } else {
            title = this.title;
        }
        return title;
    }

    // ------------------ get/set methods ---------------------------------- //

    public FrontPage[] getFrontPages() {
        return frontPages;
    }

    public List<Product> getProducts() {
        // Returns an immutable empty list while no products are set, including after
        // setProducts(null), so callers need no null check.
        return products == null ? Collections.<Product> emptyList() : products;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
    }

    public String getEdition() {
        return edition;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    // ---------------------- front page methods ------------------------------ //

    public String getOnlineFrontPage() {
        final FrontPage frontPage = getOnlineFrontPage(0);
        return frontPage == null ? null : frontPage.getUrl();
    }

    public FrontPage getOnlineFrontPage(int frontpage) {
        FrontPage resFrontPage = null;
        // Only emptiness is checked, so frontpage must lie between 0 and the array length minus 1.
        if (this.frontPages != null && this.frontPages.length > 0) {
            resFrontPage = this.frontPages[frontpage];
        }
        return resFrontPage;
    }

    public String getLocalFrontpage(Context context, Bitmaps bitmaps) {
        // The kiosk folder for this customer and catalog is followed by the file name pattern from
        // the given Bitmaps resource, formatted with page number 1.
        return context.getString(R.string.local_url_kiosk, super.getCustomer(), super.getCatalog()) + context.getString(bitmaps.getValue(), 1);
    }

    private String prefixWithTitle(Resources resources, String title) {
        String prefixedTitle = title;
        final String[] editionTitles = resources.getStringArray(R.array.edition_titles);
        final String[] editionFolderIDs = resources.getStringArray(R.array.edition_folder_ids);

        // The two arrays are parallel lists matched by index, and the loop stops at the shorter
        // one; the first folder ID equal to this entry's folderID wins, and with no match the
        // title is returned unchanged.
        for (int i = 0; i < editionTitles.length && i < editionFolderIDs.length; i++) {
            if (folderID.equals(editionFolderIDs[i])) {

                // For example, a match at index 1 gives edition_titles[1], a space, then the date
                // title.
                prefixedTitle = String.format("%s %s", editionTitles[i], title);

                break;
            }
        }
        return prefixedTitle;
    }

    // ----------------------Static Methods --------------------------------- //

    public static List<Provisional> getProvisionals(Context context) throws IOException {
        // Passes no customer, the empty resource string as the date and Bias.EMPTY.
        return getProvisionals(context, null,  context.getString(R.string.empty), Bias.EMPTY);
    }

    /**
     * Downloads the provisionals for the given date, or loads the locally stored kiosk list when no date is given.
     */
    public static List<Provisional> getProvisionals(Context context, String customer, String date, Bias bias) throws IOException {


        final List<Provisional> provisionals;
        // A dated request is parsed straight from the network and is never stored locally; the
        // undated path works from the local kiosk file.
        if (StringHelper.isStringNonEmpty(date)) {
            provisionals = downloadNewProvisionalsList(context, customer, date, bias);
        } else {
            if (exceedLastDownloadTime(context)) {
                Log.d(TAG, context.getString(R.string.log_debug_download_kiosk_xml));
                downloadNewProvisionalsList(context);
            }
            // If the kiosk file has never been written, openFileInput inside loadProvisionalsList
            // throws FileNotFoundException, an IOException.
            provisionals = loadProvisionalsList(context);
        }

        return provisionals;
    }

    public static boolean exceedLastDownloadTime(Context context) {
        final String customer = StringHelper.getCustomerPrefix(context);
        // Each customer prefix has its own timestamp key, matching the per-customer kiosk file.
        final long lastDownloadTime = ReaderPreferenceUtilities.getPreferencesLong(context, "kiosk_xml_last_downloaded_key." + customer);
        final int kioskXMLReDownloadPeriod = context.getResources().getInteger(R.integer.kiosk_xml_redownload_period);
        // Compares in milliseconds; with a period of 3600000 and a last download two hours ago,
        // this returns true.
        return lastDownloadTime < System.currentTimeMillis() - kioskXMLReDownloadPeriod;
    }

    private static void saveLastDownloadTime(Context context) {
        final String customer = StringHelper.getCustomerPrefix(context);
        // current time (in ms)
        ReaderPreferenceUtilities.setPreferenceValue(context, "kiosk_xml_last_downloaded_key." + customer, System.currentTimeMillis());
    }

    public static List<Provisional> downloadNewProvisionalsList(Context context, String customer, String date, Bias bias) throws IOException {
        InputStream kioskInputStream;
        int urlSourceID;

        String customerName;
        customerName = StringHelper.getCustomerPrefix(context);
        
        final boolean useRegionSlider = context.getResources().getBoolean(R.bool.use_region_slider);

        // The kiosk source is the default, and the archive source replaces it when regions are
        // used or a customer is passed.
        urlSourceID = R.string.url_kiosksource;

        // if the application uses multi-region customers then..
        if (useRegionSlider) {
            // when using regions.. then urlSourceId is going to be archive source
            urlSourceID = R.string.url_archivesource;
        }

        // if a customer is passed the archive source is used for that customer
        if (customer != null) {

            urlSourceID = R.string.url_archivesource;
            // An explicit customer also replaces the stored prefix as the name used in the URL.
            customerName = customer;
        }

        // if the customer name is still null then, return empty provisionsList
        if(customerName == null) {
            return Collections.emptyList();
        }
        else {
            // if we have the customeName ready then, call getAviailable inputstream and return provisionalsList
            kioskInputStream = getAvailableInputStream(context, urlSourceID, date, bias,customerName);
            // The downloaded stream is parsed directly; unlike the undated path, nothing is
            // written to the kiosk file and no timestamp is saved.
            return parseProvisionals(context, kioskInputStream);

        }
    }

    private static List<Provisional> loadProvisionalsList(Context context) throws IOException {
        InputStream kioskInputStream;
        final String customer = StringHelper.getCustomerPrefix(context);
        if (customer == null) {
            return Collections.emptyList();
        }
        // The file name carries the customer prefix, so each customer reads its own kiosk file.
        final String localKioskFileName = String.format(context.getString(R.string.local_url_kiosk_xml), customer);
        kioskInputStream = context.openFileInput(localKioskFileName);
        return parseProvisionals(context, kioskInputStream);
    }

    private static List<Provisional> parseProvisionals(Context context, InputStream kioskInputStream) throws IOException {

        KioskContentParser kioskParser = new KioskContentParser(kioskInputStream, context);
        return kioskParser.getProvisionals();
    }

    public static void downloadNewProvisionalsList(Context context) throws IOException {
        InputStream newKioskInputStream;

        final String customer = StringHelper.getCustomerPrefix(context);
        if (customer == null) {
            return;
        }
        // FIXME what to do when customer has changed?
        newKioskInputStream = getAvailableInputStream(context, R.string.url_kiosksource, context.getString(R.string.empty), Bias.EMPTY, customer);
        String localKioskFileName = String.format(context.getString(R.string.local_url_kiosk_xml), customer);
        // MODE_PRIVATE replaces any existing file with the new download.
        FileOutputStream fos = context.openFileOutput(localKioskFileName, Activity.MODE_PRIVATE);
        StreamHandling.writeData(context, fos, newKioskInputStream);

        // Saved only after the write returns; a failed download throws first, so the expired
        // timestamp makes the next call retry.
        saveLastDownloadTime(context);
    }

    public static void saveCustomerPrefix(Context context, String customer) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.velrotor.reader.customer_prefix", customer);
        // commit writes the preference synchronously before returning.
        editor.commit();
    }

    private static InputStream getAvailableInputStream(Context context, int sourceID, String date, Bias bias,String customerName) throws IOException {
        // getAvailableSource builds the URL from the source resource, the date, the bias and the
        // customer name.
        final String kioskSource = StringHelper.getAvailableSource(context, sourceID, date, bias,customerName);
        if (context.getResources().getBoolean(R.bool.debug)) {
            Log.d(TAG, kioskSource);
        }
        return URLHelper.getInputStream(kioskSource);
    }

    public static Provisional getProvisional(Activity activity, String customer, int catalog) throws IOException, JSONException {

        // The url_get_item pattern takes the customer and the catalog; the whole response is read
        // as one string and must be a single JSON object.
        final String URL = activity.getString(R.string.url_get_item, customer, catalog);
        Log.d(TAG, activity.getString(R.string.log_debug_url, URL));

        final String returnString = StreamHandling.getContent(URLHelper.getInputStream(URL));

        JSONObject provisionalJSon = new JSONObject(returnString);

        return new Provisional(provisionalJSon);
    }

    // ------------------------------------------------------------------------ //

    public static class FrontPage implements Serializable, ImageContainer {
        private static final long serialVersionUID = 4291356954784173102L;

        private final int page;
        private final String url;
        /**
         * A back-reference to the owning entry; it is not set by the constructor and has to be
         * assigned through setProvisional.
         */
        private Provisional provisional;

        public FrontPage(int page, String url) {
            this.page = page;
            this.url = url;
        }

        public int getPage() {
            return page;
        }

        public String getUrl() {
            return url;
        }

        public void setProvisional(Provisional provisional) {
            this.provisional = provisional;
        }

        public Provisional getProvisional() {
            return provisional;
        }

        @Override
        public String getOnlineLocation(Context context, Bitmaps bitmaps) {
            return url;
        }

        @Override
        public String getLocalLocation(Context context, Bitmaps bitmaps) {
            // Builds the path from the parent's customer and catalog and the thumbnail name
            // pattern formatted with this page number; without a parent a NullPointerException
            // with a message is thrown.
            if (provisional != null) {
                return context.getString(R.string.local_url_kiosk, provisional.getCustomer(), provisional.getCatalog()) + context.getString(Bitmaps.THUMBNAIL_PAGE.getValue(), getPage());
            } else {
                throw new NullPointerException("Provisional is null");
            }
        }

        @Override
        public String getTitle(Context context) {
            // Front pages carry no title of their own.
            return null;
        }
    }
}
