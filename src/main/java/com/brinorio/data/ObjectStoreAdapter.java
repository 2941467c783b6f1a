/*
 * Backend contract that an ObjectStore uses to run queries, save and delete items, and keep
 * relationships, each of which links a right item to one left item. Besides its abstract
 * operations, it builds the query for all right items of a left item and routes relationship
 * setting.
 */
package com.brinorio.data;

import com.brinorio.UUID;
import com.brinorio.schema.Relationship;

public abstract class ObjectStoreAdapter {
    public abstract DataSet execute(Query query);

    public abstract void save(Item object);

    public abstract Item getLeft(Relationship relationship, Item right);

    public final Query getAllRight(Relationship relationship, Item left) {
        // Matches items of the relationship's object type whose left id equals the given item's
        // id.
        return new Query(this, relationship.getObjectType()).filterForeign(left.getId(), relationship);
    }

    public abstract void clearRelationship(String relationship, Item object);

    public void setRelationship(String relationship, Item foreign, Item object) {
        // A null foreign item clears the relationship instead of setting it.
        if (foreign == null) {
            clearRelationship(relationship, object);
        } else {
            setRelationship(relationship, foreign.getId(), object);
        }
    }

    public void setRelationship(String relationship, UUID left, Item right) {
        // Propagation is on unless the four-argument form is called directly.
        setRelationship(relationship, left, right, true);
    }

    public abstract void setRelationship(String relationship, UUID left, Item right, boolean propagate);

    public abstract void clearLeftRelationships(Item object);

    public abstract ObjectStore getStore();

    public abstract void delete(Item object);
}
