package com.velrotor.reader.view.helpers;

/**
 * Something with a timer that a user action restarts, e.g. the fade-out of the article buttons.
 */
public interface ResetListener {
    void reset();
}
