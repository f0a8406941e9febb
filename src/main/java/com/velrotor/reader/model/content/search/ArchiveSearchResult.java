/*
 * Holds one archive search hit: the page and catalog number, the publication's title, customer and
 * published text, and the snippet found around the hit.
 */
package com.velrotor.reader.model.content.search;

/**
 * A page of an archived catalog found by the archive search, with the text around the hit.
 */
public class ArchiveSearchResult implements SearchResult {

    private static final long serialVersionUID = -5514713434417587135L;

    private final int page;
    private final String published;
    private final String title;
    private final String customer;
    /**
     * The catalog is held as a plain int number, unlike the CatalogID objects that other model
     * classes hold.
     */
    private final int catalog;
    /**
     * The snippet object carries both the text around the hit and the URL of the page part it was
     * found in.
     */
    private final ArchiveSearchResultSnippet snippet;

    public ArchiveSearchResult(int page, String published, String title, String customer, int catalog, String thumb, String url, ArchiveSearchResultSnippet snippet) {
        this.page = page;
        this.published = published;
        this.title = title;
        this.customer = customer;
        this.catalog = catalog;
        this.snippet = snippet;
    }

    public int getPage() {
        return page;
    }

    public String getPublished() {
        return published;
    }

    public String getTitle() {
        return title;
    }

    public String getCustomer() {
        return customer;
    }

    public int getCatalog() {
        return catalog;
    }

    public ArchiveSearchResultSnippet getSnippet() {
        return snippet;
    }
}
