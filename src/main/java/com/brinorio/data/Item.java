package com.brinorio.data;

import com.brinorio.Evaluable;
import com.brinorio.Evaluator;
import com.brinorio.Message;
import com.brinorio.ScriptError;
import com.brinorio.UUID;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.Relationship;
import com.brinorio.schema.Type;
import com.brinorio.schema.Variable;
import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An object of a schema type: attribute values and, per relationship, the id of the left item.
 * Changes are kept as updates until save hands them to the store. Scripts read and write it with
 * get/set and dotted paths such as "company.name", and call save() and delete().
 */
public class Item implements Evaluable {
    private ObjectStore store;
    private UUID id;
    private ObjectType type;
    private long updateId;
    private int updateHash;
    private boolean persisted;
    private Map<String, Object> attributes = new HashMap<String, Object>();
    private Map<String, UUID> leftIds = new HashMap<String, UUID>();
    private Map<String, Object> attributeUpdates = new LinkedHashMap<String, Object>();
    private Map<String, Item> relationshipUpdates = new LinkedHashMap<String, Item>();
    // Left items already looked up or set, by relationship name; not copied.
    private Map<String, Item> related = new HashMap<String, Item>();

    /**
     * An item that exists in the store or on the server.
     */
    public Item(ObjectStore store, UUID id, ObjectType type, long updateId, int updateHash) {
        this.store = store;
        this.id = id;
        this.type = type;
        this.updateId = updateId;
        this.updateHash = updateHash;
        this.persisted = true;
    }

