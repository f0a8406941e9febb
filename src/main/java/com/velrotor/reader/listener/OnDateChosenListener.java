package com.velrotor.reader.listener;

/**
 * Called by the date chooser from DateChooserFactory when the user picks a date.
 */
public interface OnDateChosenListener {
    /**
     * @param year
     *            the full year, e.g. 2013
     * @param month
     *            the month, 1-based (1 = January), ready for the mysql_date format
     * @param day
     *            the day of the month, 1-based
     */
    void onDateChosen(int year, int month, int day);
}
