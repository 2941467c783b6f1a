/*
 * Hosts one scripted view as an Android activity, with a tag-retained, headless JavaScriptFragment
 * that holds the ViewInstance and runs its actions. Once the fragment reports the view
 * initialized, the activity builds a WidgetGroup tree from the view's content and keeps it
 * refreshed. Actions and links pass through canNavigate, which requires the fragment to be idle
 * and the `resumed` flag to be set; the fragment's success and failure callbacks store-and-forward
 * data, reload objects and carry out the resulting Flow. Child views are launched with request
 * code 5001, and their results can cascade a close up the stack. While resumed, sync progress
 * broadcasts drive the progress bar and can rebuild the view when the application tag changes.
 */
package com.brinorio.android;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.EmbarkFragmentBackdoor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.brinorio.CodeError;
import com.brinorio.Evaluable;
import com.brinorio.ExpressionWatcher;
import com.brinorio.android.diagnostics.StorageDiagnostic;
import com.brinorio.android.impl.AndroidSyncImplementation;
import com.brinorio.android.ui.ValidationFailure;
import com.brinorio.android.widgets.Widget;
import com.brinorio.android.widgets.WidgetGroup;
import com.brinorio.log.Logger;
import com.brinorio.remote.SyncResult;
import com.brinorio.rhino.Application;
import com.brinorio.rhino.ApplicationInstance;
import com.brinorio.rhino.DevLog;
import com.brinorio.rhino.ExternalUriAdapter;
import com.brinorio.rhino.Flow;
import com.brinorio.rhino.FunctionCall;
import com.brinorio.rhino.HttpCall;
import com.brinorio.rhino.LinkFlow;
import com.brinorio.rhino.ui.Link;
import com.brinorio.rhino.ui.View;
import com.brinorio.rhino.ui.ViewInstance;
import com.brinorio.schema.Type;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.DialogFragment;

/**
 * Acts both as the callback target of its JavaScriptFragment and as the environment that widgets
 * use to reach scope, watches, actions and activity results.
 */
public class ViewActivity extends Activity implements JavaScriptFragment.Callback, WidgetEnvironment {
    protected static final Logger log = Logger.get("ViewActivity");

    private static final DevLog devLog = DevLog.getInstance();

    /**
     * These three sentinels are negative, so they cannot collide with the 0–100 percentages given
     * to updateProgress(int); UNKNOWN is only the starting value of lastProgress, which makes the
     * first update always apply.
     */
    private static int UNKNOWN = -3;
    private static int IDLE = -2;
    private static int BUSY = -1;
    /**
     * Static, so it is shared by every instance of this activity; the synchronize menu item sets
     * it, and reportSyncResult shows a toast only while it is set and then clears it.
     */
    private static boolean manualSync = false;

    private JavaScriptFragment javaScriptFragment;
    private WidgetGroup content;

    /**
     * Keys are request codes as strings, mapped to the claiming widget's item cid, plus
     * "<code>-extra" for an optional extra Bundle; it is written into the saved instance state so
     * a result that arrives after recreation still finds its widget.
     */
    private Bundle claimedCodes = new Bundle();
    private Handler handler = new Handler();
    /**
     * Name of a function to run once the view can navigate again; onActivityResult fills it from a
     * child view's oncomplete value, and performOnDismiss runs it once and clears it.
     */
    private String onDismissAction = null;

    private Toast toast;
    private int lastProgress = UNKNOWN;

