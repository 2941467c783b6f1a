package com.brinorio.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;

import com.brinorio.android.impl.SharedPreferenceSettings;
import com.brinorio.data.MemoryObjectStore;
import com.brinorio.data.ObjectStore;
import com.brinorio.rhino.Application;
import com.brinorio.rhino.ApplicationInstance;
import com.brinorio.rhino.Flow;
import com.brinorio.rhino.FunctionCall;
import com.brinorio.rhino.HttpCall;
import com.brinorio.rhino.ui.ViewInstance;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Headless fragment, retained across recreation, that loads the application and the view and
 * runs the view's script. Script functions run on the main thread; an HTTP call runs on its own
 * thread and hands its reply to the script on the main thread.
 */
public class JavaScriptFragment extends Fragment {
	public interface Callback {
		void onViewInitialized();

		void onActionSuccess(Flow result);

		void onActionFailed(Exception error);

		void showError(int errorResource, Throwable exception);
	}

	/**
	 * Views of one application share the temporary store; the main view clears it.
	 */
	private static MemoryObjectStore sharedTemporaryStore;
	private static Application sharedApplication;

	private Callback callback;
	private ObjectStore store;
	private MemoryObjectStore temporaryStore;
	private ViewInstance viewInstance;
	private boolean busy;
	private Handler handler = new Handler();
	/**
	 * Actions waiting to run, in order. queueOne keys its action by tag, so a later one with the
	 * same tag replaces a waiting one.
	 */
	private final Map<Object, FunctionCall> queue = new LinkedHashMap<Object, FunctionCall>();
	private final Runnable runQueue = new Runnable() {
		@Override
		public void run() {
			Iterator<FunctionCall> waiting = queue.values().iterator();
			if (!busy && callback != null && waiting.hasNext()) {
				FunctionCall action = waiting.next();
				waiting.remove();
				performAction(action);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		callback = (Callback) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		callback = null;
	}

	/**
	 * A retained fragment keeps its view instance; a new one loads it, from the saved state if
	 * there is one. Either way the activity then builds its screen.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			if (viewInstance == null) {
				load(savedInstanceState);
			}
			callback.onViewInitialized();
			scheduleQueue();
		} catch (Exception e) {
			callback.showError(R.string.error_loading_view, e);
		}
	}

	/**
	 * The intent's application tag is loaded unless the newest application is asked for.
	 */
	private void load(Bundle savedInstanceState) throws Exception {
		Activity activity = getActivity();
		String tag = activity.getIntent().getStringExtra("com.brinorio.application.tag");
		if (getArguments() != null && getArguments().getBoolean("com.brinorio.android.JavaScriptFragment.LOAD_LATEST_APPLICATION")) {
			tag = null;
		}
		Application application = Env.getApplication(activity, tag);
		if (application == null) {
			throw new IOException("No application is installed");
		}
		if (!application.equals(sharedApplication)) {
			sharedApplication = application;
			sharedTemporaryStore = new MemoryObjectStore(application.getSchema());
		}
		store = Env.getStore(activity, application);
		temporaryStore = sharedTemporaryStore;
		ApplicationInstance instance = new ApplicationInstance(application, store, temporaryStore);
		viewInstance = AndroidSerializer.loadViewInstance(activity.getIntent(), savedInstanceState, instance);
		loadUser();
		if (!viewInstance.isInitialized()) {
			viewInstance.initialize();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (viewInstance != null) {
			outState.putBundle("com.brinorio.view.state", AndroidSerializer.bundleViewState(viewInstance));
		}
	}

	public ObjectStore getStore() {
		return store;
	}

	public MemoryObjectStore getTemporaryStore() {
		return temporaryStore;
	}

	public ViewInstance getViewInstance() {
		return viewInstance;
	}

	public boolean isBusy() {
		return busy;
	}

	/**
	 * Scripts see the enrolled user's stored object as `user` (null when not enrolled).
	 */
	public void loadUser() {
		SharedPreferenceSettings settings = Env.getSettings(getActivity());
		viewInstance.setUser(settings.isEnrolled() ? settings.getUserObject(store) : null);
	}

	public void performAction(FunctionCall action) {
		Flow result;
		busy = true;
		try {
			result = viewInstance.execute(action);
		} catch (Exception e) {
			busy = false;
			callback.onActionFailed(e);
			scheduleQueue();
			return;
		}
		busy = false;
		callback.onActionSuccess(result);
		scheduleQueue();
	}

	public void queueAction(FunctionCall action) {
		queue.put(new Object(), action);
		scheduleQueue();
	}

	public void queueOne(String tag, FunctionCall action) {
		queue.put(tag, action);
		scheduleQueue();
	}

	private void scheduleQueue() {
		if (!queue.isEmpty()) {
			handler.removeCallbacks(runQueue);
			handler.post(runQueue);
		}
	}

	/**
	 * The fragment is busy until the reply has been handed to the script's callback function.
	 */
	public void apiCall(final HttpCall call) {
		busy = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				FunctionCall reply = null;
				Exception error = null;
				try {
					reply = call.execute();
				} catch (Exception e) {
					error = e;
				}
				final FunctionCall replyCall = reply;
				final Exception replyError = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						busy = false;
						if (callback == null) {
							// The view was closed while the request ran.
							return;
						}
						if (replyError != null) {
							callback.onActionFailed(replyError);
						} else if (replyCall != null) {
							performAction(replyCall);
						}
						scheduleQueue();
					}
				});
			}
		}).start();
	}
}
