/*
 * Builds one ApplicationInstance from the installed sample application, with an SQLite store and
 * an in-memory temp store, and drives ViewInstances over its views or over views parsed from
 * inline XML. Covers script functions that return LinkFlows, view XML parsing, reading and writing
 * nested variable paths, hide conditions, labels, watchers, and the script scope. Everything below
 * about the main and person views depends on the sample application's own view and script.
 */
package com.brinorio.rhino.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brinorio.Evaluator;
import com.brinorio.ExpressionWatcher;
import com.brinorio.ScriptError;
import com.brinorio.android.ApplicationSync;
import com.brinorio.android.ApplicationSyncTest;
import com.brinorio.data.Item;
import com.brinorio.data.MemoryObjectStore;
import com.brinorio.data.ObjectStore;
import com.brinorio.data.SQLiteStore;
import com.brinorio.rhino.Application;
import com.brinorio.rhino.ApplicationInstance;
import com.brinorio.rhino.LinkFlow;
import com.brinorio.rhino.FunctionCall;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.Primitive;
import com.brinorio.schema.QueryType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewInstanceTest {
    private Application app;
    private ObjectStore store;
    private MemoryObjectStore temp;
    private ApplicationInstance instance;

    /**
     * Runs before every test, so each test starts from a freshly installed sample and new stores.
     */
    @Before
    public void setUp() throws Exception {
        ApplicationSyncTest.installSample(RuntimeEnvironment.getApplication(), "1");
        app = ApplicationSync.loadApplication(RuntimeEnvironment.getApplication(), null);
        store = new SQLiteStore(app.getSchema(), RuntimeEnvironment.getApplication());
        temp = new MemoryObjectStore(app.getSchema());
        instance = new ApplicationInstance(app, store, temp);
    }

    /**
     * Parses XML as a view named "test", which is why its path is "/test".
     */
    private View parse(String xml) throws IOException {
        return new XmlViewParser(app).loadView("test", new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    /**
     * initialize must run before the view's variables, such as count, are read.
     */
    @Test
    public void scriptFunctionSavesItemAndReturnsLinkFlow() throws Exception {
        ViewInstance main = new ViewInstance(instance, app.getMainView());
        main.initialize();
        assertTrue(main.isInitialized());
        assertEquals(0, main.get("count"));
        main.evaluate("person.name", "Ann");

        // save persists the bound person and links to "/person" with that item. It then replaces
        // the view's person with a new unpersisted item and bumps count, which the title reflects.
        LinkFlow flow = (LinkFlow) main.execute(new FunctionCall("save"));
        assertEquals("/person", flow.getViewPath());
        assertFalse(flow.isDismissLink());
        Item saved = (Item) flow.getArguments().get(0);
        assertTrue(saved.isPersisted());
        assertEquals("Ann", store.getAll("person").execute().iterator().next().get("name"));
        assertEquals(1, main.get("count"));
        assertFalse(((Item) main.get("person")).isPersisted());
        assertEquals("People (1)", main.getTitle());

        // The person view gets its item by setting the variable directly. Its title is the
        // person's name, 'back' yields a dismiss link, and an unknown function raises ScriptError.
        ViewInstance person = new ViewInstance(instance, app.getView(flow.getViewPath()));
        person.set("person", saved);
        assertEquals("Ann", person.getTitle());
        assertTrue(((LinkFlow) person.execute(new FunctionCall("back"))).isDismissLink());
        try {
            person.execute(new FunctionCall("nothing"));
            throw new AssertionError("no ScriptError");
        } catch (ScriptError expected) {
        }
    }

    @Test
    public void viewWithVariablesAndParametersParses() throws Exception {
        // Params keep declaration order and exclude var. The type strings map to an ObjectType, a
        // QueryType for 'query:person' and Primitive.INTEGER. The top level holds the group and
        // the columns.
        View view = parse("<view title='T'><param name='who' type='person'/><var name='n' type='integer'/>"
                + "<param name='all' type='query:person'/><group><text-input bind='who.name'/></group>"
                + "<columns><button label='b' link='/main' args='who, n' on-complete='done'/></columns></view>");
        assertEquals("/test", view.getPath());
        assertEquals(Arrays.asList("who", "all"), view.getParameters());
        assertEquals(app.getSchema().getObjectType("person"), view.getVariableType("who"));
        assertTrue(view.getVariableType("all") instanceof QueryType);
        assertSame(Primitive.INTEGER, view.getVariableType("n"));
        List<ViewItem> items = ((ItemGroup) view.getContent()).getChildren();
        assertEquals(2, items.size());
        ViewItem input = ((ItemGroup) items.get(0)).getChildren().get(0);
        assertTrue(input instanceof TextInputItem);
        assertEquals("who.name", input.getBinding());
        ButtonItem button = (ButtonItem) ((ColumnGroup) items.get(1)).getChildren().get(0);
        // Cids grow in document order, so the nested button gets a larger one than the earlier
        // input.
        assertTrue(button.getCid() > input.getCid());

        ViewInstance vi = new ViewInstance(instance, view);
        Item who = store.create("person", null);
        vi.set("who", who);
        // The 3.0 comes back in the link arguments as integer 3, and on-complete becomes the
        // flow's onDismiss.
        vi.set("n", 3.0);
        LinkFlow flow = vi.createLinkAction(button.getLink());
        assertEquals(Arrays.<Object>asList(who, 3), flow.getArguments());
        assertEquals("done", flow.getOnDismiss());
        try {
            // An unknown element fails the whole parse with IOException.
            parse("<view><bogus/></view>");
            throw new AssertionError("no IOException");
        } catch (IOException expected) {
        }
    }

    @Test
    public void evaluateAndSetAlongNestedPaths() throws Exception {
        // Writing through a null object raises ScriptError, while reading through it gives null.
        View view = parse("<view><var name='who' type='person'/><var name='n' type='integer'/></view>");
        ViewInstance vi = new ViewInstance(instance, view);
        try {
            vi.evaluate("who.name", "Bo");
            throw new AssertionError("no ScriptError");
        } catch (ScriptError expected) {
        }
        assertNull(vi.evaluate("who.name"));
        assertFalse(Evaluator.isWritable(vi, "who.name"));
        // Once who is set, the path becomes writable. Unknown attributes and unknown variables
        // stay unwritable.
        vi.set("who", store.create("person", null));
        vi.evaluate("who.name", "Bo");
        assertEquals("Bo", vi.evaluate("who.name"));
        assertTrue(Evaluator.isWritable(vi, "who.name"));
        assertFalse(Evaluator.isWritable(vi, "who.nope"));
        assertFalse(vi.isWritable("nope"));
        // getVariable resolves a path statically from the view type; an integer has no 'name', so
        // it gives null.
        assertSame(Primitive.STRING, Evaluator.getVariable(vi.getType(), "who.name").getType());
        assertNull(Evaluator.getVariable(vi.getType(), "n.name"));
        try {
            vi.evaluate("n", "text");
            throw new AssertionError("no ScriptError");
        } catch (ScriptError expected) {
        }
    }

    @Test
    public void hideConditionLabelsAndWatches() throws Exception {
        // hide-if uses script truthiness: unset n and 0 are false, and 2 is true.
        View view = parse("<view><var name='n' type='integer'/>"
                + "<info label='n is {n}' hide-if='n'/><info hide-if='!n'/></view>");
        ViewInstance vi = new ViewInstance(instance, view);
        List<ViewItem> items = ((ItemGroup) view.getContent()).getChildren();
        final List<Object> seen = new ArrayList<Object>();
        // Both sets to 0 and 2 happen before the first tick, and the watcher is called once with
        // 2. The second tick has no change and adds nothing.
        vi.watch("n", new ExpressionWatcher() {
            public void changed(Object value) {
                seen.add(value);
            }
        });
        assertFalse(items.get(0).isHidden(vi));
        assertTrue(items.get(1).isHidden(vi));
        vi.set("n", 0);
        assertFalse(items.get(0).isHidden(vi));
        vi.set("n", 2);
        assertTrue(items.get(0).isHidden(vi));
        assertFalse(items.get(1).isHidden(vi));
        assertEquals("n is 2", items.get(0).getLabel(vi));
        vi.nextTick();
        vi.nextTick();
        assertEquals(Arrays.<Object>asList(2), seen);
    }

    @Test
    public void createScopeExposesStoresAndAppScript() throws Exception {
        // DB wraps the main store, TempDB and TempStore both wrap the temp store, and countOf is a
        // function.
        Scriptable scope = instance.createScope();
        assertSame(store, ((Wrapper) ScriptableObject.getProperty(scope, "DB")).unwrap());
        assertSame(temp, ((Wrapper) ScriptableObject.getProperty(scope, "TempDB")).unwrap());
        assertSame(temp, ((Wrapper) ScriptableObject.getProperty(scope, "TempStore")).unwrap());
        assertTrue(ScriptableObject.getProperty(scope, "countOf") instanceof Function);
    }
}
