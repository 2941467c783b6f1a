/*
 * Holds one open view's variable values and builds its Rhino scope on first use. Java code sets
 * values through set or evaluate, which run each value through the variable's Type.checkType. The
 * scope routes script reads and writes of declared variables to the same map, so scripts and Java
 * share one state. initialize and execute both go through getScope, which loads the view's script
 * once into a scope chained to the application scope. watch and nextTick poll paths for changes,
 * while autoSave and reloadObjects walk the stored objects held in variables.
 */
package com.brinorio.rhino.ui;

import com.brinorio.Evaluable;
import com.brinorio.Evaluator;
import com.brinorio.ExpressionWatcher;
import com.brinorio.ScriptError;
import com.brinorio.UUID;
import com.brinorio.data.Item;
import com.brinorio.data.Query;
import com.brinorio.rhino.ApplicationInstance;
import com.brinorio.rhino.Environment;
import com.brinorio.rhino.Flow;
import com.brinorio.rhino.FunctionCall;
import com.brinorio.rhino.LinkFlow;
import com.brinorio.schema.Type;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;

/**
 * A view with its values, and its script's scope. Values are read and written by name or dotted
 * path; scripts see each variable by its name, and the instance itself as `view`.
 */
public class ViewInstance implements Evaluable {
    private ApplicationInstance applicationInstance;
    private View view;
    /**
     * Variable values by name; the scope's get and put use this same map, so a value set from Java
     * is what a script reads next.
     */
    private Map<String, Object> values = new HashMap<String, Object>();
    private String tag;
    private boolean initialized;
    /**
     * Null until getScope first succeeds, then reused for every later call.
     */
    private Scriptable scope;
    /**
     * Kept so that getScope can publish it as `user` when the scope is built after setUser was
     * called.
     */
    private Item user;
    /**
     * Each entry is {path, ExpressionWatcher, last seen value}; nextTick compares against the
     * third slot and replaces it.
     */
    private List<Object[]> watches = new ArrayList<Object[]>();

    public ViewInstance(ApplicationInstance applicationInstance, View view) {
        this.applicationInstance = applicationInstance;
        this.view = view;
    }

    public View getView() {
        return view;
    }

