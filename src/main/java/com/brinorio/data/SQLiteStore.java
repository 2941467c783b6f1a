/*
 * Keeps items of the schema's object types as rows of an objects table holding id, type and a
 * protobuf-serialized data blob. Every read goes through load, which turns each row back into an
 * Item of the resolved type; the inner Adapter does the writes, relationship changes and query
 * execution for the base ObjectStore. A relationship lives on the right-hand item as a left id
 * inside its serialized data, so changing one rewrites that item's row. exclusiveLock must be
 * paired with unlock, which commits whatever ran between them.
 */
package com.brinorio.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brinorio.Message;
import com.brinorio.UUID;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.Relationship;
import com.brinorio.schema.Schema;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

/**
 * The device store: each item is one row of DatabaseHelper's objects table, its attributes and
 * left ids serialized as a Message.Item. Queries load the type's rows and filter them in memory.
 */
public class SQLiteStore extends ObjectStore {
    private final SQLiteDatabase db;
    private final Adapter adapter = new Adapter();

    public SQLiteStore(Schema definition, Context context) {
        super(definition);
        // Takes the writable database from DatabaseHelper once; every read and write of this store
        // goes through it.
        db = DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    @Override
    protected ObjectStoreAdapter getAdapter() {
        return adapter;
    }

    @Override
    public Item get(String typeName, UUID id) throws UndefinedTypeException {
        // Matching on type as well as id means an id stored under another type gives null rather
        // than an item of the wrong type.
        List<Item> items = load(typeName, "id = ? AND type = ?", id.toString(), typeName);
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * Resolves the type before touching the database, so an unknown name throws
     * UndefinedTypeException even when no row would match.
     */
    private List<Item> load(String typeName, String where, String... args) {
        ObjectType type = getObjectType(typeName);
        if (type == null) {
            throw new UndefinedTypeException("Undefined type: '" + typeName + "'");
        }
        List<Item> items = new ArrayList<Item>();
        Cursor cursor = db.query("objects", new String[] {"id", "data"}, where, args, null, null, null);
        try {
            while (cursor.moveToNext()) {
                Item item = makeItem(type, UUID.from(cursor.getString(0)));
                // A blob that does not parse as a Message.Item aborts the whole load as a
                // RuntimeException wrapping the protobuf error.
                item.updateAttributes(Message.Item.parseFrom(cursor.getBlob(1)));
                items.add(item);
            }
        } catch (InvalidProtocolBufferException e) {
            throw new RuntimeException(e);
        } finally {
            // Closed in finally so a parse failure does not leave the cursor open.
            cursor.close();
        }
        return items;
    }

    /**
     * Holds a transaction until unlock, which commits it.
     */
    @Override
    public void exclusiveLock() {
        db.beginTransaction();
    }

    @Override
    public void unlock() {
        // Marking success before ending means every change since exclusiveLock is committed; this
        // path never rolls back.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    private class Adapter extends ObjectStoreAdapter {
        @Override
        public DataSet execute(Query query) {
            ObjectType type = query.getType();
            // Loads every row of the type and narrows in memory, so cost grows with the type's row
            // count whatever the filter.
            List<Item> objects = load(type.getName(), "type = ?", type.getName());
            Relationship relationship = query.getForeignRelationship();
            if (relationship != null) {
                List<Item> filtered = new ArrayList<Item>();
                for (Item item : objects) {
                    UUID left = item.getLeftId(relationship.getName());
                    // Items with no left id for this relationship are dropped.
                    if (left != null && left.equals(query.getForeignId())) {
                        filtered.add(item);
                    }
                }
                objects = filtered;
            }
            return new ListDataSet(type, query.defaultFiltering(objects));
        }

        @Override
        public void save(Item object) {
            ContentValues values = new ContentValues();
            values.put("id", object.getId().toString());
            values.put("type", object.getTypeName());
            values.put("data", object.toMessage().toByteArray());
            // A row conflicting on a unique key is replaced, so saving again overwrites; other
            // database errors throw instead of being ignored.
            db.replaceOrThrow("objects", null, values);
        }

        @Override
        public Item getLeft(Relationship relationship, Item right) {
            UUID left = right.getLeftId(relationship.getName());
            return left == null ? null : get(relationship.getForeignType().getName(), left);
        }

        @Override
        public void clearRelationship(String relationship, Item object) {
            object.setLeftId(relationship, null);
            save(object);
        }

        @Override
        public void setRelationship(String relationship, UUID left, Item right, boolean propagate) {
            // Stores the link on the right item only and rewrites that item's row.
            right.setLeftId(relationship, left);
            save(right);
        }

        @Override
        public void clearLeftRelationships(Item object) {
            for (String name : object.getType().getRelationships().keySet()) {
                object.setLeftId(name, null);
            }
            // Saves once, after clearing every relationship the type names.
            save(object);
        }

        @Override
        public ObjectStore getStore() {
            return SQLiteStore.this;
        }

        @Override
        public void delete(Item object) {
            // Deletes by id alone; items whose left id points at this one keep that id.
            db.delete("objects", "id = ?", new String[] {object.getId().toString()});
        }
    }
}
