/*
 * Base for item stores: it holds the schema, builds queries through a subclass-provided adapter,
 * and records local changes in one pending protobuf CRUD message. trackChanges and trackDelete add
 * creates, updates, deletes and relationship changes to that message, creating it on first use.
 * storeAndForward queues the message on a SyncInterface and starts a fresh one. update works in
 * the other direction, writing an incoming item message and its relationships into the store
 * through the adapter.
 */
package com.brinorio.data;

import com.brinorio.Message;
import com.brinorio.UUID;
import com.brinorio.log.Logger;
import com.brinorio.remote.SyncInterface;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.Schema;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.Map;

/**
 * Maintains a data store of {@link Item} objects that can be queried, updated and that can accumulate changes.
 *
 */
public abstract class ObjectStore {
    private static final Logger log = Logger.get(ObjectStore.class.getSimpleName());

    /**
     * The schema description for this graph
     */
    public Schema definition;

    /**
     * Null means no changes are pending; the track methods fill it and storeAndForward resets it.
     */
    private Message.CRUD.Builder currentCrud = null;

    /**
     * Initialize the store from a schema object
     */
    protected ObjectStore(Schema definition) {
        this.definition = definition;
    }

    public final ObjectType getObjectType(String name) {
        return definition.getObjectType(name);
    }

    public Schema getDefinition() {
        return definition;
    }

    public void setDefinition(Schema definition) {
        this.definition = definition;
    }

    protected Item makeItem(ObjectType type, UUID id) {
        // New items start with update id 0 and update hash 0.
        return makeItem(type, id, 0, 0);
    }

    protected Item makeItem(ObjectType type, UUID id, long updateId, int updateHash) {
        return new Item(this, id, type, updateId, updateHash);
    }

    /**
     * Return a {@link Query} that represents the set for all object of the given type, in the default ordering for the
     * type
     *
     * @param typeName The type to find
     * @return A query producing the objects
     * @throws UndefinedTypeException If there is no such type in the schema
     */
    public final Query getAll(String typeName) throws UndefinedTypeException {
        ObjectType type = getObjectType(typeName);
        if (type == null) {
            throw new UndefinedTypeException("Undefined type `" + typeName + "`");
        }
        // The returned query is ordered by the type's default sort attribute, and nothing runs
        // until it is executed.
        return new Query(getAdapter(), type).sort();
    }

    protected void trackDelete(Item item) {
        if (currentCrud == null) {
            currentCrud = Message.CRUD.newBuilder();
        }
        Message.Item.Builder message = Message.Item.newBuilder();
        message.setId(ByteString.copyFrom(item.getId().getBytes()));
        message.setType(item.getTypeName());
        currentCrud.addDelete(message);
    }

    protected void trackChanges(Item item, boolean persisted) {
        if (currentCrud == null) {
            currentCrud = Message.CRUD.newBuilder();
        }
        Message.Item.Builder message = Message.Item.newBuilder();
        message.setId(ByteString.copyFrom(item.getId().getBytes()));
        message.setType(item.getTypeName());
        // Only the attributes reported as updated are serialized, and an item not yet persisted is
        // recorded as a create rather than an update.
        item.serializeAttributes(item.getAttributeUpdates(), message);
        if (!persisted) {
            currentCrud.addCreate(message);
        } else {
            currentCrud.addUpdate(message);
        }

        Map<String, Item> relationships = item.getRelationshipUpdates();
        for (Map.Entry<String, Item> entry : relationships.entrySet()) {
            String name = entry.getKey();
            Item object = entry.getValue();
            Message.Relationship.Builder rel = Message.Relationship.newBuilder();
            rel.setName(name);
            rel.setRight(ByteString.copyFrom(item.getId().getBytes()));
            rel.setType(item.getTypeName());
            // A null target records a clear, and a persisted target records an add with its id as
            // the left side. An unpersisted target is only logged, so that link is left out of the
            // message.
            if (object == null) {
                currentCrud.addClear(rel);
            } else if (object.isPersisted()) {
                rel.setLeft(ByteString.copyFrom(object.getId().getBytes()));
                currentCrud.addAdd(rel);
            } else {
                log.error("Tracking changes for an unpersisted relationship: " + object);
            }
        }
    }

    public void storeAndForward(SyncInterface sync) throws IOException {
        // With no pending changes nothing is queued.
        if (currentCrud != null) {
            Message.CRUD crud = currentCrud.build();
            sync.enqueue(Message.StfMessage.Type.CRUD, crud, true);
            // The pending message is reset only after enqueue returns, so if enqueue throws
            // IOException the changes stay pending for the next call.
            currentCrud = null;
        }
    }

    protected abstract ObjectStoreAdapter getAdapter();

    public abstract Item get(String typeName, UUID id) throws UndefinedTypeException;

    public abstract void exclusiveLock();

    public abstract void unlock();

    /**
     * Builds an item in memory without saving it; unlike getAll, it does not reject an unknown
     * type name. A null id keeps whatever id the new item already has.
     */
    public final Item create(String typeName, UUID id) {
        Item item = new Item(this, getObjectType(typeName));
        if (id != null) {
            item.setId(id);
        }
        return item;
    }

    public void delete(String typeName, UUID id) {
        // Deleting an id that is not stored does nothing, but an unknown type still throws from
        // get.
        Item object = get(typeName, id);
        if (object != null) {
            getAdapter().delete(object);
        }
    }

    public void finalizeUpdate() {
    }

    public void startUpdate() {
    }

    public void update(String type, UUID id, Message.Item data, long updateId, int updateHash) {
        Item item = get(type, id);
        // An item that is not yet stored is created with the given id.
        if (item == null) {
            item = makeItem(getObjectType(type), id);
        }
        item.updateAttributes(data);
        item.setUpdateData(updateId, updateHash);
        // The item is saved before its relationships are written. Its left relationships are
        // cleared first, so the message's links replace earlier ones wherever the adapter
        // implements clearing.
        getAdapter().save(item);
        getAdapter().clearLeftRelationships(item);
        for (int i = 0; i < data.getRelationshipCount(); i++) {
            Message.Relationship rel = data.getRelationship(i);
            // Relationships without a left id are skipped, and links received here are set with
            // propagate false.
            if (rel.hasLeft()) {
                getAdapter().setRelationship(rel.getName(), UUID.from(rel.getLeft().toByteArray()), item, false);
            }
        }
    }
}
