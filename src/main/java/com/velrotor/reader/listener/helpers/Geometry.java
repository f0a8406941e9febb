package com.velrotor.reader.listener.helpers;

/**
 * The zoom state of the shown spread, as the gesture helpers need it to map screen points to page
 * points.
 */
public interface Geometry {

    /**
     * @return the image matrix scale at which the whole spread fits the view.
     */
    float getMinZoomFactor();

    /**
     * @return the width of the spread as it is now drawn on the screen, in pixels.
     */
    float calculateCurrentWidth();
}
