/*
 * Read-only accessors for one feed entry; RSSItem implements them and compares against any
 * implementation in equals.
 */
package no.lanbefen.areader.model.content;

import java.io.Serializable;

public interface RSSListItem extends Serializable {
    public String getTitle();

    public String getSubTitle();

    public String getPublished();

    public String getPublishedTime();

    public String getCategory();

    public String getUrl();
}
