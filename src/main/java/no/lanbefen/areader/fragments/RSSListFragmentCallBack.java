package no.lanbefen.areader.fragments;

import no.lanbefen.areader.model.content.RSSListItem;

/**
 * Callback interface for the {@link RSSListFragment}
 *
 * The standard callback interface for {@link RSSListFragment}, used both
 * for
 * the full RSS list and for the normal RSS list.
 */
public interface RSSListFragmentCallBack {
    /**
     * Update the shown RSSListItem.
     */
    void updateShownItem(RSSListItem newItem);

    /**
     * Method to set current RSSListItem accordingly
     */
    void setRSSListItem(RSSListItem item);

    /**
     * Get the current RSSListItem
     */
    RSSListItem getRSSListItem();

    /**
     * Callback to show a dialog regarding a network error
     */
    void networkError();
}