    /**
     * A new item with a new id.
     */
    public Item(ObjectStore store, ObjectType type) {
        this.store = store;
        this.type = type;
        this.id = UUID.create();
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getTypeName() {
        return type.getName();
    }

    @Override
    public ObjectType getType() {
        return type;
    }

    public boolean isPersisted() {
        return persisted;
    }

    public ObjectStore getObjectStore() {
        return store;
    }

    public Map<String, Object> getAttributeUpdates() {
        return attributeUpdates;
    }

    public Map<String, Item> getRelationshipUpdates() {
        return relationshipUpdates;
    }

    /**
     * Whether this item, or a left item it holds, has changes that are not saved.
     */
    public boolean hasUnsavedChanges() {
        return !getChangedItems().isEmpty();
    }

    /**
     * This item and the left items it holds, followed through held left items each once, that have
     * changes of their own.
     */
    public List<Item> getChangedItems() {
        List<Item> changed = new ArrayList<Item>();
        collectChanged(new HashSet<Item>(), changed);
        return changed;
    }

    private void collectChanged(Set<Item> seen, List<Item> changed) {
        seen.add(this);
        if (!attributeUpdates.isEmpty() || !relationshipUpdates.isEmpty()) {
            changed.add(this);
        }
        for (Item left : related.values()) {
            if (left != null && !seen.contains(left)) {
                left.collectChanged(seen, changed);
            }
        }
    }

    public void setUpdateData(long updateId, int updateHash) {
        this.updateId = updateId;
        this.updateHash = updateHash;
    }

    public UUID getLeftId(String relationship) {
        return leftIds.get(relationship);
    }

    /**
     * Sets the left item of a relationship; null clears it.
     */
    public void setLeft(String relationship, Item left) {
        relationshipUpdates.put(relationship, left);
        related.put(relationship, left);
        leftIds.put(relationship, left == null ? null : left.getId());
    }

    /**
     * A link kept by the store, not a change: used by store adapters.
     */
    void setLeftId(String relationship, UUID left) {
        leftIds.put(relationship, left);
        related.remove(relationship);
    }

    /**
     * An attribute value, a relationship's left item, "NAME_id" as the left id text, or a foreign
     * relationship's query; null for an unknown name.
     */
    @Override
    public Object get(String name) {
        if (attributes.containsKey(name)) {
            return attributes.get(name);
        }
        Relationship rel = type.getRelationship(name);
        if (rel != null) {
            if (!related.containsKey(name)) {
                UUID left = leftIds.get(name);
                related.put(name, left == null ? null : store.get(rel.getForeignType().getName(), left));
            }
            return related.get(name);
        }
        if (name.endsWith("_id") && type.hasRelationship(name.substring(0, name.length() - 3))) {
            UUID left = leftIds.get(name.substring(0, name.length() - 3));
            return left == null ? null : left.toString();
        }
        rel = type.getForeignRelationship(name);
        return rel == null ? null : store.getAdapter().getAllRight(rel, this);
    }

    @Override
    public void set(String name, Object value) throws ScriptError {
        Variable attribute = type.getAttribute(name);
        if (attribute == null || !attribute.isWritable()) {
            throw new ScriptError("Cannot set '" + name + "' of " + type);
        }
        if (attribute.isRelationship()) {
            setLeft(name, type.getRelationship(name).getForeignType().checkType(value));
        } else {
            Object checked = attribute.getType().checkType(value);
            attributes.put(name, checked);
            attributeUpdates.put(name, checked);
        }
    }

    @Override
    public boolean isWritable(String name) {
        return type.isWritable(name);
    }

    @Override
    public Object evaluate(String path) {
        return Evaluator.evaluate(this, path);
    }

    @Override
    public void evaluate(String path, Object value) throws ScriptError {
        Evaluator.evaluate(this, path, value);
    }

    /**
     * The type's display format with each "{path}" replaced by that value's text.
     */
    public String getDisplay() {
        return Evaluator.interpolate(type.getDisplayFormat(), this);
    }

    public Item copy() {
        Item copy = new Item(store, id, type, updateId, updateHash);
        copy.persisted = persisted;
        copy.attributes.putAll(attributes);
        copy.leftIds.putAll(leftIds);
        copy.attributeUpdates.putAll(attributeUpdates);
        copy.relationshipUpdates.putAll(relationshipUpdates);
        return copy;
    }

    /**
     * Adds each value as an attribute; a null value is an attribute without a value.
     */
    public void serializeAttributes(Map<String, Object> values, Message.Item.Builder message) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Message.Attribute.Builder attribute = Message.Attribute.newBuilder().setName(entry.getKey());
            Type<?> attributeType = type.getAttributeType(entry.getKey());
            if (entry.getValue() != null && attributeType != null) {
                attribute.setValue(attributeType.toPb(entry.getValue()));
            }
            message.addAttribute(attribute);
        }
    }

    /**
     * Takes the message's attribute values and its left ids as stored state, not as changes.
     * Attributes the type does not define are skipped.
     */
    public void updateAttributes(Message.Item message) {
        for (Message.Attribute attribute : message.getAttributeList()) {
            Type<?> attributeType = type.getAttributeType(attribute.getName());
            if (attributeType != null) {
                attributes.put(attribute.getName(), attribute.hasValue() ? attributeType.fromPb(attribute.getValue()) : null);
            }
        }
        leftIds.clear();
        related.clear();
        for (Message.Relationship rel : message.getRelationshipList()) {
            if (rel.hasLeft()) {
                leftIds.put(rel.getName(), UUID.from(rel.getLeft().toByteArray()));
            }
        }
    }

    /**
     * The whole item as stored: every attribute and every left id.
     */
    Message.Item toMessage() {
        Message.Item.Builder message = Message.Item.newBuilder();
        message.setId(ByteString.copyFrom(id.getBytes()));
        message.setType(getTypeName());
        serializeAttributes(attributes, message);
        for (Map.Entry<String, UUID> entry : leftIds.entrySet()) {
            if (entry.getValue() != null) {
                message.addRelationship(Message.Relationship.newBuilder().setName(entry.getKey())
                        .setLeft(ByteString.copyFrom(entry.getValue().getBytes())));
            }
        }
        return message.build();
    }

    /**
     * Records the changes since the last save for sync, then stores the item and its links.
     */
    public void save() {
        ObjectStoreAdapter adapter = store.getAdapter();
        store.trackChanges(this, persisted);
        persisted = true;
        Map<String, Item> links = new LinkedHashMap<String, Item>(relationshipUpdates);
        attributeUpdates.clear();
        relationshipUpdates.clear();
        adapter.save(this);
        for (Map.Entry<String, Item> entry : links.entrySet()) {
            adapter.setRelationship(entry.getKey(), entry.getValue(), this);
        }
    }

    public void delete() {
        store.trackDelete(this);
        store.getAdapter().delete(this);
    }

    @Override
    public String toString() {
        return getTypeName() + " " + id;
    }
}
