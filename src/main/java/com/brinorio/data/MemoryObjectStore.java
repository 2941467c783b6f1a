/*
 * Keeps all items in memory, per type, and keeps relationships as a map from a right item's id
 * joined with the relationship name to the left item's id. Unless another adapter is passed in,
 * the nested Adapter does all reading and writing against the store's private tables. Both save
 * and get go through Item.copy, so the tables hold their own instances and callers receive
 * separate ones. A query snapshots every item of its type, narrows by foreign relationship, and
 * then applies the query's in-memory filtering, sorting and limit.
 */
package com.brinorio.data;

import com.brinorio.UUID;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.Relationship;
import com.brinorio.schema.Schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class MemoryObjectStore extends ObjectStore {

    /**
     * Maps a 'rightId + relationship name' (String) to a leftId (UUID)
     */
    private Map<String, UUID> relationships;
    /**
     * Maps a type name to a table of id to item; getItemsByType creates each table on first
     * access.
     */
    private Hashtable<String, Hashtable<UUID, Item>> itemsByType;
    /**
     * Maps an id to an item across all types, kept in step with itemsByType by save and delete.
     */
    private Hashtable<UUID, Item> items;
    private final ObjectStoreAdapter adapter;

    public MemoryObjectStore(Schema definition) {
        this(definition, null);
    }

    protected MemoryObjectStore(Schema definition, ObjectStoreAdapter adapter) {
        super(definition);
        relationships = new HashMap<String, UUID>();
        itemsByType = new Hashtable<String, Hashtable<UUID, Item>>();
        items = new Hashtable<UUID, Item>();
        // Without an explicit adapter the store uses its own Adapter, which reads these private
        // tables directly.
        this.adapter = adapter == null ? new Adapter(this) : adapter;
    }

    @Override
    protected ObjectStoreAdapter getAdapter() {
        return adapter;
    }

    public static class Adapter extends ObjectStoreAdapter {
        private MemoryObjectStore store;

        public Adapter(MemoryObjectStore store) {
            this.store = store;
        }

        @Override
        public Item getLeft(Relationship relationship, Item right) {
            // The key is the right item's id concatenated with the relationship name, the same
            // form written by setRelationship and removed by clearRelationship, so only one left
            // id is kept per key.
            UUID id = store.relationships.get(right.getId() + relationship.getName());
            // Fetching through store.get returns a copy and throws UndefinedTypeException if the
            // foreign type is missing from the schema.
            return id == null ? null : store.get(relationship.getForeignType().getName(), id);
        }

        @Override
        public DataSet execute(Query query) {
            ObjectType type = query.getType();
            List<Item> objects = new Vector<Item>();
            for (Item item : store.getItemsByType(type.getName()).values()) {
                objects.add(item);
            }
            Relationship relationshipFilter = query.getForeignRelationship();

            if (relationshipFilter != null) {
                UUID leftId = query.getForeignId();
                // A relationship filter without a foreign id matches nothing and yields an empty
                // set.
                if (leftId == null) {
                    return new ListDataSet(type);
                }
                Vector<Item> filtered = new Vector<Item>();
                for (Item item : objects) {
                    UUID otherLeft = item.getLeftId(relationshipFilter.getName());
                    if (leftId.equals(otherLeft)) {
                        filtered.add(item);
                    }
                }
                objects = filtered;
            }

            // Filter, sort and limit run after the relationship narrowing, on stored instances,
            // and only the items that survive are copied.
            objects = query.defaultFiltering(objects);
            List<Item> returnedObjects = new ArrayList<Item>();
            for (Item object : objects) {
                returnedObjects.add(store.copy(object));
            }
            return new ListDataSet(type, returnedObjects);
        }

        @Override
        public void setRelationship(String relationship, UUID left, Item right, boolean propagate) {
            // The propagate flag is not used; a new left id replaces any earlier one for the same
            // right item and relationship.
            store.relationships.put(right.getId() + relationship, left);
        }

        @Override
        public void clearLeftRelationships(Item item) {
        }

        @Override
        public void clearRelationship(String relationship, Item object) {
            store.relationships.remove(object.getId() + relationship);
        }

        @Override
        public void save(Item object) {
            // The stored copy replaces any earlier item with the same id in both tables.
            Item copy = object.copy();
            store.getItemsByType(object.getTypeName()).put(object.getId(), copy);
            store.items.put(object.getId(), copy);
        }

        @Override
        public void delete(Item object) {
            store.items.remove(object.getId());
            store.getItemsByType(object.getTypeName()).remove(object.getId());
        }

        @Override
        public ObjectStore getStore() {
            return store;
        }
    }

    @Override
    public void exclusiveLock() {
    }

    @Override
    public void unlock() {
    }

    private Item copy(Item item) {
        if (item == null) {
            return null;
        }
        return item.copy();
    }

    @Override
    public Item get(String typeName, UUID id) throws UndefinedTypeException {
        // Returns null for an unknown id, but throws for a type that is not in the schema.
        return copy(getItemsByType(typeName).get(id));
    }

    private Hashtable<UUID, Item> getItemsByType(String typeName) throws UndefinedTypeException {
        // The schema check runs before any table is created, so an unknown name never gets an
        // empty table.
        if (definition.getObjectType(typeName) == null) {
            throw new UndefinedTypeException("Undefined type: '" + typeName + "'");
        } else {
            Hashtable<UUID, Item> hashtable;
            if (itemsByType.containsKey(typeName)) {
                hashtable = itemsByType.get(typeName);
            } else {
                hashtable = new Hashtable<UUID, Item>();
                itemsByType.put(typeName, hashtable);
            }
            return hashtable;
        }
    }

    /**
     * Drops all items and relationships; the schema and the adapter stay.
     */
    public void clear() {
        items.clear();
        itemsByType.clear();
        relationships.clear();
    }
}
