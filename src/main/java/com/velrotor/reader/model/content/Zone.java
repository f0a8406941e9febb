package com.velrotor.reader.model.content;

import java.io.Serializable;

/**
 * An area of one catalog page: an article, a hit zone or an enrichment. The path is the area's
 * polygon as space-separated "x,y" pairs in the page's pixel space. Zones with a higher
 * z-position lie on top.
 */
public class Zone implements Serializable {

    private static final long serialVersionUID = 4310942561740012349L;

    protected final String refID;
    protected final String path;
    protected final int page;
    protected final int zPosition;

    public Zone(String refID, String path, int page, int zPosition) {
        this.refID = refID;
        this.path = path;
        this.page = page;
        this.zPosition = zPosition;
    }

    public String getRefID() {
        return refID;
    }

    public String getPath() {
        return path;
    }

    public int getPage() {
        return page;
    }
}
