package com.velrotor.reader.fragments;

/**
 * Told when the observed object has new data, e.g. the gallery's selected item or a search query.
 */
public interface UpdateObserver {
    void update(Object object);
}
