package com.brinorio.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinorio.android.impl.AndroidSyncImplementationTest;
import com.brinorio.server.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command: the host's part of a run under Robolectric. It enrolls with the server
 * stand-in, whose sync installs the sample application, launches ViewActivity with the launcher
 * intent, writes a screenshot and prints the texts on screen. Run by the README's command (exec:java with the test class path).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	static final String SCREENSHOT = System.getProperty("screenshot", "target/screenshot.png");

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		installApplication(context);
		ViewActivity activity = launch();
		screenshot(activity, new File(SCREENSHOT));
		printTexts(activity);
	}

	/**
	 * Starts the server stand-in on 127.0.0.1 with stubs/app, hands EnrollService an enrollment URI
	 * naming it and waits for the full sync it starts, which installs the application.
	 */
	void installApplication(Context context) throws Exception {
		StubServer server = new StubServer(0, new File("stubs/app"), 1234);
		server.start();
		String uri = server.getEnrollmentUri(1234);
		System.out.println("Enrolling: " + uri);
		System.out.println("Enrollment result: " + EnrollServiceTest.enroll(Uri.parse(uri)));
		AndroidSyncImplementationTest.waitForSync();
	}

	ViewActivity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		ViewActivity activity = Robolectric.buildActivity(ViewActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	void screenshot(ViewActivity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView().getRootView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getAbsoluteFile().getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	void printTexts(ViewActivity activity) {
		System.out.println("Title: " + activity.getTitle());
		List<String> texts = new ArrayList<String>();
		collectTexts(activity.getWindow().getDecorView(), texts);
		for (String text : texts) {
			System.out.println("Text: " + text);
		}
	}

	private static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
