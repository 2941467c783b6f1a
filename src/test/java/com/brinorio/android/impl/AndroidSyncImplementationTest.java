/*
 * Exercises AndroidSyncImplementation end to end against a StubServer that is started for each
 * test with the stubs/app directory. setUp enrolls against the server and waits for the sync that
 * follows, so every test starts after one finished sync whose broadcasts findBroadcast can read.
 * The static waitForSync polls the shared sync state and then runs the main looper, so broadcasts
 * posted at the end of a sync are delivered before a test checks them. The tests push data through
 * the sync interface, wait, and then check the stub server, the local store, the queue size, the
 * sync state or a toast.
 */
package com.brinorio.android.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.brinorio.Message;
import com.brinorio.UUID;
import com.brinorio.android.AttachmentQueue;
import com.brinorio.android.EnrollServiceTest;
import com.brinorio.android.Env;
import com.brinorio.android.R;
import com.brinorio.android.ViewActivity;
import com.brinorio.android.diagnostics.StorageDiagnostic;
import com.brinorio.data.Item;
import com.brinorio.data.SQLiteStore;
import com.brinorio.remote.SyncImplementation;
import com.brinorio.server.StubServer;
import com.google.protobuf.ByteString;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AndroidSyncImplementationTest {
	private Context context;
	/**
	 * Started in setUp and stopped in tearDown; one test also stops it early so that its sync
	 * fails.
	 */
	private StubServer server;

	/** Waits until no sync runs or waits, then delivers its broadcasts. */
	public static void waitForSync() throws InterruptedException {
		// Polls every 50 ms for at most 400 rounds, about 20 seconds, before the assertion below
		// gives up.
		for (int i = 0; i < 400 && AndroidSyncImplementation.getState().isBusy(); i++) {
			Thread.sleep(50);
		}
		assertFalse("sync still busy", AndroidSyncImplementation.getState().isBusy());
		// The finished broadcast follows the end of the sync's busy state.
		Thread.sleep(50);
		// Runs the posted main-looper work so the broadcasts sent at the end of the sync reach the
		// shadow application, where findBroadcast reads them.
		ShadowLooper.idleMainLooper();
	}

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		SyncImplementation.clearTemporaryData();
		server = new StubServer(0, new File("stubs/app"), 1234);
		server.start();
		// Enrolling through the server's enrollment URI starts a sync. The test waits for it, so
		// every test begins with one finished sync and its broadcasts recorded.
		assertEquals(1, EnrollServiceTest.enroll(Uri.parse(server.getEnrollmentUri(1234))));
		waitForSync();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void fullSyncInstallsApplicationAndExchangesItems() throws Exception {
		// The finished broadcast for action 4 comes from the sync run in setUp, and it must report
		// the data as synced.
		assertTrue(findBroadcast(4).getBooleanExtra(AndroidSyncImplementation.EXTRA_SYNCED, false));
		// This is the installed application's local store, the same one the later full sync writes
		// Bob into.
		SQLiteStore store = Env.getStore(context, Env.getApplication(context, null));

		Item ann = store.create("person", null);
		ann.set("name", "Ann");
		ann.save();
		File signature = new File(context.getCacheDir(), "signature.svg");
		FileUtils.writeStringToFile(signature, "<svg/>", "UTF-8");
		UUID signatureId = UUID.create();
		// Queues the file as an attachment under a fresh id with extension svg. After the sync
		// below, the server holds it under those id bytes.
		new AttachmentQueue(context).enqueueAttachment(signatureId, signature, "svg");
		store.storeAndForward(Env.getSyncInterface(context));
		waitForSync();
		Message.Attachment attachment = server.getAttachment(ByteString.copyFrom(signatureId.getBytes()));
		assertEquals("<svg/>", attachment.getData().toStringUtf8());
		assertEquals("svg", attachment.getExtension());
		// A total queue size of zero shows that nothing queued was left behind once the server
		// took the item and the attachment.
		assertEquals(0, StorageDiagnostic.getTotalQueueSize(context));
		List<Message.Item> items = server.getItems();
		assertEquals(1, items.size());
		// The server holds just Ann, under the same id bytes, with her name as the string value of
		// the first attribute.
		assertEquals(ByteString.copyFrom(ann.getId().getBytes()), items.get(0).getId());
		assertEquals("Ann", items.get(0).getAttribute(0).getValue().getStringValue());

		UUID bobId = UUID.create();
		Message.Value name = Message.Value.newBuilder().setType(Message.Value.Type.STRING).setStringValue("Bob").build();
		// Bob exists only on the server, so the full sync below must pull him into the local
		// store.
		server.put(Message.Item.newBuilder().setId(ByteString.copyFrom(bobId.getBytes())).setType("person")
				.addAttribute(Message.Attribute.newBuilder().setName("name").setValue(name)).build());
		Env.getSyncInterface(context).fullSync();
		waitForSync();
		assertEquals("Bob", store.get("person", bobId).get("name"));
	}

	@Test
	public void progressStateFollowsTheSync() throws Exception {
		// The state is read once here and again after the failed sync below. The later assertions
		// therefore see changes made to this same object.
		AndroidSyncImplementation.SyncState state = AndroidSyncImplementation.getState();
		assertTrue(state.isComplete());
		assertEquals(100, state.getLatestSuccessfulResult().getProgress());
		assertEquals(2, findBroadcast(0).getIntExtra(AndroidSyncImplementation.EXTRA_STATE, 0));

		// The server is gone: the sync fails after its first step and keeps the queue.
		server.stop();
		// Queues a default CRUD message so that the failed sync has something it cannot send.
		Env.getSyncInterface(context).enqueue(Message.StfMessage.Type.CRUD, Message.CRUD.getDefaultInstance(), false);
		Env.getSyncInterface(context).fullSync();
		waitForSync();
		assertFalse(state.isComplete());
		assertEquals(0, state.getLatestSuccessfulResult().getProgress());
		// The queued message survives the failure, leaving one entry.
		assertEquals(1, StorageDiagnostic.getTotalQueueSize(context));
	}

	@Test
	public void syncFromTheMenuToastsItsOutcome() throws Exception {
		ViewActivity activity = Robolectric.buildActivity(ViewActivity.class).setup().get();
		// Selects the synchronize entry directly, with a menu item built for that id, instead of
		// opening the menu.
		activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.menu_synchronize, 0, 0, "Sync"));
		waitForSync();
		// The toast is read after waitForSync has delivered the finished sync's broadcasts.
		assertEquals("Data synchronized", ShadowToast.getTextOfLatestToast());
	}

	/** The last broadcast of the action that says it finished. */
	private Intent findBroadcast(int action) {
		Intent found = null;
		// Scans every broadcast the shadow application recorded. It keeps the last one whose
		// action is the progress broadcast, whose action extra matches and whose state extra is 2,
		// so later matches overwrite earlier ones.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (AndroidSyncImplementation.PROGRESS_BROADCAST.equals(intent.getAction())
					&& intent.getIntExtra(AndroidSyncImplementation.EXTRA_ACTION, -1) == action
					&& intent.getIntExtra(AndroidSyncImplementation.EXTRA_STATE, 0) == 2) {
				found = intent;
			}
		}
		// Fails the test when no such broadcast was sent, instead of returning null.
		assertNotNull("no broadcast for action " + action, found);
		return found;
	}
}
