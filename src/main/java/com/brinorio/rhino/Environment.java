/*
 * Sets up Rhino contexts and scopes for scripts: setupContext configures interpretation,
 * createDefaultScope adds the standard objects and four native helper functions, addStoreScopes
 * exposes an ObjectStore as a global, and addApplicationScopes evaluates app.js into the scope.
 * The helpers perform nothing themselves; each returns a Flow object wrapped for JavaScript, which
 * the code running the script then acts on. runScript needs a Context entered on the current
 * thread, since it uses Context.getCurrentContext.
 */
package com.brinorio.rhino;

import com.brinorio.data.ObjectStore;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * Builds the scopes scripts run in: standard objects, the flow helpers, the stores and app.js.
 */
public class Environment {

    public static void setupContext(Context context) {
        // Level -1 makes Rhino interpret scripts rather than compile them to JVM bytecode, which
        // Android cannot load.
        context.setOptimizationLevel(-1);
        context.setLanguageVersion(Context.VERSION_ES6);
    }

    /** Standard objects plus link(path, args...), dismiss(returnTo), openUrl(uri), http(method, url, body, callback). */
    public static Scriptable createDefaultScope(Context context) {
        Scriptable scope = context.initStandardObjects();
        for (String name : new String[] {"link", "dismiss", "openUrl", "http"}) {
            addHelper(scope, name);
        }
        return scope;
    }

    public static void addStoreScopes(Scriptable scope, ObjectStore store) {
        addStoreScopes(scope, "DB", store);
    }

    public static void addStoreScopes(Scriptable scope, String name, ObjectStore store) {
        // javaToJS wraps the store so scripts call its public Java methods directly.
        ScriptableObject.putProperty(scope, name, Context.javaToJS(store, scope));
    }

    /** Runs the application's app.js, if it has one, in the scope. */
    public static void addApplicationScopes(Scriptable scope, Application application) {
        try {
            runScript(scope, application, "app.js");
        } catch (IOException e) {
            throw new RuntimeException("Unable to load app.js", e);
        }
    }

    /** Runs a script file of the application in the scope, on the current context; a missing file is skipped. */
    public static void runScript(Scriptable scope, Application application, String name) throws IOException {
        Reader script = application.getScript(name);
        if (script != null) {
            try {
                // Errors report the file name and count lines from 1.
                Context.getCurrentContext().evaluateReader(scope, script, name, 1, null);
            } finally {
                // Closed even when evaluation throws.
                script.close();
            }
        }
    }

    private static void addHelper(Scriptable scope, final String name) {
        ScriptableObject.putProperty(scope, name, new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                // Padded to at least four slots so the fixed indexes below read null instead of
                // throwing when a script passes fewer arguments; http("GET", url) gets a null body
                // and callback.
                Object[] a = new Object[Math.max(args.length, 4)];
                for (int i = 0; i < args.length; i++) {
                    // JavaScript undefined becomes null; other values are converted to Java
                    // objects.
                    a[i] = args[i] instanceof Undefined ? null : Context.jsToJava(args[i], Object.class);
                }
                Flow flow;
                if (name.equals("link")) {
                    // Everything after the path forms the argument list; Math.max keeps link()
                    // with no arguments valid, giving an empty list and a null path.
                    List<Object> arguments = new ArrayList<Object>(Arrays.asList(a).subList(1, Math.max(args.length, 1)));
                    flow = new LinkFlow((String) a[0], arguments, null, false);
                } else if (name.equals("dismiss")) {
                    flow = new LinkFlow((String) a[0], null, null, true);
                } else if (name.equals("openUrl")) {
                    flow = new ExternalUriAdapter.ExternalUriAction((String) a[0]);
                } else {
                    // Any other name is http, taking method, url, body and callback in that order.
                    flow = new HttpCall((String) a[0], (String) a[1], (String) a[2], (String) a[3]);
                }
                return Context.javaToJS(flow, scope);
            }
        });
    }
}
