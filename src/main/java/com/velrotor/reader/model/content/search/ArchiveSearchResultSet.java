package com.velrotor.reader.model.content.search;

import java.util.List;

/**
 * One page of the archive search's hits: rows hits from offset on, out of results in all.
 */
public class ArchiveSearchResultSet extends SearchResultSet {

    private static final long serialVersionUID = 3290833416925398562L;

    private final int offset;
    private final int results;
    private final int rows;

    public ArchiveSearchResultSet(int offset, int results, int rows, List<ArchiveSearchResult> searchResults) {
        super(searchResults);
        this.offset = offset;
        this.results = results;
        this.rows = rows;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * @return the number of hits in all
     */
    public int getResults() {
        return results;
    }

    /**
     * @return the number of hits asked for per page
     */
    public int getRows() {
        return rows;
    }
}
