package com.brinorio.rhino;

import com.brinorio.data.ObjectStore;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * Represents a running instance of an Application.  Manages the stores for the application.
 */
public class ApplicationInstance {

    /**
     * The datastore
     */
    protected ObjectStore store;

    /**
     * The application
     */
    protected Application application;

    /**
     * The temporary datastore
     */
    protected ObjectStore temporaryStore;

    public ApplicationInstance(Application application, ObjectStore store,
                               ObjectStore temporaryStore) {
        this.store = store;
        this.application = application;
        this.temporaryStore = temporaryStore;
    }

    /**
     * @return the application
     */
    public Application getApplication() {
        return application;
    }

    /**
     * @return the object store for the application instance
     */
    public ObjectStore getStore() {
        return store;
    }

    /**
     * @return the temporary object store for the application instance
     */
    public ObjectStore getTemporaryStore() {
        return temporaryStore;
    }

    public Context enterContext() {
        // Context.enter binds a context to the current thread, and each call needs a matching
        // Context.exit on that thread.
        Context context = Context.enter();
        Environment.setupContext(context);
        return context;
    }

    /**
     * Builds a scope suitable for executing an Environment.  Includes default Rhino stuff
     * plus the Embark stuff (stores etc.).
     *
     * @return the new scope
     */
    public Scriptable createScope() {
        Scriptable scope;
        try {
            // Entering inside the try makes finally exit the context even when scope setup throws.
            Context context = enterContext();
            scope = Environment.createDefaultScope(context);

            Environment.addStoreScopes(scope, store);
            // The same temporary store is exposed under two names, "TempStore" and "TempDB".
            Environment.addStoreScopes(scope, "TempStore", getTemporaryStore());
            Environment.addStoreScopes(scope, "TempDB", getTemporaryStore());
            Environment.addApplicationScopes(scope, application);
        } finally {
            // The scope built here is returned after the context exits.
            Context.exit();
        }
        return scope;
    }

}
