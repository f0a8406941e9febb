package com.velrotor.reader.model.content.parsers;

import android.content.Context;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.fragments.dialogs.RegionSelectorFragment;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.StreamHandling;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * A class that represents an item in the region selector
 *
 */
public class RegionItem implements Comparable, RegionSelectorFragment.KioskSelectable {
    
    /**
     * Name identfier for an item
     */
    public static final String NAME = "name";
    /**
     * Name identfier for a prefix
     */
    public static final String PREFIX = "prefix";
    /**
     * Logging tag for use by LogCat
     */
    private static final String TAG = RegionItem.class.toString();
    
    /**
     * The friendly name that will appear on screen 
     */
    private final String name;
    /**
     * The unique prefix for the region
     */
    private final String prefix;

    /**
     * Constructor
     * @param name The name for a region
     * @param prefix The prefix for this region
     */
    public RegionItem(String name, String prefix) {
        this.name = name;
        this.prefix = prefix;
    }
    
    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPrefix() {
        return prefix;
    }

    @Override
    public int getFolderId() {
        // Regions are not tied to a folder, so this is always 0.
        return 0;
    }

    @Override
    public int compareTo(Object another) {
        // Comparing with anything other than a RegionItem throws ClassCastException, and a null
        // prefix on either side throws NullPointerException.
        final RegionItem otherRegion = (RegionItem) another;
        // Regions sort by prefix, not by display name.
        return prefix.compareTo(otherRegion.prefix);
    }

    /**
     * Retrieves the current list of regions. 
     * @param context The application context
     * @return A {@link List} of all the regions available for selection
     * @throws IOException Thrown if unable to retrieve the region file
     */
    public static List<RegionItem> getRegionItems(Context context) throws IOException {
        // Get last time that the region information was downloaded from the local preferences
        long lastDownloadTime = ReaderPreferenceUtilities.getPreferencesLong(context, "com.velrotor.reader.region_last_downloaded_key");
        // Retrieve the re-download period from the resources
        int regionXMLReDownloadPeriod =  context.getResources().getInteger(R.integer.region_xml_re_download_period);
        // If the last download time is less than the current time minus the maximum time allowed for no refresh
        if (lastDownloadTime < System.currentTimeMillis() - regionXMLReDownloadPeriod) {
            // Then download the region file
            RegionItem.downloadRegionItems(context);
        }
        // Then return the contents
        return RegionItem.loadRegionItems(context);
    }
    
    /**
     * Obtain the region.xml file from the server and store it locally for later reference
     * @param context The application context
     * @throws IOException thrown if unable to connect to the server and save the file
     */
    public static void downloadRegionItems(Context context) throws IOException {       
        // With no region URL configured nothing is fetched and loadRegionItems reads the file
        // stored earlier; if none exists, openFileInput throws FileNotFoundException. Only a
        // download restarts the re-download period.
        final String url = context.getString(R.string.url_region);
        // Only download if a region URL is configured
        if (url != null && url.length() != 0) {
            // Retrieve updated version from the server
            final InputStream in = URLHelper.getInputStream(url);
            // Save the local file location
            final String localRegionFileName = context.getString(R.string.local_url_region_xml);
            // Retrieve a file reference to it
            final FileOutputStream regionFile = context.openFileOutput(localRegionFileName, Context.MODE_PRIVATE);
            // Write the region data to the file
            StreamHandling.writeData(context, regionFile, in);
            // Record the update
            ReaderPreferenceUtilities.setPreferenceValue(context, "com.velrotor.reader.region_last_downloaded_key", System.currentTimeMillis());
        }
    }

    /**
     * Loads the stored version of the region.xml file and parsers it
     * @param context The application context
     * @return A {@code List<RegionItem>} of items to be staged for display
     * @throws IOException Thrown if unable to load from the file
     */
    private static List<RegionItem> loadRegionItems(Context context) throws IOException {
        // Save the local file name
        final String localRegionFileName = context.getString(R.string.local_url_region_xml);
        // Retrieve a file reference for it
        final InputStream regionFile = context.openFileInput(localRegionFileName);
        // Parse the file into a list of items
        final RegionParser regionParser = new RegionParser(regionFile, context);
        // Retrieve and return the list
        return regionParser.getRegionItems();
    }
}
