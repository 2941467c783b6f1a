/*
 * Robolectric tests for EnrollService against a StubServer serving stubs/app. They check which
 * enrollment URIs succeed, the result code each failure maps to, and how queued data is kept or
 * purged when the account, server or application changes. The static enroll helper runs the
 * service once and reads back its code, and Start reuses it.
 */
package com.brinorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brinorio.Message;
import com.brinorio.UUID;
import com.brinorio.android.impl.AndroidSyncImplementation;
import com.brinorio.android.impl.AndroidSyncImplementationTest;
import com.brinorio.android.impl.SharedPreferenceSettings;
import com.brinorio.data.DatabaseHelper;
import com.brinorio.remote.HttpException;
import com.brinorio.remote.RemoteException;
import com.brinorio.remote.SyncImplementation;
import com.brinorio.server.StubServer;
import com.google.protobuf.ByteString;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.net.ssl.SSLException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EnrollServiceTest {
	private Context context;
	private StubServer server;

	/** Runs the service on the URI and returns the result code it sends back. */
	public static int enroll(Uri uri) {
		Context context = RuntimeEnvironment.getApplication();
		// The service reports through this PendingIntent, and its broadcast action, enrolled, is
		// how the loop below finds the reply.
		PendingIntent result = PendingIntent.getBroadcast(context, 0, new Intent("enrolled"), PendingIntent.FLAG_MUTABLE);
		Intent intent = new Intent(context, EnrollService.class).setData(uri).putExtra("embark.result_intent", result);
		Robolectric.setupService(EnrollService.class).onHandleIntent(intent);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Broadcasts pile up across calls within one test, so the list is scanned from the end to
		// read the newest reply; a missing code reads as 0.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if ("enrolled".equals(sent.get(i).getAction())) {
				return sent.get(i).getIntExtra("embark.result_code", 0);
			}
		}
		throw new AssertionError("no result sent");
	}

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Leftover temporary sync data from an earlier test is cleared before the server starts.
		SyncImplementation.clearTemporaryData();
		// The server accepts the keys 1234 and 5678, which the tests expect to map to account-1234
		// and account-5678; other keys such as 999 fail.
		server = new StubServer(0, new File("stubs/app"), 1234, 5678);
		server.start();
	}

	@After
	public void tearDown() throws Exception {
		// A sync started by enrollment may still be running, so it is awaited before the server
		// stops.
		AndroidSyncImplementationTest.waitForSync();
		server.stop();
	}

	@Test
	public void enrollSavesCredentialsAndStartsFullSync() throws Exception {
		// Code 1 is success for a plain enrollment URI, which leaves development mode off.
		assertEquals(1, enroll(Uri.parse(server.getEnrollmentUri(1234))));
		SharedPreferenceSettings settings = Env.getSettings(context);
		assertTrue(settings.isEnrolled());
		assertEquals("account-1234", settings.getAccountId());
		assertEquals(server.getBaseUrl(), settings.getBaseURL());
		assertNotNull(settings.getEnrollmentId());
		assertFalse(settings.isDevelopmentMode());
		AndroidSyncImplementationTest.waitForSync();
		assertTrue(AndroidSyncImplementation.getState().isComplete());
		assertEquals("sample", Env.getApplication(context, null).getName());
	}

	@Test
	public void debugEnrollTurnsDevelopmentModeOn() throws Exception {
		Uri uri = Uri.parse(server.getUrl() + "/debug-enroll?k=5678&u=" + Uri.encode(server.getUrl()));
		assertEquals(1, enroll(uri));
		assertEquals("account-5678", Env.getAccountId(context));
		assertTrue(Env.getSettings(context).isDevelopmentMode());
	}

	@Test
	public void queuedDataWithAnotherAccountIsNotLost() throws Exception {
		assertEquals(1, enroll(Uri.parse(server.getEnrollmentUri(1234))));
		AndroidSyncImplementationTest.waitForSync();
		// One CRUD message is queued under account-1234 so that the later enrollments can be
		// checked for dropping it.
		Env.getSyncInterface(context).enqueue(Message.StfMessage.Type.CRUD, Message.CRUD.getDefaultInstance(), false);

		// A different key and the same key with a different base URL both give code 2, and neither
		// replaces the account or drops the queued message.
		assertEquals(2, enroll(Uri.parse(server.getEnrollmentUri(5678))));
		assertEquals(2, enroll(Uri.parse(server.getUrl() + "/enroll?k=1234&u=" + Uri.encode(server.getUrl() + "/other/"))));
		assertEquals("account-1234", Env.getAccountId(context));
		assertEquals(1, DatabaseHelper.getInstance(context).count());
		// The same account enrolls again, and the sync it starts uploads the queue.
		assertEquals(1, enroll(Uri.parse(server.getEnrollmentUri(1234))));
		AndroidSyncImplementationTest.waitForSync();
		assertEquals(0, DatabaseHelper.getInstance(context).count());
	}

	@Test
	public void resultCodes() throws Exception {
		assertEquals(-4, enroll(Uri.parse(server.getEnrollmentUri(999))));
		assertEquals(-4, enroll(Uri.parse(server.getUrl() + "/enroll?k=abc&u=" + Uri.encode(server.getBaseUrl()))));
		assertEquals(-6, enroll(Uri.parse(server.getUrl() + "/debug-enroll?k=999&u=" + Uri.encode(server.getUrl()))));
		assertEquals(-1, enroll(Uri.parse(server.getUrl() + "/other")));
		assertEquals(-2, enroll(Uri.parse(server.getUrl() + "/debug-enroll?k=5678&u=" + server.getUrl().replace("127.0.0.1", "0.0.0.0"))));
		assertEquals(-5, enroll(Uri.parse(server.getUrl() + "/enroll?k=1234&h=127.0.0.1:1")));
		// None of the failing URIs may leave the device enrolled.
		assertFalse(Env.isEnrolled(context));
		assertEquals(-3, failWith(new RemoteException("Already enrolled")));
		assertEquals(-6, failWith(new RemoteException("Server error")));
		assertEquals(-6, failWith(new HttpException(500, "Internal")));
		assertEquals(-2, failWith(new SSLException("handshake")));
		assertEquals(-5, failWith(new IOException("refused")));
	}

	/**
	 * Overriding enroll to throw lets processEnrollmentUri's mapping of exceptions to codes run
	 * with no network: an Already enrolled message gives -3, other remote or HTTP errors give -6,
	 * SSL gives -2 and other IO gives -5.
	 */
	private int failWith(final Exception error) {
		EnrollService service = new EnrollService() {
			@Override
			protected boolean enroll(Uri enrollmentUrl, boolean force) throws Exception {
				throw error;
			}
		};
		return service.processEnrollmentUri(Uri.parse("http://127.0.0.1/enroll?k=1"), false);
	}

	@Test
	public void enrollPurgesDataWhenApplicationOrServerChanges() throws Exception {
		ByteString id = ByteString.copyFrom(UUID.create().getBytes());
		Message.UserCredentials user = Message.UserCredentials.newBuilder().setAppName("sample")
				.setAccountId("a").setPassword(1).setEnrollmentId(id).setUserId(id).build();
		// Enrolling twice at the same base URL keeps the queued message and the attachment.
		Env.enroll(context, "http://127.0.0.1:1/", user);
		DatabaseHelper.getInstance(context).enqueue(new byte[] {1});
		new AttachmentQueue(context).enqueueAttachment(UUID.create(), File.createTempFile("sig", ".svg"), "svg");
		Env.enroll(context, "http://127.0.0.1:1/", user);
		assertEquals(1, DatabaseHelper.getInstance(context).count());
		assertEquals(1, new AttachmentQueue(context).list().size());

		ApplicationSyncTest.installSample(context, "1");
		// After an application is installed, enrolling at a different base URL empties both
		// queues, clears the last sync result and stores the new URL.
		Env.enroll(context, "http://127.0.0.1:2/", user);
		assertEquals(0, DatabaseHelper.getInstance(context).count());
		assertTrue(new AttachmentQueue(context).list().isEmpty());
		assertNull(AndroidSyncImplementation.getState().getLatestSuccessfulResult());
		assertEquals("http://127.0.0.1:2/", Env.getSettings(context).getBaseURL());
	}
}
