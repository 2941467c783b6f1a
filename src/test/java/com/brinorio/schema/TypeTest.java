/*
 * Loads a schema with choice, decimal, integer, date, location and attachment attributes and
 * checks how Item and the attribute types handle them: display text, protobuf serialization and
 * reloading, conversion of script values, and validation. It also builds ObjectTypes and
 * Relationships by hand to check how attribute names resolve.
 */
package com.brinorio.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinorio.Message;
import com.brinorio.ScriptError;
import com.brinorio.UUID;
import com.brinorio.data.Item;
import com.brinorio.data.Location;
import com.brinorio.data.MemoryObjectStore;
import com.brinorio.data.ValidationError;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;

import org.junit.Test;
import org.mozilla.javascript.Context;

public class TypeTest {
    /**
     * colours uses integer option codes 1 and 4, tags uses the string codes a and b, and size
     * allows only 2.
     */
    static final String SCHEMA = "<schema><object name='thing' display='{colours} / {tags} / {price}'>"
            + "<attribute name='colours' type='multiple-choice'><option value='1'>Red</option><option value='4'>Blue</option></attribute>"
            + "<attribute name='tags' type='multiple-choice-text'><option value='a'>Alpha</option><option value='b'>Beta</option></attribute>"
            + "<attribute name='size' type='single-choice'><option value='2'>Small</option></attribute>"
            + "<attribute name='price' type='decimal'/><attribute name='count' type='integer'/><attribute name='when' type='date'/>"
            + "<attribute name='where' type='location'/><attribute name='photo' type='attachment'/></object></schema>";

    static Schema schema(String xml) throws IOException {
        return Schema.load(new ByteArrayInputStream(xml.getBytes()));
    }

    @Test
    public void choiceAndDecimalValuesGoToProtobufAndTextAndBack() throws Exception {
        ObjectType type = schema(SCHEMA).getObjectType("thing");
        // The store has no schema; the item gets its type directly.
        Item item = new Item(new MemoryObjectStore(null), type);
        // create(4, 1) displays as "Red, Blue", and "x" matches no option and is left out of the
        // display.
        item.set("colours", MultipleChoiceIntegerType.create(4, 1));
        item.set("tags", MultipleChoiceStringType.create("b", "x"));
        item.set("price", 2.5);
        item.set("when", new Date(1000));
        item.set("where", new Location(1, 2, 3f, 4f, 5f, 6000));
        item.set("photo", UUID.create());
        assertEquals("Red, Blue / Beta / 2.5", item.getDisplay());
        assertEquals("2.35", type.getAttributeType("price").format(2.345f, ".2f"));

        Message.Item.Builder message = Message.Item.newBuilder();
        // Only pending attribute updates are serialized. The first, colours, is sent as a SET
        // value.
        item.serializeAttributes(item.getAttributeUpdates(), message);
        assertEquals(Message.Value.Type.SET, message.getAttribute(0).getValue().getType());
        Item copy = new Item(null, UUID.create(), type, 0, 0);
        // The copy, which has no store, rebuilds every value from the message. The location is
        // checked only through its timestamp.
        copy.updateAttributes(message.build());
        for (String name : new String[] {"colours", "tags", "price", "when", "photo"}) {
            assertEquals(name, item.get(name), copy.get(name));
        }
        assertEquals(6000, ((Location) copy.get("where")).getTimestamp());
    }

    @Test
    public void checkTypeConvertsScriptValuesAndRejectsOthers() throws Exception {
        ObjectType type = schema(SCHEMA).getObjectType("thing");
        Item item = new Item(new MemoryObjectStore(null), type);
        // Script numbers arrive as doubles and are stored as integer 3.
        item.set("count", 3.0);
        assertEquals(3, item.get("count"));
        Context cx = Context.enter();
        try {
            // A JavaScript Date needs an entered Rhino Context, which the finally always exits. It
            // is stored as a java.util.Date.
            item.set("when", cx.evaluateString(cx.initStandardObjects(), "new Date(5000)", "test", 1, null));
        } finally {
            Context.exit();
        }
        assertEquals(new Date(5000), item.get("when"));
        // Text for an integer and any value for an unknown attribute both raise ScriptError.
        for (String name : new String[] {"count", "nothing"}) {
            try {
                item.set(name, "text");
                fail(name);
            } catch (ScriptError expected) {
            }
        }
    }

    @Test
    public void attributeLookupOrder() {
        // car gets an explicit owner_id, a relationship owner with foreign name cars, and a
        // relationship driver with none. Only owner gets the foreign side.
        ObjectType owner = new ObjectType("owner", null);
        ObjectType car = new ObjectType("car", null);
        Variable ownerId = new Variable("owner_id", Primitive.INTEGER);
        car.addAttribute(ownerId);
        Relationship rel = new Relationship(car, owner, "owner", "cars");
        car.addRelationship(rel);
        car.addRelationship(new Relationship(car, owner, "driver", null));
        owner.addForeignRelationship(rel);

        // The explicit owner_id attribute is returned as is. The driver relationship shows that a
        // relationship also derives a '<name>_id' lookup, which is read-only.
        assertEquals(ownerId, car.getAttribute("owner_id"));
        assertEquals(owner, car.getAttribute("owner").getType());
        assertTrue(car.getAttribute("driver_id").isRelationshipId());
        assertFalse(car.isWritable("driver_id"));
        // A foreign relationship shows up as a read-only query.
        assertTrue(owner.getAttribute("cars").isQuery());
        assertFalse(owner.isWritable("cars"));
        assertNull(car.getAttribute("colour"));
        // hasAttribute counts plain attributes, not relationship names.
        assertFalse(car.hasAttribute("owner"));
    }

    @Test
    public void variableValidation() throws Exception {
        ObjectType type = schema(SCHEMA).getObjectType("thing");
        Variable size = type.getAttribute("size");
        // null passes, 2 is an option, and 3 is INVALID.
        assertTrue(size.validate(null).isEmpty());
        assertTrue(size.validate(2).isEmpty());
        assertEquals(ValidationError.ValidationType.INVALID, size.validate(3).get(0).getType());
        assertEquals(1, type.getAttribute("count").validate("3").size());
        // Option 2 does not exist for colours, which gives one error.
        assertEquals(1, type.getAttribute("colours").validate(MultipleChoiceIntegerType.create(1, 2)).size());
        assertTrue(type.getAttribute("tags").validate(MultipleChoiceStringType.create("a")).isEmpty());
        try {
            // An unknown attribute type fails loading with IOException.
            schema("<schema><object name='a'><attribute name='b' type='money'/></object></schema>");
            fail();
        } catch (IOException expected) {
        }
    }
}
