/*
 * Parses kiosk listings into Provisional objects with KioskContentParser, one per item element.
 * The first test reads kiosk.xml beside this class and checks the fields of the first item. It
 * then checks how the second item differs: an empty edition, no products and an insert type other
 * than archive. The second test builds one item in memory with space-padded numbers and no front
 * page. It expects the item to be listed anyway, with a null online front page, and expects
 * URLHelper.getInputStream to fail with IOException on that null.
 */
package com.velrotor.reader.model.content.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.network.URLHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KioskContentParserTest {

    @Test
    public void kioskListGivesOneProvisionalPerItem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<Provisional> provisionals = new KioskContentParser(getClass().getResourceAsStream("kiosk.xml"), context).getProvisionals();

        assertEquals(2, provisionals.size());
        Provisional first = provisionals.get(0);
        assertEquals("abc", first.getCustomer());
        assertEquals(123, first.getCatalog());
        assertEquals("2012-05-01", first.getPublished());
        assertEquals(4, first.getPages());
        assertEquals(2, first.getVersion());
        assertEquals("7", first.getFolderId());
        assertEquals("North", first.getEdition());
        // Front pages come as an array in document order, and its second entry must be page 3.
        assertEquals(2, first.getFrontPages().length);
        assertEquals(3, first.getFrontPages()[1].getPage());
        assertEquals("http://127.0.0.1:8765/e/abc/123/p/1.jpg", first.getOnlineFrontPage());
        assertEquals(1, first.getProducts().size());

        Provisional second = provisionals.get(1);
        assertEquals(122, second.getCatalog());
        // The second item's edition must be the empty string, not null.
        assertEquals("", second.getEdition());
        assertTrue(second.getProducts().isEmpty());
        // getInsertValues is read like ContentValues, and only the first item has archive as its
        // type. The second check is written as "archive".equals(...) so that it also holds when
        // the type is null.
        assertTrue(first.getInsertValues().getAsString("type").equals("archive"));
        assertFalse("archive".equals(second.getInsertValues().getAsString("type")));
    }

    @Test
    public void itemWithPaddedNumbersAndNoFrontPageIsListed() throws Exception {
        String xml = "<kiosk><item><customer>abc</customer><title>Evening</title><catalog> 124 </catalog><published>2012-05-02</published>"
                + "<pages> 4 </pages><version> 1 </version><bytes> 100 </bytes><folder>7</folder></item></kiosk>";
        Provisional provisional = new KioskContentParser(new ByteArrayInputStream(xml.getBytes("UTF-8")), RuntimeEnvironment.getApplication()).getProvisionals().get(0);
        assertEquals(124, provisional.getCatalog());
        assertEquals(4, provisional.getPages());
        assertNull(provisional.getOnlineFrontPage());
        // Given the null address, getInputStream must throw IOException in particular, so a
        // missing front page shows up as an I/O failure.
        assertThrows(IOException.class, () -> URLHelper.getInputStream(provisional.getOnlineFrontPage()));
    }
}
