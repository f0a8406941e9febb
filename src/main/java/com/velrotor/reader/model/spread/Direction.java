package com.velrotor.reader.model.spread;

/**
 * The direction of a page flip. NONE redraws the pages already shown.
 */
public enum Direction {
    NEXT, PREVIOUS, NONE
}
