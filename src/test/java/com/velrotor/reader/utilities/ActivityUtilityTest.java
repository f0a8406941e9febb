/*
 * Checks the lookup order of ActivityUtility.get. A value in the saved Bundle wins over the
 * Intent's extra, the Intent is used when the Bundle lacks the key, and the given default is
 * returned when neither has the key.
 */
package com.velrotor.reader.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityUtilityTest {

    @Test
    public void savedStateComesBeforeIntentThenDefault() {
        Intent intent = new Intent().putExtra("page", 3).putExtra("query", "from intent");
        Bundle saved = new Bundle();
        saved.putInt("page", 7);

        // page is 3 in the intent and 7 in the saved state, and 7 is expected.
        int page = ActivityUtility.get(intent, saved, "page", -1);
        assertEquals(7, page);
        String query = ActivityUtility.get(intent, saved, "query", null);
        assertEquals("from intent", query);
        boolean missing = ActivityUtility.get(intent, saved, "missing", true);
        assertEquals(true, missing);
        // Either source may be null
        assertNull(ActivityUtility.get(null, null, "page"));
    }
}
