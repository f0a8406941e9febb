/*
 * Checks that CacheManager's name-to-time table survives store and reload under the same file
 * name. Names updated with a time before 2000 are listed as older, 2000 itself is not, and a
 * removed name is gone.
 */
package com.velrotor.reader.utilities;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

    @Test
    public void namesNotUpdatedSinceATimeAreOlderAfterStoreAndReload() {
        Context context = RuntimeEnvironment.getApplication();
        CacheManager cacheManager = new CacheManager(context, "test_cache.data");
        cacheManager.update("old1.jpg", 1000L);
        cacheManager.update("old2.jpg", 1999L);
        cacheManager.update("fresh.jpg", 2000L);
        cacheManager.update("gone.jpg", 10L);
        cacheManager.remove("gone.jpg");
        cacheManager.store();

        CacheManager reloaded = new CacheManager(context, "test_cache.data");
        List<String> older = reloaded.getUrlsOlder(2000L);
        // The list is sorted first so the comparison does not depend on the order getUrlsOlder
        // returns.
        Collections.sort(older);
        assertEquals(Arrays.asList("old1.jpg", "old2.jpg"), older);

        // update with no time gives old1.jpg a time of 2000 or later, so only old2.jpg is still
        // older.
        reloaded.update("old1.jpg");
        assertEquals(Arrays.asList("old2.jpg"), reloaded.getUrlsOlder(2000L));
    }
}
