/*
 * Builds a tree of editions for the kiosk region selector: each node keeps a parent link, an
 * optional list of child editions and an optional Provisional. A cover location comes from the
 * node's own image, then from the Provisional, and for a leaf node from a demo cover resource.
 * isLeafNode becomes true only when setProvisional receives null. equals and hashCode compare
 * children in full but the parent only by id, so equality walks down the tree and never back up.
 */
package com.velrotor.reader.model.content;

import android.content.Context;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.dialogs.RegionSelectorFragment;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.model.Bitmaps;

import java.io.Serializable;
import java.util.ArrayList;

public class Edition implements ImageContainer, Serializable, RegionSelectorFragment.KioskSelectable {
    private static final String TAG = Edition.class.toString();

    private String name;
    private String customer;

    private String image;

    /**
     * Holds the last path segment of the image, including its leading slash, which
     * getLocalLocation appends to the local URL structure.
     */
    private String imageFileName;
    private Edition parent;
    private ArrayList<Edition> editions;

    private Integer id;

    private Provisional provisional;

    /**
     * Stays false until setProvisional is called with null.
     */
    private boolean isLeafNode = false;

    public Edition(Integer id) {
        this.id = id;

    }

    /**
     * Returns null when there is no image and no Provisional and the node is not a leaf. The leaf
     * case also records the demo cover's file name.
     */
    @Override
    public String getOnlineLocation(Context context, Bitmaps bitmaps) {
        if (image != null && !"".equals(image)) {
            return image;
        } else if (provisional != null) {
            return provisional.getOnlineLocation(context, bitmaps);
        } else if (isLeafNode) {
            String onlineLocation = context.getResources().getString(R.string.url_demo_cover);
            setImageFileName(onlineLocation);
            return onlineLocation;
        }
        return null;
    }

    /**
     * Refreshes imageFileName from the chosen source before building the path. For the image
     * a/b/cover.jpg, the result is the local URL structure followed by /cover.jpg.
     */
    @Override
    public String getLocalLocation(Context context, Bitmaps bitmaps) {
        if (image != null && !"".equals(image)) {
            setImageFileName(image);
            return context.getString(R.string.local_url_structure) + imageFileName;
        } else if (provisional != null) {
            return provisional.getLocalLocation(context, bitmaps);
        } else if (isLeafNode) {
            String onlineLocation = context.getResources().getString(R.string.url_demo_cover);
            setImageFileName(onlineLocation);
            return context.getString(R.string.local_url_structure) + imageFileName;
        }

        return null;
    }

    public Provisional getProvisional() {
        return provisional;
    }

    public void setProvisional(Provisional provisional) {
        this.provisional = provisional;
        this.isLeafNode = this.provisional == null;
    }

    @Override
    public String getTitle(Context context) {

        // Falls back to the Provisional's title when no name is set.
        return name != null ? name : provisional.getTitle(context);
    }

    public void addEdition(Edition edition) {
        if (editions == null) {
            editions = new ArrayList<Edition>(1);
        }
        editions.add(edition);
    }

    public boolean hasParent() {
        return parent != null;
    }

    public boolean hasSubFolders() {
        return editions != null && editions.size() > 0;
    }

    public Edition getParent() {
        return parent;
    }

    public void setParent(Edition parent) {
        this.parent = parent;
    }

    public ArrayList<Edition> getEditions() {
        return editions;
    }

    /**
     * Looks two levels down: it takes the children of the first child edition and keeps those that
     * are not leaf nodes. editions must already hold at least one entry.
     */
    public ArrayList<Edition> getNonEmptyEditions() {
        ArrayList<Edition> nonEmptyEditions = new ArrayList<Edition>();
        for (Edition edition : editions.get(0).getEditions()) {
            if (!edition.isLeafNode) {
                nonEmptyEditions.add(edition);
            }
        }
        return nonEmptyEditions;
    }


    public Integer getId() {

        return id;
    }

    public String getName() {

        return name;
    }

    @Override
    public String getPrefix() {
        return customer;
    }

    @Override
    public int getFolderId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
        setImageFileName(this.image);
    }

    private void setImageFileName(String value) {
        if (value != null) {
            // The substring starts at the last slash, so the slash itself is kept.
            imageFileName = value.substring(value.lastIndexOf("/"));
        }

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Edition edition = (Edition) o;

        if (customer != null ? !customer.equals(edition.customer) : edition.customer != null)
            return false;
        if (editions != null ? !editions.equals(edition.editions) : edition.editions != null)
            return false;
        if (id != null ? !id.equals(edition.id) : edition.id != null) return false;
        if (image != null ? !image.equals(edition.image) : edition.image != null) return false;
        if (name != null ? !name.equals(edition.name) : edition.name != null) return false;
        // Parents are matched by id only, because comparing whole parents would lead back into
        // their editions lists, which contain this node.
        if (parent != null ? edition.parent == null || (parent.id != null ? !parent.id.equals(edition.parent.id) : edition.parent.id != null) : edition.parent != null)
            return false;
        if (provisional != null ? !provisional.equals(edition.provisional) : edition.provisional != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = provisional != null ? provisional.hashCode() : 0;
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (customer != null ? customer.hashCode() : 0);
        result = 31 * result + (image != null ? image.hashCode() : 0);
        result = 31 * result + (editions != null ? editions.hashCode() : 0);
        // Hashes the parent by its id alone to match equals.
        result = 31 * result + (parent != null && parent.id != null ? parent.id.hashCode() : 0);
        return result;
    }


    @Override
    public int compareTo(Object another) {
        // Orders editions by name; this edition's name must be non-null.
        return name.compareTo(((Edition) another).name);
    }
}
