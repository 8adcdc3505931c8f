/*
 * Tests the JSON helpers. parseData reads the data object of a success envelope into a class, and
 * parseList reads a bare array. A null string field reads as "", and a body with success false
 * throws WebReqException carrying its code and its message or msg text.
 */
package com.live.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.live.utils.ex.WebReqException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JsonHttpUtilsTest {

    /**
     * Fields are filled by name from the JSON keys.
     */
    static class Item {
        String name;
        int count;
    }

    @Test
    public void parseData_parseList_nullReadsAsEmpty() throws Exception {
        Item item = JsonHttpUtils.parseData("{\"success\":true,\"data\":{\"name\":\"a\",\"count\":3}}", Item.class);
        assertEquals("a", item.name);
        assertEquals(3, item.count);

        List<Item> items = JsonHttpUtils.parseList("[{\"name\":\"x\",\"count\":1},{\"name\":null,\"count\":2}]", Item.class);
        assertEquals(2, items.size());
        assertEquals("x", items.get(0).name);
        // A JSON null becomes an empty string rather than null.
        assertEquals("", items.get(1).name);
        assertEquals(2, items.get(1).count);
    }

    @Test
    public void checkSuccess_throwsCodeAndMessageOrMsg() throws Exception {
        JsonHttpUtils.checkSuccess("{\"success\":true}");
        String[] bodies = {
                "{\"success\":false,\"code\":-500,\"message\":\"expired\"}",
                "{\"success\":false,\"code\":-500,\"msg\":\"expired\"}"};
        for (String body : bodies) {
            try {
                // Each of these bodies has success false, so parseData must throw instead of
                // returning.
                JsonHttpUtils.parseData(body, Item.class);
                fail(body);
            } catch (WebReqException e) {
                assertEquals(-500, e.getCode());
                assertEquals("expired", e.getMessage());
            }
        }
    }
}
