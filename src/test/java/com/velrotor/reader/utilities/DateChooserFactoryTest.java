/*
 * Checks that the chooser built by DateChooserFactory passes the picked date to an
 * OnDateChosenListener with the month counted from 1. The listener copies its arguments into the
 * chosen array so the assertion can read them after onDateSet returns.
 */
package com.velrotor.reader.utilities;

import static org.junit.Assert.assertArrayEquals;

import com.velrotor.reader.listener.OnDateChosenListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DateChooserFactoryTest {

    @Test
    public void chosenDateReachesListenerWithOneBasedMonth() {
        final int[] chosen = new int[3];
        Calendar today = Calendar.getInstance();
        // The cast relies on getDateChooser returning a DateChooserDialogFragment when its first
        // argument is false.
        DateChooserFactory.DateChooserDialogFragment chooser = (DateChooserFactory.DateChooserDialogFragment)
                DateChooserFactory.getDateChooser(false, today, today, today, new OnDateChosenListener() {
                    @Override
                    public void onDateChosen(int year, int month, int day) {
                        chosen[0] = year;
                        chosen[1] = month;
                        chosen[2] = day;
                    }
                });
        // The DatePicker reports January as 0
        chooser.onDateSet(null, 2013, 0, 5);
        // Month 0 from the picker must reach the listener as 1.
        assertArrayEquals(new int[] { 2013, 1, 5 }, chosen);
    }
}
