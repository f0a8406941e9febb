package com.velrotor.reader.model.content;

import android.content.ContentValues;
import android.content.Context;

import com.velrotor.reader.R;

/**
 * One image of an ad, for one screen resolution and orientation, stored in the "adsource" table
 * under the id of its ad.
 */
public class AdSource implements Container {

    public static final String ADSOURCE_TABLE_NAME = "adsource";
    public static final String PORTRAIT = "portrait";
    public static final String LANDSCAPE = "landscape";

    /**
     * The ad_id of the ad; set by Ad.setId once the ad row exists.
     */
    int id;
    private final String source;
    private final String type;
    private final String resolution;
    private final String orientation;
    private final int width;
    private final int height;

    public AdSource(int id, String source, String type, String resolution, String orientation, int width, int height) {
        this.id = id;
        this.source = source;
        this.type = type;
        this.resolution = resolution;
        this.orientation = orientation;
        this.width = width;
        this.height = height;
    }

    /**
     * @return the URL of the image
     */
    public String getSource() {
        return source;
    }

    /**
     * @return the last part of the image URL, under which the image is stored locally
     */
    public String getFilename() {
        return source.substring(source.lastIndexOf('/') + 1);
    }

    /**
     * @return the path in storage of the downloaded image
     */
    public String getLocalFilename(Context context) {
        return context.getString(R.string.local_url_paper_ads) + getFilename();
    }

    /**
     * An empty orientation or resolution fits every screen.
     */
    boolean fits(String orientation, String resolution) {
        return (this.orientation.length() == 0 || this.orientation.equals(orientation))
                && (this.resolution.length() == 0 || this.resolution.equals(resolution));
    }

    int getWidth() {
        return width;
    }

    @Override
    public String getTableName() {
        return ADSOURCE_TABLE_NAME;
    }

    @Override
    public ContentValues getInsertValues() {
        ContentValues insertValues = new ContentValues();
        insertValues.put("id", id);
        insertValues.put("source", source);
        insertValues.put("type", type);
        insertValues.put("resolution", resolution);
        insertValues.put("orientation", orientation);
        insertValues.put("width", width);
        insertValues.put("height", height);
        return insertValues;
    }
}
