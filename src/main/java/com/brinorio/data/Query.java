/*
 * Describes a lazy query: filter, sort, limit and filterForeign each return a modified copy and
 * leave the receiver untouched, and nothing runs until execute, iterator or size is called.
 * execute hands the query to its ObjectStoreAdapter once and caches the resulting DataSet until
 * invalidate. Adapters that hold items in memory can call defaultFiltering to apply the filter,
 * sort order and limit themselves.
 */
package com.brinorio.data;

import com.brinorio.UUID;
import com.brinorio.query.BoundExpression;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.Relationship;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Encapsulates a query over items of a particular type that filter the items by an expression.
 * <p>
 * The {@link Query} object doesn't actually do anything until the entire query is run. This is so that multiple
 * transformations can be done for a single query without actually running the query on the database.
 *
 */
public final class Query implements Iterable<Item> {
    /**
     * Shared by every Query; each new instance and each invalidate takes the next value as its
     * invalidateId.
     */
    private static int invalidateCounter = 0;
    private ObjectType type;
    private int limit;
    private String[] sortAttributes;
    private BoundExpression filter;
    private int invalidateId = ++invalidateCounter;
    /**
     * Cached result of execute; copies start without one.
     */
    private DataSet result;
    private ObjectStoreAdapter storeAdapter;
    private UUID foreignId;
    private Relationship foreignRelationship;

    public Query(ObjectStore store, ObjectType type, BoundExpression filter, String[] sortAttributes, int limit) {
        // Foreign id and relationship stay null, so there is no relationship narrowing.
        this.storeAdapter = store.getAdapter();
        this.type = type;
        this.filter = filter;
        this.sortAttributes = sortAttributes;
        this.limit = limit;
    }

    public Query(ObjectStore store, ObjectType type, BoundExpression filter, String[] sortAttributes, int limit,
                 UUID foreignId, Relationship foreignRelationship) {
        this.storeAdapter = store.getAdapter();
        this.type = type;
        this.filter = filter;
        this.sortAttributes = sortAttributes;
        this.limit = limit;
        this.foreignId = foreignId;
        this.foreignRelationship = foreignRelationship;
    }

    /**
     * Filter and sort stay null and limit stays 0, meaning no filtering, no sort order and no
     * limit.
     */
    public Query(ObjectStoreAdapter storeAdapter, ObjectType type) {
        this.storeAdapter = storeAdapter;
        this.type = type;
    }

    /**
     * Make a copy of the given query
     */
    public Query(Query from) {
        // The filter and the sort array are shared with the source, not cloned; the cached result
        // is not carried over, and the copy gets its own invalidateId.
        this.type = from.getType();
        this.storeAdapter = from.getStoreAdapter();
        this.limit = from.getLimit();
        this.filter = from.getFilter();
        this.sortAttributes = from.getSortAttributes();
        this.foreignId = from.getForeignId();
        this.foreignRelationship = from.getForeignRelationship();
    }

    public static Comparator<Item> createAttributeComparator(final String[] attributes) {
        return new Comparator<Item>() {
            @Override
            public int compare(Item one, Item two) {
                // Attributes are tried in order and the first non-zero result wins. A "-" prefix
                // is stripped here and the result negated, so DataUtils.compare receives a plain
                // name. For ["-date", "name"], later dates come first and equal dates fall back to
                // name ascending.
                for (String attribute : attributes) {
                    boolean forward = true;
                    if (attribute.startsWith("-")) {
                        forward = false;
                        attribute = attribute.substring(1);
                    }
                    int result = DataUtils.compare(one, two, attribute);
                    if (!forward) {
                        result = -result;
                    }
                    if (result != 0) {
                        return result;
                    }
                }
                return 0;
            }
        };
    }

    public Query filterForeign(UUID foreignId, Relationship relationship) {
        Query query = new Query(this);
        query.foreignId = foreignId;
        query.foreignRelationship = relationship;
        return query;
    }

    public UUID getForeignId() {
        return foreignId;
    }

    public Relationship getForeignRelationship() {
        return foreignRelationship;
    }

    public ObjectType getType() {
        return type;
    }

    public ObjectStoreAdapter getStoreAdapter() {
        return storeAdapter;
    }

    public BoundExpression getFilter() {
        return filter;
    }

    public int getLimit() {
        return limit;
    }

    protected void setFilter(BoundExpression filter) {
        this.filter = filter;
    }

    protected void setLimit(int limit) {
        this.limit = limit;
    }

    public String[] getSortAttributes() {
        return sortAttributes;
    }

    protected void setSortAttributes(String... sortAttributes) {
        // An empty list or a null first entry clears sorting, so sort() on a type whose default
        // sort attribute is null leaves the query unsorted.
        if (sortAttributes.length == 0 || sortAttributes[0] == null) {
            this.sortAttributes = null;
        } else {
            this.sortAttributes = sortAttributes;
        }
    }

    /**
     * Return a copy of the query that is sorted by the given fields. A field name can be preceded by a negative sign "-"
     * to indicate sorting in reverse.
     */
    public Query sort(String... fieldName) {
        Query query = new Query(this);
        query.setSortAttributes(fieldName);
        return query;
    }

    public Query sort() {
        Query query = new Query(this);
        query.setSortAttributes(type.getSortAttribute());
        return query;
    }

    public Query filter(BoundExpression filter) {
        Query query = new Query(this);
        // A null filter yields an unchanged copy, and a second filter is combined with the
        // existing one through join.
        if (filter != null) {
            if (this.filter == null) {
                query.setFilter(filter);
            } else {
                query.setFilter(this.filter.join(filter));
            }
        }
        return query;
    }

    public Query limit(int max) {
        Query query = new Query(this);
        // A limit of zero or less means no limit in defaultFiltering.
        query.setLimit(max);
        return query;
    }

    @Override
    public Iterator<Item> iterator() {
        // Iterating runs the query on first use and then reuses the cached set.
        return execute().iterator();
    }

    public int size() {
        return this.execute().size();
    }

    public DataSet execute() {
        // Only the first call reaches the adapter; later calls return the same DataSet until
        // invalidate clears it.
        if (result == null) {
            result = storeAdapter.execute(this);
        }
        return result;
    }

    public void invalidate() {
        // Drops the cached result so the next execute asks the adapter again.
        result = null;
        invalidateId = ++invalidateCounter;
    }

    public int getInvalidateId() {
        return invalidateId;
    }

    public List<Item> defaultFiltering(Iterable<Item> source) {
        BoundExpression filter = getFilter();
        int limit = getLimit();
        String[] sort = getSortAttributes();
        List<Item> filtered = new ArrayList<Item>();
        for (Item item : source) {
            // With no filter every item matches.
            boolean matched = filter == null || filter.evaluate(item);
            if (matched) {
                filtered.add(item);
            }
            // Without sorting, the scan stops once limit matches are collected. With sorting every
            // match must be gathered first, since which items are kept depends on the order.
            if (limit > 0 && sort == null && filtered.size() >= limit) {
                break;
            }
        }
        if (sort != null) {
            Collections.sort(filtered, createAttributeComparator(sort));
        }
        if (limit > 0 && filtered.size() > limit) {
            // Trims in place: with limit 2, a sort set and 5 matches, all 5 are sorted and the
            // first 2 are kept.
            filtered.subList(limit, filtered.size()).clear();
        }
        return filtered;
    }
}