    public ApplicationInstance getApplicationInstance() {
        return applicationInstance;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    @Override
    public Object evaluate(String path) {
        return Evaluator.evaluate(this, path);
    }

    @Override
    public void evaluate(String path, Object value) throws ScriptError {
        // A bare name is set directly, with the type check and the unknown-name error; a dotted
        // path such as "order.total" is left to Evaluator to walk.
        if (path.indexOf('.') < 0) {
            setChecked(path, value);
        } else {
            Evaluator.evaluate(this, path, value);
        }
    }

    @Override
    public Type getType() {
        return view.getType();
    }

    @Override
    public Object get(String name) {
        return values.get(name);
    }

    /** Sets a variable, turning a script's value into the variable's type; a wrong one is an IllegalArgumentException. */
    @Override
    public void set(String name, Object value) {
        // The scope's put calls set and cannot throw the checked ScriptError, so the error is
        // rethrown unchecked with the same message.
        try {
            setChecked(name, value);
        } catch (ScriptError e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private void setChecked(String name, Object value) throws ScriptError {
        // An unknown name throws instead of adding an entry. checkType converts as needed: a
        // script's Double 3.0 stored into an integer variable becomes Integer 3.
        Type<?> type = view.getVariableType(name);
        if (type == null) {
            throw new ScriptError("No variable `" + name + "` in " + view.getPath());
        }
        values.put(name, type.checkType(value));
    }

    @Override
    public boolean isWritable(String name) {
        return view.getType().isWritable(name);
    }

    /** The stored object from the device store, or else the temporary store. */
    public Item getItem(String typeName, UUID id) {
        Item item = applicationInstance.getStore().get(typeName, id);
        return item != null ? item : applicationInstance.getTemporaryStore().get(typeName, id);
    }

    public String getTitle() {
        return Evaluator.interpolate(view.getTitle(), this);
    }

    /** The watcher is told, at a later nextTick, when the value at the path changes. */
    public void watch(String path, ExpressionWatcher watcher) {
        // The current value is captured now, so nextTick fires only for changes made after watch
        // was called.
        watches.add(new Object[] {path, watcher, evaluate(path)});
    }

    public void nextTick() {
        for (Object[] watch : watches) {
            Object value = evaluate((String) watch[0]);
            // A change from null to a value or back counts; equal values by equals do not fire the
            // watcher.
            if (value == null ? watch[2] != null : !value.equals(watch[2])) {
                watch[2] = value;
                ((ExpressionWatcher) watch[1]).changed(value);
            }
        }
    }

    /**
     * Saves the stored objects in variables, and the stored related objects they hold, that have
     * unsaved changes of their own.
     */
    public void autoSave() {
        for (Object value : values.values()) {
            if (value instanceof Item) {
                for (Item item : ((Item) value).getChangedItems()) {
                    // Changed objects for which isPersisted is false are skipped and are not saved
                    // here.
                    if (item.isPersisted()) {
                        item.save();
                    }
                }
            }
        }
    }

    /**
     * Reads stored objects in variables again from their store, except those with unsaved changes,
     * and makes queries run again.
     */
    public void reloadObjects() {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            // Objects with unsaved changes are kept, so edits are not lost. setValue replaces the
            // value in place, which the map allows during iteration, and the new value skips
            // checkType.
            if (entry.getValue() instanceof Item && ((Item) entry.getValue()).isPersisted()
                    && !((Item) entry.getValue()).hasUnsavedChanges()) {
                Item item = (Item) entry.getValue();
                entry.setValue(item.getObjectStore().get(item.getTypeName(), item.getId()));
            } else if (entry.getValue() instanceof Query) {
                ((Query) entry.getValue()).invalidate();
            }
        }
    }

    /** The enrolled user's object, which scripts see as `user`. */
    public void setUser(Item user) {
        this.user = user;
        // If the scope already exists, the new user has to be pushed into it; otherwise getScope
        // reads the field when it builds the scope.
        if (scope != null) {
            applicationInstance.enterContext();
            try {
                ScriptableObject.putProperty(scope, "user", Context.javaToJS(user, scope));
            } finally {
                Context.exit();
            }
        }
    }

    /** The script scope, for the debugger; null until the view's script has been loaded. */
    public Scriptable getDebug() {
        return scope;
    }

    public LinkFlow createLinkAction(Link link) {
        List<Object> arguments = new ArrayList<Object>();
        // Each argument path is evaluated against this view's values when the link flow is
        // created.
        for (String path : link.getArguments()) {
            arguments.add(evaluate(path));
        }
        return new LinkFlow(link.getViewPath(), arguments, link.getOnComplete(), false);
    }

    /** Runs the script's init() function, if it has one, and marks the instance initialized. */
    public void initialize() throws ScriptError {
        // getScope loads the script first if needed. A script without init is not an error, and
        // the instance is marked initialized either way.
        if (ScriptableObject.getProperty(getScope(), "init") instanceof Function) {
            execute(new FunctionCall("init"));
        }
        initialized = true;
    }

    /**
     * Calls the named script function; returns the Flow it returned, or null. A LinkFlow's
     * arguments are turned into the linked view's parameter types.
     */
    public Flow execute(FunctionCall call) throws ScriptError {
        Scriptable scope = getScope();
        Context context = applicationInstance.enterContext();
        try {
            Object function = ScriptableObject.getProperty(scope, call.getName());
            if (!(function instanceof Function)) {
                throw new ScriptError("No function `" + call.getName() + "` in " + view.getPath());
            }
            Object[] arguments = new Object[call.getArguments().length];
            for (int i = 0; i < arguments.length; i++) {
                arguments[i] = Context.javaToJS(call.getArguments()[i], scope);
            }
            Object result = ((Function) function).call(context, scope, scope, arguments);
            // A Java object returned by the script, such as a LinkFlow from view.createLinkAction,
            // arrives wrapped; unwrapping lets the instanceof checks below see it.
            if (result instanceof Wrapper) {
                result = ((Wrapper) result).unwrap();
            }
            if (result instanceof LinkFlow && !((LinkFlow) result).isDismissLink()) {
                LinkFlow link = (LinkFlow) result;
                View target = view.getApplication().getView(link.getViewPath());
                // Arguments are converted by position against the target's parameters. With two
                // arguments and three parameters, only the first two are converted, and arguments
                // beyond the parameter count stay as they are. A wrong type throws ScriptError.
                for (int i = 0; i < Math.min(link.getArguments().size(), target.getParameters().size()); i++) {
                    Type<?> type = target.getVariableType(target.getParameters().get(i));
                    link.getArguments().set(i, type.checkType(link.getArguments().get(i)));
                }
            }
            // Any result that is not a Flow gives null, including a script function that returns
            // nothing.
            return result instanceof Flow ? (Flow) result : null;
        } catch (IOException e) {
            // The only IOException in this block comes from looking up the target view.
            throw new ScriptError("Unable to open view " + e.getMessage(), e);
        } finally {
            Context.exit();
        }
    }

    private Scriptable getScope() throws ScriptError {
        if (scope == null) {
            applicationInstance.enterContext();
            try {
                // The scope makes each declared variable appear as a script global: has, get and
                // put for those names go to the values map, and other names fall through to
                // ordinary properties.
                ScriptableObject viewScope = new ScriptableObject() {
                    @Override
                    public String getClassName() {
                        return "View";
                    }

                    @Override
                    public boolean has(String name, Scriptable start) {
                        return view.getVariableType(name) != null || super.has(name, start);
                    }

                    @Override
                    public Object get(String name, Scriptable start) {
                        if (view.getVariableType(name) != null) {
                            // The value is wrapped on each read, so the script sees the current
                            // Java value; an unset variable reads as null.
                            return Context.javaToJS(values.get(name), this);
                        }
                        return super.get(name, start);
                    }

                    @Override
                    public void put(String name, Scriptable start, Object value) {
                        if (view.getVariableType(name) != null) {
                            // A script write goes through set, so a value of the wrong type throws
                            // IllegalArgumentException into the script.
                            ViewInstance.this.set(name, Context.jsToJava(value, Object.class));
                        } else {
                            super.put(name, start, value);
                        }
                    }
                };
                // Names not defined here resolve through the application's shared scope.
                viewScope.setPrototype(applicationInstance.createScope());
                ScriptableObject.putProperty(viewScope, "view", Context.javaToJS(this, viewScope));
                ScriptableObject.putProperty(viewScope, "user", Context.javaToJS(user, viewScope));
                // View paths carry a leading slash, so "/main" loads "main.js".
                Environment.runScript(viewScope, view.getApplication(), view.getPath().substring(1) + ".js");
                // The field is assigned only after the script has run, so a failed load leaves it
                // null and the next call retries.
                scope = viewScope;
            } catch (IOException e) {
                throw new ScriptError("Unable to load the script of " + view.getPath(), e);
            } finally {
                Context.exit();
            }
        }
        return scope;
    }
}
