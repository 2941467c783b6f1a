/*
 * Checks two data rules: how DataUtils.compare orders values, including nulls and mismatched
 * types, and how Query.defaultFiltering filters, sorts and limits an in-memory list. The second
 * test builds a one-attribute schema from inline XML and fills a MemoryObjectStore with items. It
 * then runs four queries over the same list and renders each result through values as a list of n
 * values.
 */
package com.brinorio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brinorio.query.BoundExpression;
import com.brinorio.query.Parser;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.Schema;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class DataRulesTest {
    @Test
    public void compareOrdersValuesAndPutsNullsLast() {
        assertEquals(0, DataUtils.compare((Object) null, null));
        // null compares greater than any value, so nulls sort last, and two nulls compare equal.
        assertEquals(1, DataUtils.compare(null, 1));
        assertEquals(-1, DataUtils.compare(1, null));
        assertEquals(-1, DataUtils.compare(1, 3));
        assertEquals(-1, DataUtils.compare(1.5f, 2f));
        assertEquals(1, DataUtils.compare((Object) new Date(9), new Date(2)));
        // Only the sign is fixed. Plain String.compareTo would put Banana first, because B
        // precedes a, so a negative result shows compare orders these strings differently.
        assertEquals(-1, Integer.signum(DataUtils.compare("apple", "Banana")));
        assertEquals(0, DataUtils.compare("same", "same"));
        try {
            // Values of unrelated types cannot be compared and raise a RuntimeException.
            DataUtils.compare(1, "1");
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void defaultFilteringLimitsBeforeOrAfterSorting() throws Exception {
        Schema schema = Schema.load(new ByteArrayInputStream(
                "<schema><object name='t'><attribute name='n' type='integer'/></object></schema>".getBytes()));
        MemoryObjectStore store = new MemoryObjectStore(schema);
        ObjectType type = schema.getObjectType("t");
        List<Item> items = new ArrayList<Item>();
        for (int n : new int[] {5, 3, 4, 1, 2}) {
            Item item = store.create("t", null);
            item.set("n", n);
            items.add(item);
        }
        // A sixth item has no n, so the list is 5, 3, 4, 1, 2, null.
        items.add(store.create("t", null));
        // Binds 4 to the placeholder, which keeps every item whose n is not 4; the item without n
        // is kept as well.
        BoundExpression filter = new BoundExpression(Parser.parse(type, "n != ?"), 4);
        // Unsorted, the limit of 2 takes the first two survivors in list order, 5 and 3.
        assertEquals("[5, 3]", values(new Query(store, type, filter, null, 2).defaultFiltering(items)));
        // Sorted by n ascending (1, 2, 3, 5, null), the limit applies after sorting and yields 1
        // and 2.
        assertEquals("[1, 2]", values(new Query(store, type, filter, new String[] {"n"}, 2).defaultFiltering(items)));
        // -n sorts descending, which moves the null to the front, and a limit of 0 keeps all five
        // survivors.
        assertEquals("[null, 5, 3, 2, 1]", values(new Query(store, type, filter, new String[] {"-n"}, 0).defaultFiltering(items)));
        // With no filter, no order and limit 0, the list comes back unchanged, null included.
        assertEquals("[5, 3, 4, 1, 2, null]", values(new Query(store, type, null, null, 0).defaultFiltering(items)));
    }

    private static String values(List<Item> items) {
        List<Object> values = new ArrayList<Object>();
        for (Item item : items) {
            values.add(item.get("n"));
        }
        return values.toString();
    }
}
