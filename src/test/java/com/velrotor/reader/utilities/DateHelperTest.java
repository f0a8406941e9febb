/*
 * Checks how DateHelper reads published dates in dashed and compact form, which must give equal
 * Calendars. It also checks formatting with a pattern alone and with a locale name as well.
 */
package com.velrotor.reader.utilities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DateHelperTest {

    @Test
    public void publishedDatesAreReadWithOneBasedMonths() {
        Calendar mysql = DateHelper.convertMySQLDate2Date("2013-05-17");
        assertEquals(2013, mysql.get(Calendar.YEAR));
        // Calendar months start at 0, so May is compared with Calendar.MAY and not with 5.
        assertEquals(Calendar.MAY, mysql.get(Calendar.MONTH));
        assertEquals(17, mysql.get(Calendar.DAY_OF_MONTH));
        assertEquals(mysql, DateHelper.convertYYYYMMDD2Date("20130517"));
    }

    @Test
    public void publishedDatesAreFormattedWithPatternAndLocale() {
        assertEquals("17.05.2013", DateHelper.convertYYYYMMDD2Format("2013-05-17", "dd.MM.yyyy"));
        // The en_GB locale fixes the English day and month names in the output.
        assertEquals("Friday 17 May", DateHelper.convertYYYYMMDD2Format("20130517", "EEEE d MMMM", "en_GB"));
    }
}
