package com.velrotor.reader.model;

/**
 * The direction from a date in which the kiosk and archive lists are asked for: newer issues,
 * older issues, or those of the date itself.
 */
public enum Bias {

    EMPTY(""),
    FUTURE("future"),
    PAST("past");

    private final String value;

    Bias(final String value) {
        this.value = value;
    }

    /**
     * The value put into the kiosk and archive URL.
     */
    @Override
    public String toString() {
        return value;
    }
}
