/*
 * Checks that SharedPreferenceSettings stores enrollment credentials and reads them back through
 * fresh instances built on the same application context. One instance enrolls, names the
 * application and saves. A second reads each field back and unenrolls. A third shows what unenroll
 * cleared and what it kept.
 */
package com.brinorio.android.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brinorio.Message;
import com.brinorio.UUID;
import com.google.protobuf.ByteString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferenceSettingsTest {
	@Test
	public void enrollStoresTheCredentialsAndUnenrollKeepsLabelAndApp() {
		UUID enrollment = UUID.create();
		UUID user = UUID.create();
		Message.UserCredentials credentials = Message.UserCredentials.newBuilder()
				.setEnrollmentId(ByteString.copyFrom(enrollment.getBytes())).setUserName("ann").setPassword(42L)
				.setUserType("person").setUserId(ByteString.copyFrom(user.getBytes())).setAccountId("acme")
				.setAccountLabel("Acme").build();
		SharedPreferenceSettings settings = new SharedPreferenceSettings(RuntimeEnvironment.getApplication());
		settings.enroll(credentials);
		settings.setApplicationName("field");
		settings.save();

		// A separate instance proves the values were written to the shared preferences and not
		// only held in the first object.
		SharedPreferenceSettings read = new SharedPreferenceSettings(RuntimeEnvironment.getApplication());
		assertTrue(read.isEnrolled());
		assertEquals(enrollment, read.getEnrollmentId());
		assertEquals(user, read.getUserId());
		// The password given in the credentials comes back as the key.
		assertEquals(42L, read.getKey());
		assertEquals("person", read.getUserType());
		assertEquals("acme", read.getAccountId());

		// No save follows unenroll, so the third instance seeing the change shows that unenroll
		// persists on its own.
		read.unenroll();
		SharedPreferenceSettings after = new SharedPreferenceSettings(RuntimeEnvironment.getApplication());
		assertFalse(after.isEnrolled());
		assertNull(after.getEnrollmentId());
		// After unenrolling, the key reads 0 and the enrollment id null, while the account label
		// and the application name survive.
		assertEquals(0, after.getKey());
		assertEquals("Acme", after.getAccountLabel());
		assertEquals("field", after.getApplicationName());
	}
}
