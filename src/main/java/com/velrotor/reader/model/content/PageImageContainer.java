package com.velrotor.reader.model.content;

import android.content.Context;

import com.velrotor.reader.R;
import com.velrotor.reader.model.Bitmaps;

/**
 * One item of the page bar: one page of a catalog, or two pages side by side. It names the item
 * layout and, per page, the image view the page goes into.
 */
public class PageImageContainer {

    private final CatalogID catalogID;
    private final int[] pageNumbers;
    private int resourceId;
    private int[] pageResourceIds;

    public PageImageContainer(CatalogID catalogID, int page) {
        this.catalogID = catalogID;
        this.pageNumbers = new int[] {page};
    }

    public PageImageContainer(CatalogID catalogID, int leftPage, int rightPage) {
        this.catalogID = catalogID;
        this.pageNumbers = new int[] {leftPage, rightPage};
    }

    /**
     * @return the layout of the item
     */
    public int getResourceId() {
        return resourceId;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * @return the ids of the image views, one per page in the order of getPageNumber
     */
    public int[] getPageResourceIds() {
        return pageResourceIds;
    }

    public void setPageResourceIds(int... pageResourceIds) {
        this.pageResourceIds = pageResourceIds;
    }

    public int[] getPageNumber() {
        return pageNumbers;
    }

    /**
     * For example "page 4", or "pages 4-5" for two pages.
     */
    public String getTitle(Context context) {
        if (pageNumbers.length == 1) {
            return context.getString(R.string.pages_predicator, pageNumbers[0]);
        }
        return context.getString(R.string.pages_predicator_dual, pageNumbers[0], pageNumbers[1]);
    }

    public String getOnlineLocation(Context context, Bitmaps bitmaps, int page) {
        return catalogID.getOnlineFileLocation(context, bitmaps, page);
    }

    public String getLocalLocation(Context context, Bitmaps bitmaps, int page) {
        return catalogID.getLocalFileLocation(context, bitmaps, page);
    }
}
