/*
 * Robolectric tests for ViewActivity on an application built from stubs/app plus a test screen.
 * They cover launching, validation, saving, linked views, state restore, result routing, script
 * actions, HTTP calls, menus, development mode and progress. Each test installs packages with
 * install, starts activities with start, which drains the main looper, and finds widgets by
 * walking the view tree with find. Asynchronous results are polled with await, which keeps the
 * main looper running between checks.
 */
package com.brinorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.brinorio.Message;
import com.brinorio.android.diagnostics.StorageDiagnostic;
import com.brinorio.android.impl.SharedPreferenceSettings;
import com.brinorio.android.ui.ValidationFailure;
import com.brinorio.data.Item;
import com.brinorio.data.Query;
import com.brinorio.rhino.FunctionCall;
import com.brinorio.rhino.ui.ViewInstance;
import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViewActivityTest {
	/**
	 * The screen view takes its params in order, so the arguments people and hi give the title
	 * Screen hi; Hidden only shows while flag is true, and Fixed is not editable.
	 */
	private static final String SCREEN_VIEW = "<view title=\"Screen {note}\">"
			+ "<param name=\"people\" type=\"query:person\"/><param name=\"note\" type=\"text\"/>"
			+ "<var name=\"c\" type=\"single-choice\"><option value=\"1\">One</option></var>"
			+ "<var name=\"flag\" type=\"boolean\"/><var name=\"sig\" type=\"attachment\"/><var name=\"reply\" type=\"text\"/>"
			+ "<text-input label=\"Note\" bind=\"note\"/>"
			+ "<columns><text-input label=\"Hidden\" bind=\"reply\" required=\"true\" hide-if=\"!flag\"/>"
			+ "<text-input label=\"Reply\" bind=\"reply\" required=\"true\"/></columns>"
			+ "<info label=\"Choice\" bind=\"c\"/><info label=\"Fixed\" bind=\"c\" editable=\"false\"/>"
			+ "<group><signature label=\"Sign\" bind=\"sig\"/></group>"
			+ "<var name=\"p\" type=\"person\"/><text-input label=\"Boss\" bind=\"p.boss.name\"/>"
			+ "<text-input label=\"P\" bind=\"p.name\"/></view>";
	/**
	 * init sets c to 7, which is not one of the choice's options, so the Choice info fails
	 * validation; each other function is run by a test through FunctionCall or as a callback (got
	 * for http, completed for oncomplete).
	 */
	private static final String SCREEN_JS = "function init() { c = 7; }\n"
			+ "function fail() { throw 'broken'; }\n"
			+ "function web() { return openUrl('http://127.0.0.1/page'); }\n"
			+ "function call(url) { return http('GET', url, null, 'got'); }\n"
			+ "function got(text, status) { reply = text; }\n"
			+ "function completed() { note = 'completed'; }\n"
			+ "function pick() { var b = DB.create('person', null); b.save();\n"
			+ "  p = DB.create('person', null); p.set('name', 'Old'); p.set('boss', b); p.save(); }\n"
			+ "function keep() { flag = true; }\n"
			+ "function show() { return link('/person', p); }\n";

	private final Context context = RuntimeEnvironment.getApplication();

	private static void install(Context context, String tag) throws Exception {
		Message.ApplicationPackage.Builder pkg = Message.ApplicationPackage.newBuilder().setTag(tag);
		// Every file in stubs/app is copied first, and the edited schema.xml is then added after
		// the original one.
		for (File file : new File("stubs/app").listFiles()) {
			pkg.addFile(file(file.getName(), FileUtils.readFileToByteArray(file)));
		}
		// Each closing object tag in the schema gets a boss belongs-to of type person, which pick
		// and the Boss input rely on.
		pkg.addFile(file("schema.xml", FileUtils.readFileToString(new File("stubs/app/schema.xml"), "UTF-8")
				.replace("</object>", "<belongs-to name=\"boss\" type=\"person\"/></object>").getBytes("UTF-8")));
		pkg.addFile(file("screen.view.xml", SCREEN_VIEW.getBytes("UTF-8")));
		pkg.addFile(file("screen.js", SCREEN_JS.getBytes("UTF-8")));
		ApplicationSync.install(context, pkg.build());
	}

	private static Message.ApplicationPackage.File file(String name, byte[] data) {
		return Message.ApplicationPackage.File.newBuilder().setName(name).setData(ByteString.copyFrom(data)).build();
	}

	private static ActivityController<ViewActivity> start(Intent intent) {
		ActivityController<ViewActivity> controller = Robolectric.buildActivity(ViewActivity.class, intent).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	/**
	 * The walk is depth-first with the parent before its children, so list order follows the
	 * layout; the tests rely on this when they take the first button or the last text input.
	 */
	private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			find(((ViewGroup) view).getChildAt(i), type, found);
		}
		return found;
	}

	private static <T extends View> List<T> find(Activity activity, Class<T> type) {
		return find(activity.getWindow().getDecorView(), type, new ArrayList<T>());
	}

	private interface Probe {
		Object get();
	}

	/** Runs the main looper until the probe gives a value, for up to fifteen seconds. */
	private static Object await(Probe probe) throws InterruptedException {
		Object value = probe.get();
		// The probe is tried for 1500 rounds of 10 ms; if it never gives a value, null is returned
		// and the caller's assertion fails instead of hanging.
		for (int i = 0; i < 1500 && value == null; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
			value = probe.get();
		}
		return value;
	}

	private static Intent screenIntent(ViewActivity main, String onComplete) throws Exception {
		// The arguments fill the screen's params in order: the query of all persons for people and
		// hi for note.
		Query people = main.getViewInstance().getApplicationInstance().getStore().getAll("person");
		return ViewActivity.getViewIntent(main, main.getApplicationInstance().getApplication().getView("screen"),
				onComplete, Arrays.<Object>asList(people, "hi"));
	}

	@Test
	public void launchShowsNewestMainViewAndTextInputBinds() throws Exception {
		install(context, "1");
		install(context, "2");
		// With tags 1 and 2 installed, the launcher intent shows tag 2, and the title shows the
		// number of stored persons.
		ViewActivity main = start(new Intent(Intent.ACTION_MAIN)).get();
		assertEquals("2", main.getApplicationInstance().getApplication().getTag());
		assertEquals("People (0)", main.getTitle().toString());
		assertEquals("Save", find(main, Button.class).get(0).getText().toString());

		find(main, EditText.class).get(0).setText("Ann");
		assertEquals("Ann", main.getViewInstance().evaluate("person.name"));
	}

	@Test
	public void validatedButtonStopsOnRequiredFieldThenSavesQueuesAndOpensLinkedView() throws Exception {
		install(context, "1");
		ViewActivity main = start(new Intent(Intent.ACTION_MAIN)).get();
		Button save = find(main, Button.class).get(0);
		EditText name = find(main, EditText.class).get(0);
		// An empty required name stops the save: a toast appears, the input's container takes
		// focus and no activity is started.
		save.performClick();
		assertEquals("A required field is empty", ShadowToast.getTextOfLatestToast());
		assertEquals(name.getParent(), ((ViewGroup) name.getParent().getParent()).getFocusedChild());
		assertEquals(null, shadowOf(main).getNextStartedActivity());

		name.setText("Ann");
		save.performClick();
		assertEquals(1, main.getViewInstance().getApplicationInstance().getStore().getAll("person").size());
		assertTrue(StorageDiagnostic.getTotalQueueSize(main) > 0);
		// The title is refreshed only after the main looper runs, giving People (1).
		ShadowLooper.idleMainLooper();
		assertEquals("People (1)", main.getTitle().toString());
		Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("/person", opened.getStringExtra("com.brinorio.view.name"));

		ActivityController<ViewActivity> person = start(opened);
		assertEquals("Ann", person.get().getTitle().toString());
		// The person view's button finishes it with RESULT_OK for the activity that opened it.
		find(person.get(), Button.class).get(0).performClick();
		assertTrue(person.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(person.get()).getResultCode());
	}

	@Test
	public void argumentsStateAndClaimedCodesSurviveAndResultsAreRouted() throws Exception {
		install(context, "1");
		ViewActivity main = start(new Intent(Intent.ACTION_MAIN)).get();
		ActivityController<ViewActivity> controller = start(screenIntent(main, "done"));
		ViewInstance state = controller.get().getViewInstance();
		assertTrue(state.get("people") instanceof Query);
		assertEquals("Screen hi", controller.get().getTitle().toString());

		// Two failures are expected, the empty Reply input and the Choice info holding 7; the
		// hidden and non-editable widgets are skipped.
		List<ValidationFailure> failures = controller.get().doValidate();
		assertEquals(2, failures.size());
		assertEquals("A required field is empty", failures.get(0).getError());
		assertEquals("Choice", failures.get(1).getWidget().getItem().getAttribute("label"));

		// The signature button is pressed before the state is saved, so the restored activity must
		// still route request code 5002 to the sig variable.
		controller.get().findViewById(R.id.form_signature_button).performClick();
		Bundle saved = new Bundle();
		controller.saveInstanceState(saved).pause().stop().destroy();
		// The same intent with the saved bundle builds a new ViewInstance whose params and note
		// come back from the bundle.
		ActivityController<ViewActivity> restored = Robolectric.buildActivity(ViewActivity.class, controller.getIntent()).setup(saved);
		ShadowLooper.idleMainLooper();
		ViewActivity screen = restored.get();
		assertTrue(screen.getViewInstance() != state);
		assertTrue(screen.getViewInstance().get("people") instanceof Query);
		assertEquals("hi", find(screen, EditText.class).get(0).getText().toString());

		screen.onActivityResult(5002, Activity.RESULT_OK, new Intent().putExtra("com.brinorio.result.svg", "<svg/>"));
		assertNotNull(screen.getViewInstance().get("sig"));

		// An oncomplete result for code 5001 runs the named function; the test checks note only
		// after a pause and resume.
		screen.onActivityResult(5001, Activity.RESULT_OK, new Intent().putExtra("com.brinorio.view.oncomplete", "completed"));
		restored.pause().resume();
		assertEquals("completed", screen.getViewInstance().get("note"));

		// A returnto result finishes this screen and passes the path on, together with this
		// screen's own oncomplete, done.
		screen.onActivityResult(5001, Activity.RESULT_OK, new Intent().putExtra("com.brinorio.view.returnto", "/main"));
		assertTrue(screen.isFinishing());
		assertEquals("/main", shadowOf(screen).getResultIntent().getStringExtra("com.brinorio.view.returnto"));
		assertEquals("done", shadowOf(screen).getResultIntent().getStringExtra("com.brinorio.view.oncomplete"));
	}

	@Test
	public void failingActionShowsErrorAndFlowsOpenUriAndRunHttpCalls() throws Exception {
		install(context, "1");
		ActivityController<ViewActivity> controller = start(screenIntent(start(new Intent(Intent.ACTION_MAIN)).get(), null));
		final ViewActivity screen = controller.get();
		// A thrown script error shows a dialog with its message, and navigation is blocked until
		// the dialog is dismissed.
		screen.performAction(new FunctionCall("fail"));
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("broken"));
		assertFalse(screen.canNavigate());
		dialog.dismiss();
		ShadowLooper.idleMainLooper();
		assertTrue(screen.canNavigate());

		// openUrl starts an ACTION_VIEW intent for the URL, and pause and resume then bring the
		// screen back.
		screen.performAction(new FunctionCall("web"));
		Intent web = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://127.0.0.1/page", web.getDataString());
		controller.pause().resume();

		// A local server answering pong on any path lets http run for real; the activity stays
		// busy until the got callback stores the reply.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(200, 4);
				exchange.getResponseBody().write("pong".getBytes("UTF-8"));
				exchange.close();
			}
		});
		server.start();
		try {
			screen.performAction(new FunctionCall("call", "http://127.0.0.1:" + server.getAddress().getPort() + "/"));
			assertTrue(screen.isBusy());
			assertEquals("pong", await(new Probe() {
				public Object get() {
					return screen.getViewInstance().get("reply");
				}
			}));
			assertFalse(screen.isBusy());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void typedChangesOfAStoredObjectOutliveFunctionsAndAreSavedByTheirLink() throws Exception {
		install(context, "1");
		ViewActivity screen = start(screenIntent(start(new Intent(Intent.ACTION_MAIN)).get(), null)).get();
		// pick stores a boss and a person p named Old that points to it, and the inputs bound to p
		// then show its values.
		screen.performAction(new FunctionCall("pick"));
		ShadowLooper.idleMainLooper();
		List<EditText> inputs = find(screen, EditText.class);
		// In layout order the last input is P, bound to p.name, and the one before it is Boss,
		// bound to p.boss.name.
		EditText name = inputs.get(inputs.size() - 1);
		assertEquals("Old", name.getText().toString());
		name.setText("New");
		inputs.get(inputs.size() - 2).setText("Chief");
		// keep runs another function and changes flag, and the typed name must survive it and stay
		// readable through p.name.
		screen.performAction(new FunctionCall("keep"));
		ShadowLooper.idleMainLooper();
		assertEquals("New", name.getText().toString());
		assertEquals("New", screen.getViewInstance().evaluate("p.name"));

		// show links to the person view with p, which saves the typed values: the new view's title
		// reads New and the boss's typed name is in the store.
		screen.performAction(new FunctionCall("show"));
		ShadowLooper.idleMainLooper();
		assertEquals("New", start(shadowOf(screen).getNextStartedActivityForResult().intent).get().getTitle().toString());
		Item boss = (Item) screen.getViewInstance().evaluate("p.boss");
		assertEquals("Chief", boss.getObjectStore().get("person", boss.getId()).get("name"));
	}

	@Test
	public void synchronizeMenuStartsFullSync() throws Exception {
		install(context, "1");
		ViewActivity main = start(new Intent(Intent.ACTION_MAIN)).get();
		MenuBuilder menu = new MenuBuilder(main);
		// No server is enrolled in this test, so the synchronize item is expected to start a sync
		// that ends with the failure toast.
		main.onCreateOptionsMenu(menu);
		assertTrue(main.onOptionsItemSelected(menu.findItem(R.id.menu_synchronize)));
		assertEquals("Failed to synchronize data", await(new Probe() {
			public Object get() {
				return ShadowToast.getTextOfLatestToast();
			}
		}));
	}

	@Test
	public void developmentModeLoadsNewestAndRegistersDebugInterface() throws Exception {
		install(context, "1");
		install(context, "2");
		SharedPreferenceSettings settings = Env.getSettings(context);
		settings.setDevelopmentMode(true);
		settings.save();
		// The bind is wired to the real service's binder, so the activity's connection reaches it
		// and registers the view's debug interface.
		JsDebuggerService service = Robolectric.setupService(JsDebuggerService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, JsDebuggerService.class), service.onBind(null));
		// In development mode the tag extra is ignored and the newest application, 2, is loaded.
		ViewActivity main = start(new Intent(Intent.ACTION_MAIN).putExtra("com.brinorio.application.tag", "1")).get();
		assertEquals("2", main.getApplicationInstance().getApplication().getTag());
		assertEquals(JsDebuggerService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		assertTrue(service.interfaces.contains(main.getViewInstance().getDebug()));
	}

	/** Records what ViewActivity tells the window's progress bars. */
	public static class ProgressActivity extends ViewActivity {
		/**
		 * Holds the calls in the order they reach the window, as bar, progress and busy lines.
		 */
		final List<String> calls = new ArrayList<String>();

		@Override
		public void setSupportProgress(int progress) {
			calls.add("progress " + progress);
		}

		@Override
		public void setSupportProgressBarVisibility(boolean visible) {
			calls.add("bar " + visible);
		}

		@Override
		public void setSupportProgressBarIndeterminateVisibility(boolean visible) {
			calls.add("busy " + visible);
		}
	}

	@Test
	public void progressIsScaledAndOnlyChangesReachTheWindow() throws Exception {
		install(context, "1");
		ProgressActivity activity = Robolectric.buildActivity(ProgressActivity.class).setup().get();
		// updateProgress is private, so it is called through reflection.
		java.lang.reflect.Method update = ViewActivity.class.getDeclaredMethod("updateProgress", int.class);
		update.setAccessible(true);
		// Calls made during setup are cleared so that only the updates below are compared.
		activity.calls.clear();
		update.invoke(activity, 45);
		// 45 shows the bar at 45 × 100 = 4500 of 10000 and sets busy; repeating 45 adds nothing
		// because only changes reach the window.
		update.invoke(activity, 45);
		assertEquals(Arrays.asList("bar true", "progress 4500", "busy true"), activity.calls);
		activity.calls.clear();
		// -1 hides the bar with progress at 10000 but stays busy, and -2 does the same and clears
		// busy.
		update.invoke(activity, -1);
		update.invoke(activity, -2);
		assertEquals(Arrays.asList("bar false", "progress 10000", "busy true", "bar false", "progress 10000", "busy false"),
				activity.calls);
	}

	@Test
	public void newerApplicationReloadsTheMainView() throws Exception {
		install(context, "1");
		ViewActivity main = start(new Intent(Intent.ACTION_MAIN)).get();
		install(context, "2");
		// This progress broadcast, sent only to this package, is expected to make the activity
		// reload the main view from tag 2 and show a toast about the update.
		context.sendBroadcast(new Intent(com.brinorio.android.impl.AndroidSyncImplementation.PROGRESS_BROADCAST)
				.setPackage(context.getPackageName()).putExtra(com.brinorio.android.impl.AndroidSyncImplementation.EXTRA_ACTION, 4)
				.putExtra(com.brinorio.android.impl.AndroidSyncImplementation.EXTRA_STATE, 2)
				.putExtra(com.brinorio.android.impl.AndroidSyncImplementation.EXTRA_SYNCED, true));
		ShadowLooper.idleMainLooper();
		assertEquals("The application was updated", ShadowToast.getTextOfLatestToast());
		assertEquals("2", main.getApplicationInstance().getApplication().getTag());
		assertEquals("People (0)", main.getTitle().toString());
	}
}
