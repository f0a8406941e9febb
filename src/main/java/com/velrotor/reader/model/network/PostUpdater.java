package com.velrotor.reader.model.network;

/**
 * Receives the delayed update posted once scrolling has settled.
 */
public interface PostUpdater {
    void postUpdate();
}
