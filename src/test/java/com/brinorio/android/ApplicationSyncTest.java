/*
 * Checks that application packages written by ApplicationSync.install can be loaded back by tag,
 * with their schema, main view and files.
 */
package com.brinorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brinorio.Message;
import com.brinorio.rhino.Application;
import com.brinorio.rhino.ui.View;
import com.google.protobuf.ByteString;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationSyncTest {

	/** Installs the sample application from stubs/app under the tag. */
	public static void installSample(Context context, String tag) throws IOException {
		// Only files directly in stubs/app go into the package, with no extension filter, and each
		// is stored under its bare name.
		Message.ApplicationPackage.Builder pkg = Message.ApplicationPackage.newBuilder().setTag(tag);
		for (File file : FileUtils.listFiles(new File("stubs/app"), null, false)) {
			pkg.addFile(Message.ApplicationPackage.File.newBuilder().setName(file.getName())
					.setData(ByteString.copyFrom(FileUtils.readFileToByteArray(file))));
		}
		ApplicationSync.install(context, pkg.build());
	}

	@Test
	public void installedSampleLoadsWithSchemaAndMainView() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Before any install there is nothing to load, so the null tag gives null.
		assertNull(ApplicationSync.loadApplication(context, null));

		installSample(context, "7");
		installSample(context, "12");
		// A null tag is expected to pick 12, although 7 sorts after it as text, so the choice is
		// not made by string order.
		Application app = ApplicationSync.loadApplication(context, null);
		assertEquals("12", app.getTag());
		assertEquals("sample", app.getName());
		assertTrue(app.isV3());
		assertEquals("person", app.getSchema().getObjectType("person").getName());
		View main = app.getMainView();
		assertEquals("/main", main.getPath());
		assertEquals(app, main.getApplication());
		assertEquals("7", ApplicationSync.loadApplication(context, "7").getTag());
		// A tag that was never installed gives null rather than an exception.
		assertNull(ApplicationSync.loadApplication(context, "8"));
		// Missing files are handled differently by the two calls: openFile throws
		// FileNotFoundException while getScript returns null.
		try {
			app.openFile("missing.view.xml");
			throw new AssertionError("no FileNotFoundException");
		} catch (FileNotFoundException expected) {
		}
		assertNull(app.getScript("missing.js"));
	}
}
