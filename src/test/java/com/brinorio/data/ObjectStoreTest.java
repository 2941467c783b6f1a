/*
 * Runs the same checks against an SQLite-backed store and an in-memory store: saving items and
 * reading them back through filtered, sorted and limited queries and relationship queries;
 * collapsing local changes into one outgoing CRUD message; and applying downloaded items. The
 * anonymous SyncInterface ignores full sync and upload, and only records each enqueued message in
 * the sent list, so the tests can inspect what storeAndForward queued. Robolectric supplies the
 * Android application context that SQLiteStore needs.
 */
package com.brinorio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brinorio.Message;
import com.brinorio.UUID;
import com.brinorio.query.BoundExpression;
import com.brinorio.query.Parser;
import com.brinorio.remote.SyncInterface;
import com.brinorio.schema.Primitive;
import com.brinorio.schema.Schema;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObjectStoreTest {
    /**
     * Person belongs to company with foreign name 'people', which gives every company a 'people'
     * query attribute. Person's display reaches through that relationship to company.name, and
     * sort='name' is why getAll("person") comes back in name order.
     */
    static final String SCHEMA = "<schema><object name='company' display='{name}'><attribute name='name' type='text'/></object>"
            + "<object name='person' display='{name} ({company.name})' sort='name'><attribute name='name' type='text'/>"
            + "<attribute name='age' type='integer'/><belongs-to name='company' type='company' foreign-name='people'/></object></schema>";

    /**
     * Each test asserts an exact count here, so it is cleared between the two store runs of one
     * test.
     */
    private final List<Message.CRUD> sent = new ArrayList<Message.CRUD>();
    private final SyncInterface sync = new SyncInterface() {
        public void fullSync() {
        }

        public void uploadData() {
        }

        public void enqueue(Message.StfMessage.Type type, MessageLite message, boolean upload) {
            // Casts every enqueued message to a CRUD, and ignores the type and the upload flag.
            sent.add((Message.CRUD) message);
        }
    };

    static Schema schema() throws Exception {
        return Schema.load(new ByteArrayInputStream(SCHEMA.getBytes("UTF-8")));
    }

    /**
     * Each call builds a new SQLiteStore over the same Robolectric application. checkQueries
     * writes through one instance and reads through another, so the test expects the data to be
     * visible across instances.
     */
    private SQLiteStore sqlite() throws Exception {
        return new SQLiteStore(schema(), RuntimeEnvironment.getApplication());
    }

    /**
     * Joins the 'name' values with spaces and trims the trailing one; an empty result gives "".
     */
    private static String names(Iterable<Item> items) {
        String names = "";
        for (Item item : items) {
            names += item.get("name") + " ";
        }
        return names.trim();
    }

    /**
     * The company is set only when given, so people saved with null have no relationship at all.
     */
    private static Item save(ObjectStore store, String type, String name, Item company) throws Exception {
        Item item = store.create(type, null);
        item.set("name", name);
        if (company != null) {
            item.set("company", company);
        }
        item.save();
        return item;
    }

    @Test
    public void savedItemsComeBackFromFilteredSortedLimitedQueries() throws Exception {
        SQLiteStore store = sqlite();
        checkQueries(store, sqlite());
        MemoryObjectStore memory = new MemoryObjectStore(schema());
        checkQueries(memory, memory);
    }

    /**
     * The loop saves Dan 50, Ann 40, Bob 30 and Cat 20, and only the even indexes (Dan, Bob)
     * belong to Acme. Each person is saved twice, so the age is an update to an existing item.
     */
    private void checkQueries(ObjectStore store, ObjectStore reader) throws Exception {
        Item acme = save(store, "company", "Acme", null);
        String[] names = {"Dan", "Ann", "Bob", "Cat"};
        for (int i = 0; i < names.length; i++) {
            Item person = save(store, "person", names[i], i % 2 == 0 ? acme : null);
            person.set("age", 50.0 - 10 * i);
            person.save();
        }
        assertEquals("Ann Bob Cat Dan", names(reader.getAll("person")));
        // With age <= 40, Ann (contains 'A'), Cat (contains 'a') and Bob (starts with 'B') all
        // match, so both text operators ignore case. Sorted by age this gives Cat 20, Bob 30, Ann
        // 40, and the limit of 2 keeps Cat and Bob.
        BoundExpression filter = new BoundExpression(
                Parser.parse(reader.getObjectType("person"), "age <= ? and (name contains ? or name starts with ?)"), 40, "A", "b");
        assertEquals("Cat Bob", names(reader.getAll("person").filter(filter).sort("age").limit(2)));

        Item company = reader.get("company", acme.getId());
        // Reverse query over the belongs-to: Dan and Bob, sorted by name.
        assertEquals("Bob Dan", names(((Query) company.get("people")).sort("name")));
        // A relationship is compared with the id's string form. Dan is excluded by age, which
        // leaves only Bob.
        Item bob = reader.getAll("person").filter(new BoundExpression(
                Parser.parse(reader.getObjectType("person"), "company = ? and age < ?"), acme.getId().toString(), 40)).iterator().next();
        assertEquals("Bob (Acme)", bob.getDisplay());
    }

    @Test
    public void storeAndForwardSendsOneCrudOfAllChanges() throws Exception {
        checkStoreAndForward(sqlite());
        sent.clear();
        checkStoreAndForward(new MemoryObjectStore(schema()));
    }

    /**
     * Ann is created with a company, then updated and unlinked, and Acme is deleted, all before
     * one forward. The second storeAndForward must add nothing. The CRUD keeps Ann's create and
     * her later update as separate entries, and it keeps both the add and the clear of her
     * company.
     */
    private void checkStoreAndForward(ObjectStore store) throws Exception {
        Item acme = save(store, "company", "Acme", null);
        Item ann = save(store, "person", "Ann", acme);
        ann.set("age", 31.0);
        ann.set("company", null);
        ann.save();
        store.get("company", acme.getId()).delete();
        store.storeAndForward(sync);
        store.storeAndForward(sync);

        assertEquals(1, sent.size());
        Message.CRUD crud = sent.get(0);
        assertEquals(2, crud.getCreateCount());
        assertEquals("Ann", crud.getCreate(1).getAttribute(0).getValue().getStringValue());
        assertEquals(1, crud.getUpdateCount());
        // The update lists only the changed attribute. Its value, set as 31.0, goes out as an
        // integer.
        assertEquals("age", crud.getUpdate(0).getAttribute(0).getName());
        assertEquals(31, crud.getUpdate(0).getAttribute(0).getValue().getIntValue());
        assertEquals(acme.getId(), UUID.from(crud.getDelete(0).getId().toByteArray()));
        assertEquals(acme.getId(), UUID.from(crud.getAdd(0).getLeft().toByteArray()));
        assertEquals("company", crud.getClear(0).getName());
        assertEquals(ann.getId(), UUID.from(crud.getClear(0).getRight().toByteArray()));
        assertNull(store.get("company", acme.getId()));
    }

    @Test
    public void updateAppliesADownloadedItemAndItsRelationships() throws Exception {
        checkUpdate(sqlite());
        checkUpdate(new MemoryObjectStore(schema()));
    }

    /**
     * Forwarding Acme first puts one message in sent. After both downloads are applied, the count
     * is still 1, so the downloaded changes queue nothing outgoing. The list is cleared at the end
     * for the next store's run.
     */
    private void checkUpdate(ObjectStore store) throws Exception {
        Item acme = save(store, "company", "Acme", null);
        store.storeAndForward(sync);
        UUID id = UUID.create();
        Message.Item.Builder data = Message.Item.newBuilder().setId(ByteString.copyFrom(id.getBytes())).setType("person")
                .addAttribute(Message.Attribute.newBuilder().setName("name").setValue(Primitive.STRING.toPb("Zed")))
                .addRelationship(Message.Relationship.newBuilder().setName("company")
                        .setLeft(ByteString.copyFrom(acme.getId().getBytes())));
        store.update("person", id, data.build(), 7, 0);

        Item zed = store.get("person", id);
        assertEquals("Zed (Acme)", zed.getDisplay());
        // The Item fetched before the download still sees Zed, so 'people' is evaluated when read.
        assertEquals("Zed", names((Query) acme.get("people")));

        // The same item without relationships removes the company link on both sides.
        store.update("person", id, data.clearRelationship().build(), 8, 0);
        assertNull(store.get("person", id).get("company"));
        assertEquals(0, ((Query) store.get("company", acme.getId()).get("people")).size());
        store.storeAndForward(sync);
        assertEquals(1, sent.size());
        sent.clear();
    }
}
