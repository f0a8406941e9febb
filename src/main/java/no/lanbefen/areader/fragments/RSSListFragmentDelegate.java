package no.lanbefen.areader.fragments;

import no.lanbefen.areader.model.content.RSSListItem;

/**
 * Delegate for the {@link RSSListFragment}
 * 
 * The <code>RSSListFragment</code> only shows the list of RSS items; the delegate decides how to
 * respond to a click on an item.
 * 
 * @see RSSListFragment
 */
public interface RSSListFragmentDelegate {

	/**
	 * Called by the {@link RSSListFragment} whenever an item in the list has been clicked.
	 * 
	 * The implementation decides how to display the details for this item, for instance in a new
	 * Activity or in a new Fragment in the same Activity.
	 * 
	 * @param listItem The item that was clicked by the user.
	 * 
	 * @see RSSListFragment
	 */
	public void showDetails(RSSListItem listItem);
}
