/*
 * Wraps a list of items as a DataSet; iterator and size read that list on each call.
 */
package com.brinorio.data;

import com.brinorio.schema.ObjectType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ListDataSet implements DataSet {
    private List<Item> items;

    public ListDataSet(ObjectType type) {
        this(type, new ArrayList<Item>());
    }

    public ListDataSet(ObjectType type, List<Item> items) {
        // Keeps the caller's list itself, not a copy, so later changes to that list show through
        // this data set.
        this.items = items;
    }

    @Override
    public Iterator<Item> iterator() {
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }
}
