package com.velrotor.reader.fragments.helper;

/**
 * Asks for more archive search results from the server, starting at the given row offset.
 */
public interface RequestArchiveSearchResults {

    public void requestArchiveSearchResults(int offset);
}
