package com.velrotor.reader.model.content.search;

import java.io.Serializable;

/**
 * The text around an archive search hit, and the URL of the page part it was found in.
 */
public class ArchiveSearchResultSnippet implements Serializable {

    private static final long serialVersionUID = 8121698325718004763L;

    private final String snippet;
    private final String snippetURL;

    public ArchiveSearchResultSnippet(String snippet, String snippetURL) {
        this.snippet = snippet;
        this.snippetURL = snippetURL;
    }

    public String getSnippet() {
        return snippet;
    }

    public String getSnippetURL() {
        return snippetURL;
    }
}