    /**
     * Only broadcasts whose state extra equals 2 trigger work, chosen by the action extra: 4 with
     * the synced flag checks for a newer application, 1 reloads data, and 0 reports a user-started
     * sync. The progress bar is updated for every broadcast, and exceptions are logged so that one
     * bad update does not escape onReceive.
     */
    private final BroadcastReceiver updateProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int action = intent.getIntExtra(AndroidSyncImplementation.EXTRA_ACTION, 0);
                int state = intent.getIntExtra(AndroidSyncImplementation.EXTRA_STATE, 0);
                if (state == 2) {
                    if (action == 4) {
                        boolean synced = intent.getBooleanExtra(AndroidSyncImplementation.EXTRA_SYNCED, false);
                        if (synced) {
                            updateApplicationIfChanged(true);
                        }
                    } else if (action == 1) {
                        refreshData();
                    } else if (action == 0) {
                        reportSyncResult();
                    }
                }
                updateProgress();
            } catch (Exception e) {
                log.error(e);
            }
        }
    };
    /**
     * Lets onPause and onDestroy unregister the receiver only when onResume has actually
     * registered it.
     */
    private boolean progressReceiverRegistered;
    /**
     * Collapses repeated nextTick requests into a single pending delayed refresh.
     */
    private boolean queuedTick = false;
    private Toast validationToast = null;
    /**
     * Stays true from the start of validate until a validation pass finds no failures; widgets
     * read it through showValidationErrors() to decide whether to display their errors.
     */
    private boolean showValidationErrors = false;

    /**
     * Error dialogs clear `resumed`; dismissing one sets it again so that navigation and actions
     * work once more.
     */
    private final DialogListener dismissedListener = new DialogListener() {
        @Override
        public void dialogDismissed(DialogFragment dialog) {
            resumed = true;
        }
    };

    /**
     * Gate for canNavigate: set in onResume and on dialog dismissal, and cleared on pause, while
     * an error dialog shows, and after starting a view, closing this one or opening an external
     * URI, so that a second navigation cannot slip in.
     */
    private boolean resumed;

    private JsDebuggerService mBoundService;
    private boolean debuggerBound;
    /**
     * Used only in development mode; on connect it registers the current view instance's debug
     * interface with the debugger service, onResume registers it again, and onDestroy unregisters
     * it.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBoundService = ((JsDebuggerService.LocalBinder) service).getService();
            mBoundService.registerInterface(getViewInstance().getDebug());
        }

        public void onServiceDisconnected(ComponentName className) {
            mBoundService = null;
        }
    };

    /**
     * Callers check the return value and skip the rest of their lifecycle work when ViewCloser has
     * asked this activity to finish.
     */
    private boolean finishIfRequested() {
        if (ViewCloser.shouldClose(this)) {
            finish();
            return true;
        }
        return false;
    }

    private OptionsMenu optionsMenu;

    public ViewActivity() {
        super();
        optionsMenu = new OptionsMenu(this);
    }

    /**
     * Looks up a headless fragment by a tag built from its class name, so JavaScriptFragment maps
     * to "com.brinorio.fragment-com.brinorio.android.JavaScriptFragment". An existing fragment is
     * reused unless forceNew is set; in that case its saved instance state is handed to the new
     * instance, and the removal and the add share one transaction. commit() is asynchronous, but
     * the new instance is returned at once. The class must allow reflective instantiation;
     * reflection failures are rethrown unchecked.
     */
    private <T extends Fragment> T getBackgroundFragment(Class<T> fragmentClass, Bundle arguments, boolean forceNew) {
        String name = "com.brinorio.fragment-" + fragmentClass.getName();
        try {
            FragmentManager manager = getSupportFragmentManager();
            Fragment fragment = manager.findFragmentByTag(name);
            if (fragment == null || forceNew) {
                log.trace("New fragment");
                Fragment.SavedState initialState = null;
                FragmentTransaction transaction = manager.beginTransaction();
                if (fragment != null) {
                    initialState = manager.saveFragmentInstanceState(fragment);
                    transaction.remove(fragment);
                }
                // create the object and initialize it
                fragment = fragmentClass.newInstance();
                fragment.setInitialSavedState(initialState);
                fragment.setArguments(arguments);
                EmbarkFragmentBackdoor.setFragmentId(fragment, -10);
                transaction.add(fragment, name);
                transaction.commit();
            } else {
                log.trace("Existing fragment");
            }
            return fragmentClass.cast(fragment);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Acts only when the value differs from lastProgress. IDLE hides both indicators, and BUSY
     * shows only the indeterminate spinner. A percentage is scaled to Window.PROGRESS_END by
     * multiplying before dividing, so integer math keeps precision: 40 becomes 40 * 10000 / 100 =
     * 4000.
     */
    private void updateProgress(int progress) {
        if (progress != lastProgress) {
            lastProgress = progress;
            if (progress == IDLE) {
                setSupportProgressBarVisibility(false);
                setSupportProgress(android.view.Window.PROGRESS_END);
                setSupportProgressBarIndeterminateVisibility(false);
            } else if (progress == BUSY) {
                setSupportProgressBarVisibility(false);
                setSupportProgress(android.view.Window.PROGRESS_END);
                setSupportProgressBarIndeterminateVisibility(true);
            } else {
                setSupportProgressBarVisibility(true);
                setSupportProgress(progress * android.view.Window.PROGRESS_END / 100);
                setSupportProgressBarIndeterminateVisibility(true);
            }
        }
    }

    /**
     * A sync that is not busy maps to IDLE. A busy sync shows the latest successful result's
     * percentage, unless there is no result or it is exactly 100, in which case only the spinner
     * (BUSY) shows.
     */
    private void updateProgress() {
        AndroidSyncImplementation.SyncState syncState = AndroidSyncImplementation.getState();
        if (syncState.isBusy()) {
            SyncResult result = syncState.getLatestSuccessfulResult();
            if (result != null && result.getProgress() != 100) {
                updateProgress(result.getProgress());
            } else {
                updateProgress(BUSY);
            }
        } else {
            updateProgress(IDLE);
        }
    }

    /**
     * After a user-started sync, a complete sync with an empty queue reports success. An empty
     * queue with an incomplete sync reports a failed sync, and any queued items left report a
     * failed upload. The flag is then cleared so background syncs stay silent.
     */
    private void reportSyncResult() {
        if (manualSync) {
            boolean queueEmpty = StorageDiagnostic.getTotalQueueSize(this) == 0;
            if (AndroidSyncImplementation.getState().isComplete() && queueEmpty) {
                toastValidation("Data synchronized");
            } else if (queueEmpty) {
                toastValidation("Failed to synchronize data");
            } else {
                toastValidation("Failed to upload data");
            }

            manualSync = false;
        }
    }

    /**
     * Saves the window hierarchy state for loadUI to restore after the rebuild. Clearing content
     * makes isInitialized false, so refreshes and lifecycle forwarding stop until the new fragment
     * calls onViewInitialized.
     */
    private void reloadView() {
        state = getWindow().saveHierarchyState();
        content = null;
        loadJavaScriptFragment(true);
    }

    /**
     * Checked only for the main view or in development mode. A null current tag, or a null latest
     * application, means no reload; otherwise differing tags mean the installed application has
     * changed.
     */
    private boolean shouldReloadView() throws IOException, CodeError {
        if (isMainView() || Env.getSettings(this).isDevelopmentMode()) {
            String currentTag = getApplicationInstance().getApplication().getTag();
            if (currentTag != null) {
                Application latest = Env.getApplication(this, null);
                return latest != null && !currentTag.equals(latest.getTag());
            }
        }
        return false;
    }

    /**
     * Returns true only when a reload was started; a failed check shows an error dialog and
     * returns false.
     */
    protected boolean updateApplicationIfChanged(boolean toast) {
        try {
            if (shouldReloadView()) {
                log.trace("Application updated, reloading " + getView());
                if (toast) {
                    toast(R.string.application_updated);
                }
                reloadView();
                return true;
            }
        } catch (Exception e) {
            devLog.error("Failed to load application", e).read();
            showError(R.string.error_loading, e);
        }
        return false;
    }

    private boolean isInitialized() {
        return content != null;
    }

    /**
     * Order matters: the view instance saves first, then the widgets push their values into it,
     * then the store forwards to the sync interface. It needs content to be built.
     */
    public void autoSave() throws IOException {
        getViewInstance().autoSave();
        submitData();
        storeAndForward();
    }

    private void storeAndForward() throws IOException {
        javaScriptFragment.getStore().storeAndForward(Env.getSyncInterface(this));
    }

    /**
     * Used by the action callbacks so that a forwarding failure shows a dialog but still lets the
     * data refresh that follows run.
     */
    private void safeStoreAndForward() {
        try {
            storeAndForward();
        } catch (Exception e) {
            devLog.error("Failed to store and forward", e);
            showError(R.string.error_unknown, e);
        }
    }

    protected void setViewTitle(String title) {
        super.setTitle(title);
    }

    private void refreshData() {
        reloadObjects();
        refreshAll();
    }

    private void reloadObjects() {
        javaScriptFragment.loadUser();
        getViewInstance().reloadObjects();
    }

    /**
     * Does nothing before the widget tree exists; otherwise it updates the title, runs the view
     * instance's tick, then redraws the widgets, reporting any error in a dialog.
     */
    public void refreshAll() {
        if (isInitialized()) {
            setViewTitle(getViewInstance().getTitle());
            try {
                getViewInstance().nextTick();
                content.refresh(getViewInstance());
            } catch (Exception e) {
                devLog.error("Error on refresh", e).read();
                showError(R.string.error_action, e);
            }
        }
    }

    /**
     * The first call posts a refresh 100 ms later, and further calls are dropped until it runs.
     * The flag is cleared before refreshAll, so a refresh may queue the next tick.
     */
    @Override
    public void nextTick() {
        if (!queuedTick) {
            queuedTick = true;
            Runnable tick = new Runnable() {
                @Override
                public void run() {
                    queuedTick = false;
                    refreshAll();
                }
            };
            handler.postDelayed(tick, 100);
        }
    }

    private void pauseAll() {
        if (isInitialized()) {
            content.onPause();
        }
    }

    private void resumeAll() {
        if (isInitialized()) {
            content.onResume();
        }
    }

    private void stopAll() {
        if (isInitialized()) {
            content.onStop();
        }
    }

    @Override
    public Evaluable getScope() {
        return getViewInstance();
    }

    @Override
    public void watch(String expression, ExpressionWatcher watcher) {
        getViewInstance().watch(expression, watcher);
    }

    @Override
    public ApplicationInstance getApplicationInstance() {
        return getViewInstance().getApplicationInstance();
    }

    public View getView() {
        return getViewInstance() == null ? null : getViewInstance().getView();
    }

    /**
     * One Toast is reused, so rapid messages replace each other instead of stacking; null or empty
     * messages are ignored.
     */
    @Override
    public void toastValidation(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        if (validationToast == null) {
            validationToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        } else {
            validationToast.setText(message);
        }
        validationToast.show();
    }

    @Override
    public FragmentActivity getActivity() {
        return this;
    }

    public ViewInstance getViewInstance() {
        return javaScriptFragment == null ? null : javaScriptFragment.getViewInstance();
    }

    /**
     * Every widget-started activity uses 5002, and claimedCodes holds one widget per code, so a
     * newer claim replaces the entry of an older one still waiting for its result.
     */
    @Override
    public void startActivity(Widget widget, Intent intent, Bundle extraData) {
        int requestCode = 5002;
        claimRequestCode(widget, requestCode, extraData);
        startActivityForResult(intent, requestCode);
    }

    /**
     * The stored cid is later passed to content.getChild as the child index when the result comes
     * back.
     */
    @Override
    public void claimRequestCode(Widget widget, int requestCode, Bundle extraData) {
        claimedCodes.putInt("" + requestCode, widget.getItem().getCid());
        if (extraData != null) {
            claimedCodes.putBundle(requestCode + "-extra", extraData);
        }
    }

    private void submitData() {
        content.submitData(getViewInstance());
    }

    public List<ValidationFailure> doValidate() {
        List<ValidationFailure> errors = new ArrayList<ValidationFailure>();
        errors.addAll(content.validate());
        return errors;
    }

    /**
     * The flag is set before validating so widgets render their errors. On failure, the first
     * error is toasted and focus moves to its widget's view, and the flag stays true so errors
     * keep showing while the user edits.
     */
    public boolean validate() {
        boolean valid = true;
        showValidationErrors = true;
        List<ValidationFailure> validationFailures = doValidate();
        if (validationFailures.size() == 0) {
            showValidationErrors = false;
        } else {
            toastValidation(validationFailures.get(0).getError());
            android.view.View fieldView = validationFailures.get(0).getWidget().getView();
            fieldView.getParent().requestChildFocus(fieldView, fieldView);
            valid = false;
        }
        return valid;
    }

    @Override
    public boolean showValidationErrors() {
        return showValidationErrors;
    }

    /**
     * With validate false, validation is skipped and the answer is always true.
     */
    public boolean isValid(boolean validate) {
        return !validate || validate();
    }

    public void performButtonAction(FunctionCall action, boolean validate) {
        try {
            if (isValid(validate)) {
                performAction(action);
            }
        } catch (Exception e) {
            devLog.error("Error in action", e).read();
            showError(R.string.error_action, e);
        }
    }

    public void performLink(Link link, boolean validate) {
        if (isValid(validate)) {
            try {
                LinkFlow action = getViewInstance().createLinkAction(link);
                performFlow(action);
            } catch (Exception e) {
                devLog.error("Error opening link", e).read();
                showError(R.string.error_action, e);
            }
        }
    }

    /**
     * When navigation is blocked, the action is dropped without notice.
     */
    @Override
    public void performAction(FunctionCall action) {
        if (canNavigate()) {
            javaScriptFragment.performAction(action);
        }
    }

    @Override
    public void queueAction(FunctionCall action) {
        javaScriptFragment.queueAction(action);
    }

    @Override
    public void queueOne(String tag, FunctionCall action) {
        javaScriptFragment.queueOne(tag, action);
    }

    /**
     * Reports busy while no fragment exists, so canNavigate is false until the fragment is loaded.
     */
    public boolean isBusy() {
        return javaScriptFragment == null || javaScriptFragment.isBusy();
    }

    public boolean canNavigate() {
        return !isBusy() && resumed;
    }

    /**
     * Still forwards and refreshes, so the screen reflects whatever the failed action changed
     * before it threw.
     */
    @Override
    public void onActionFailed(Exception error) {
        safeStoreAndForward();
        refreshData();
        devLog.error("Failed to perform action", error).read();
        showError(R.string.error_action, error);
    }

    @Override
    public void onActionSuccess(Flow result) {
        safeStoreAndForward();
        refreshData();
        performFlow(result);
    }

    /**
     * When navigation is blocked, nothing runs, including the refresh; a null flow only refreshes.
     */
    public void performFlow(Flow flow) {
        if (canNavigate()) {
            if (flow != null) {
                try {
                    executeFlow(flow);
                } catch (Exception e) {
                    devLog.error("Error performing action", e).read();
                    showError(R.string.error_action, e);
                }
            }
            refreshAll();
        }
    }

    /**
     * For a LinkFlow, data is auto-saved before leaving. A dismiss link closes this view as
     * completed, with the link's view path as returnTo; any other link opens the target view with
     * the link's onDismiss as its oncomplete. Both clear `resumed` to block further navigation
     * until onResume. HTTP calls go to the fragment, and external URI actions open the URI. It
     * returns true only for link flows.
     */
    private boolean executeFlow(Flow flow) throws IOException, CodeError {
        if (flow != null) {
            if (flow instanceof LinkFlow) {
                LinkFlow link = (LinkFlow) flow;
                String onDismiss = link.getOnDismiss();
                autoSave();
                if (link.isDismissLink()) {
                    closeView(true, link.getViewPath());
                    resumed = false;
                    return true;
                }

                try {
                    openView(getApplicationInstance().getApplication().getView(link.getViewPath()), onDismiss, link.getArguments());
                    resumed = false;
                    return true;
                } catch (Exception e) {
                    devLog.error("Unable to open view '" + link.getViewPath() + "'", e).read();
                    showError(R.string.error_action, e);
                    return true;
                }
            } else if (flow instanceof HttpCall) {
                HttpCall call = (HttpCall) flow;
                javaScriptFragment.apiCall(call);
            } else if (flow instanceof ExternalUriAdapter.ExternalUriAction) {
                ExternalUriAdapter.ExternalUriAction action = (ExternalUriAdapter.ExternalUriAction) flow;
                String uri = action.getUri();
                openExternalUri(uri);
            }
        }

        return false;
    }

    /**
     * Navigation stays blocked until dismissedListener sees the dialog closed.
     */
    private void showErrorDialog(ErrorDialogFragment newFragment) {
        newFragment.showDialog(this, dismissedListener);
        resumed = false;
    }

    /**
     * On completion, it passes back the oncomplete this view was opened with, so the parent runs
     * it. Example: A opens B, B opens C, and C closes with returnTo set to A's path. B's path does
     * not match, so B closes with the same returnTo; A matches and runs the oncomplete it attached
     * when opening B.
     */
    public void closeView(boolean completed, String returnTo) {
        Intent data = new Intent();
        if (completed) {
            data.putExtra("com.brinorio.view.oncomplete", getIntent().getStringExtra("com.brinorio.view.oncomplete"));
        }
        data.putExtra("com.brinorio.view.returnto", returnTo);
        setResult(completed ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        finish();
    }

    /**
     * The activity class comes from ImplementationRegistry, looked up by the view's native
     * implementation name, so views can be shown by subclasses.
     */
    private static Class<?> getViewActivity(View view) {
        String nativeImplementation = view.getNativeImplementation();
        return ImplementationRegistry.getImplementation(nativeImplementation);
    }

    public static Intent getMainIntent(android.app.Activity activity, Application app) throws CodeError, IOException {
        return getViewIntent(activity, app.getMainView(), null, null);
    }

    /**
     * Uses request code 5001, which onActivityResult treats as a returning child view.
     */
    public static void openView(android.app.Activity activity, View view, String onComplete, List<Object> arguments) throws IOException, CodeError {
        Intent intent = getViewIntent(activity, view, onComplete, arguments);
        activity.startActivityForResult(intent, 5001);
    }

    /**
     * Arguments are matched to the view's parameters by position, and each is serialized with the
     * parameter's declared type. A count mismatch throws: two parameters and three arguments for
     * /x gives "2 arguments expected for `/x`, received 3". Null arguments skip the check and send
     * an empty parameter bundle.
     */
    public static Intent getViewIntent(android.app.Activity activity, View view, String onComplete, List<Object> arguments) throws IOException, CodeError {
        Intent intent = new Intent(activity, getViewActivity(view));
        intent.putExtra("com.brinorio.view.name", view.getPath());
        intent.putExtra("com.brinorio.view.oncomplete", onComplete);
        intent.putExtra("com.brinorio.application.tag", view.getApplication().getTag());

        Bundle parameterBundle = new Bundle();
        List<String> parameters = view.getParameters();
        if (arguments != null) {
            int n = arguments.size();
            if (n != parameters.size()) {
                throw new CodeError(parameters.size() + " arguments expected for `" + view.getPath() + "`, received " + n);
            }
            for (int i = 0; i < n; i++) {
                String param = parameters.get(i);
                Object arg = arguments.get(i);
                Type type = view.getVariableType(param);
                AndroidSerializer.put(parameterBundle, type, param, arg);
            }
        }
        intent.putExtra("com.brinorio.view.parameters", parameterBundle);
        return intent;
    }

    public void openView(View view, String onComplete, List<Object> arguments) throws IOException, CodeError {
        openView(this, view, onComplete, arguments);
    }

    public void openExternalUri(String uri) {
        resumed = false;
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    /**
     * In development mode, the fragment is told to load the latest application.
     */
    private void loadJavaScriptFragment(boolean forceNew) {
        boolean developmentMode = Env.getSettings(this).isDevelopmentMode();
        Bundle arguments = new Bundle();
        arguments.putBoolean("com.brinorio.android.JavaScriptFragment.LOAD_LATEST_APPLICATION", developmentMode);
        javaScriptFragment = getBackgroundFragment(JavaScriptFragment.class, arguments, forceNew);
    }

    /**
     * Window features have to be requested before content is set, so both calls come before
     * super.onCreate and setContentView. A blank layout shows until the view is initialized.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        log.trace("onCreate()" + (savedInstanceState != null ? " with state" : ""));
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blank);

        if (!finishIfRequested()) {
            loadJavaScriptFragment(false);

            boolean developmentMode = Env.getSettings(this).isDevelopmentMode();
            if (developmentMode) {
                // Connect to the service
                Intent jsDebugger = new Intent(this, JsDebuggerService.class);
                startService(jsDebugger);
                // The service is started first, because binding with flags 0 does not create it.
                debuggerBound = bindService(jsDebugger, mConnection, 0);
            }
        }
    }

    /**
     * A pending onDismiss runs first, then queued data is forwarded, then the widget tree is
     * built.
     */
    @Override
    public void onViewInitialized() {
        log.trace("onViewInitialized() at " + getView());

        try {
            performOnDismiss();
            storeAndForward();
            loadUI();
        } catch (Exception e) {
            devLog.error("Failed to load view", e).read();
            showError(R.string.error_loading_view, e);
        }
    }

    /**
     * If navigation is blocked, the action is kept for onResume to try again; once dispatched, it
     * is cleared so it runs only once.
     */
    private void performOnDismiss() {
        if (canNavigate() && onDismissAction != null) {
            performAction(new FunctionCall(onDismissAction));
            onDismissAction = null;
        }
    }

    protected WidgetGroup createContent() {
        return createContent(R.layout.dsl_layout, R.id.main_container);
    }

    /**
     * Builds the widget tree from the view's content description and attaches it only if the
     * layout has the given container; subclasses can supply other layouts.
     */
    protected WidgetGroup createContent(int layoutId, int containerId) {
        setContentView(layoutId);
        ViewGroup mainContainer = (ViewGroup) findViewById(containerId);

        WidgetGroup container = (WidgetGroup) Widget.construct(this, mainContainer, getView().getContent());

        if (mainContainer != null) {
            mainContainer.addView(container.getView());
        }

        return container;
    }

    /**
     * Filled by reloadView and used once by loadUI.
     */
    Bundle state;

    /**
     * The saved state is restored after the tree exists so it can reach the new views. A widget
     * result that arrived while content was null is delivered here.
     */
    protected final void loadUI() {
        content = createContent();
        if (state != null) {
            getWindow().restoreHierarchyState(state);
            state = null;
        }

        if (pendingWidgetResult != null) {
            processWidgetResult(pendingWidgetResult);
        }

        refreshAll();
    }

    /**
     * `resumed` is set before any work so performOnDismiss and refreshAll can navigate. On the
     * main view, the fragment's temporary store is cleared. The receiver is registered on every
     * resume and unregistered in onPause.
     */
    @Override
    protected void onResume() {
        log.trace("onResume() at " + getView());
        super.onResume();
        resumed = true;
        optionsMenu.onResume();

        if (!finishIfRequested()) {
            if (isInitialized()) {
                performOnDismiss();
                if (mBoundService != null) {
                    mBoundService.registerInterface(getViewInstance().getDebug());
                }

                if (isMainView()) {
                    javaScriptFragment.getTemporaryStore().clear();
                }

                try {
                    refreshAll();
                } catch (Exception e) {
                    log.error("Failed to refresh", e);
                    showError(R.string.error_action, e);
                }

                updateApplicationIfChanged(false);
                resumeAll();
            }

            updateProgress();

            IntentFilter filter = new IntentFilter();
            filter.addAction(AndroidSyncImplementation.PROGRESS_BROADCAST);
            registerReceiver(updateProgressReceiver, filter);
            progressReceiverRegistered = true;

            log.trace("resumed " + getView());
        }
    }

    /**
     * A missing view name counts as the main view, as when the activity is started without extras.
     */
    protected boolean isMainView() {
        String name = getIntent().getStringExtra("com.brinorio.view.name");
        return name == null || name.equals("/main");
    }

    /**
     * Unregistering here means sync progress is tracked only while the activity is in the
     * foreground.
     */
    @Override
    protected void onPause() {
        log.trace("onPause() at " + getView());
        super.onPause();
        resumed = false;
        pauseAll();
        optionsMenu.onPause();

        if (progressReceiverRegistered) {
            Util.safeUnregisterReceiver(this, updateProgressReceiver);
            progressReceiverRegistered = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopAll();
    }

    @Override
    protected void onDestroy() {
        log.trace("onDestroy() at " + getView());
        super.onDestroy();
        if (progressReceiverRegistered) {
            Util.safeUnregisterReceiver(this, updateProgressReceiver);
            progressReceiverRegistered = false;
        }
        if (mBoundService != null) {
            mBoundService.unregisterInterface(getViewInstance().getDebug());
            mBoundService = null;
        }
        if (debuggerBound) {
            unbindService(mConnection);
            debuggerBound = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        log.trace("onSaveInstanceState() at " + getView());
        super.onSaveInstanceState(outState);
        outState.putBundle("com.brinorio.view.claimed_request_codes", claimedCodes);
    }

    /**
     * Falls back to an empty Bundle so later containsKey checks never see null.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (!finishIfRequested()) {
            claimedCodes = savedInstanceState.getBundle("com.brinorio.view.claimed_request_codes");
            if (claimedCodes == null) {
                claimedCodes = new Bundle();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu.createOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The flag is set before delegating, so the sync started by this item reports its result
        // in a toast.
        if (item.getItemId() == R.id.menu_synchronize) {
            manualSync = true;
        }
        return optionsMenu.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        return optionsMenu.createDialog(id, args);
    }

    private void toast(int resourceId) {
        if (toast == null) {
            toast = Toast.makeText(this, resourceId, Toast.LENGTH_SHORT);
        } else {
            toast.setText(resourceId);
        }
        toast.show();
    }

    @Override
    public void showError(int errorResource, Throwable exception) {
        showErrorDialog(ErrorDialogFragment.create(errorResource, exception));
    }


    /**
     * Holds an activity result for a widget until the widget tree exists.
     */
    private class WidgetResult {
        int widgetIndex;
        int requestCode;
        int resultCode;
        Intent data;
        Bundle extra;

        private WidgetResult(int widgetIndex, int requestCode, int resultCode, Intent data, Bundle extra) {
            this.widgetIndex = widgetIndex;
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
            this.extra = extra;
        }
    }

    private WidgetResult pendingWidgetResult;

    /**
     * A missing child is ignored, and the pending result is cleared in either case.
     */
    private void processWidgetResult(WidgetResult result) {
        Widget widget = content.getChild(result.widgetIndex);
        if (widget != null) {
            widget.onActivityResult(result.requestCode, result.resultCode, result.data, result.extra);
        }
        pendingWidgetResult = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        log.trace("onActivityResult() at " + getView());
        // Cleared first so that a stale dismissal action cannot run after a different result.
        onDismissAction = null;
        try {
            if (finishIfRequested()) {
                log.trace("Finish requested");
            } else if (claimedCodes.containsKey("" + requestCode)) {
                int viewIndex = claimedCodes.getInt("" + requestCode);
                claimedCodes.remove("" + requestCode);

                Bundle extra = null;
                if (claimedCodes.containsKey(requestCode + "-extra")) {
                    extra = claimedCodes.getBundle(requestCode + "-extra");
                    claimedCodes.remove(requestCode + "-extra");
                }

                WidgetResult result = new WidgetResult(viewIndex, requestCode, resultCode, data, extra);
                if (content == null) {
                    pendingWidgetResult = result;
                } else {
                    processWidgetResult(result);
                }
            } else if (requestCode == 5001) {
                reloadObjects();
                if (resultCode == Activity.RESULT_OK) {
                    String onDismiss = data.getStringExtra("com.brinorio.view.oncomplete");
                    String returnTo = data.getStringExtra("com.brinorio.view.returnto");

                    if (returnTo == null || getView().getPath().equals(returnTo)) {
                        onDismissAction = onDismiss;
                    } else {
                        closeView(true, returnTo);
                    }
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            devLog.error("Failed to load view", e).read();
            showError(R.string.error_loading_view, e);
        }
    }
}
