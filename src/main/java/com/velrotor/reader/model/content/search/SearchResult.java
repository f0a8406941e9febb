package com.velrotor.reader.model.content.search;

import java.io.Serializable;

/**
 * One hit of a search: an article of a downloaded catalog or a page found in the archive.
 */
public interface SearchResult extends Serializable {
}
