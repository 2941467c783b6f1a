/*
 * Drives the media widgets of the sample /media view in a ViewActivity: signature pad, camera,
 * barcode scanner, date and time pickers, location, HTML and image. setUp builds an application
 * package from every file in stubs/app, installs it and opens the view. Each test clicks a widget,
 * reads the activity or dialog it starts through Robolectric shadows, and feeds a result back. It
 * then checks what the ViewInstance binds, what lands in the attachment cache and queue, and what
 * the widget shows.
 */
package com.brinorio.android.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinorio.Message;
import com.brinorio.UUID;
import com.brinorio.android.AndroidAttachmentCache;
import com.brinorio.android.ApplicationSync;
import com.brinorio.android.AttachmentQueue;
import com.brinorio.android.PathDrawable;
import com.brinorio.android.R;
import com.brinorio.android.SignatureActivity;
import com.brinorio.android.ViewActivity;
import com.brinorio.data.Location;
import com.brinorio.rhino.ui.ViewInstance;
import com.google.protobuf.ByteString;

import java.io.File;
import java.io.OutputStream;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The media widgets on the sample application's view /media, shown by ViewActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaWidgetsTest {
	private ViewActivity activity;
	private ViewInstance view;

	@Before
	public void showMediaView() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Each file in stubs/app becomes a named entry with its bytes in a package tagged "1". The
		// package is then installed with ApplicationSync.install.
		Message.ApplicationPackage.Builder pkg = Message.ApplicationPackage.newBuilder().setTag("1");
		for (File file : new File("stubs/app").listFiles()) {
			pkg.addFile(Message.ApplicationPackage.File.newBuilder().setName(file.getName())
					.setData(ByteString.copyFrom(FileUtils.readFileToByteArray(file))));
		}
		ApplicationSync.install(context, pkg.build());
		Intent intent = new Intent(context, ViewActivity.class).putExtra("com.brinorio.view.name", "/media");
		activity = Robolectric.buildActivity(ViewActivity.class, intent).setup().get();
		view = activity.getViewInstance();
	}

	/** The root view of the widget labelled label. */
	private View widget(String label) {
		return widget(activity.getWindow().getDecorView(), label);
	}

	private static View widget(View root, String label) {
		// A matching label returns its parent, the container holding the label and the widget's
		// own views. The search is depth-first, and the first match wins.
		if (root instanceof TextView && label.equals(((TextView) root).getText().toString())) {
			return (View) root.getParent();
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = widget(((ViewGroup) root).getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private Button button(String label) {
		// The value button is looked up by id inside that container, so each widget with a button
		// uses R.id.form_value_button.
		return (Button) widget(label).findViewById(R.id.form_value_button);
	}

	private Intent started() {
		// Throws a NullPointerException if the click started no activity for result.
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	@Test
	public void signatureBecomesCachedQueuedAndBoundAttachment() throws Exception {
		widget("Signature").performClick();
		Intent request = started();
		assertEquals(SignatureActivity.class.getName(), request.getComponent().getClassName());
		assertEquals("Signature", request.getStringExtra("com.brinorio.extra.title"));

		SignatureActivity pad = Robolectric.buildActivity(SignatureActivity.class, request).setup().get();
		ViewGroup root = (ViewGroup) ((ViewGroup) pad.findViewById(android.R.id.content)).getChildAt(0);
		View surface = root.getChildAt(0);
		// A touch down at (10, 20) and a move to (60, 80) draw one line, which the SVG path
		// records as M10 20L60 80.
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 80, 0));
		((ViewGroup) root.getChildAt(1)).getChildAt(1).performClick();
		ShadowActivity padShadow = shadowOf(pad);
		String svg = padShadow.getResultIntent().getStringExtra("com.brinorio.result.svg");
		assertTrue(svg, svg.contains("d=\"M10 20L60 80\""));

		// Hands the pad's result intent to the view activity as if the pad had returned it.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, padShadow.getResultIntent());
		UUID id = (UUID) view.evaluate("signature");
		// The same SVG text sits in the attachment cache under the bound id with extension svg,
		// and the attachment queue's first entry is named after the id plus .svg.
		File cached = new AndroidAttachmentCache(activity).getCachedAttachment(id, "svg");
		assertEquals(svg, FileUtils.readFileToString(cached, "UTF-8"));
		assertEquals(id + ".svg", new AttachmentQueue(activity).list().get(0).getName());
		assertTrue(((ImageView) activity.findViewById(R.id.form_signature_preview)).getDrawable() instanceof PathDrawable);
		// signed is read only after posted main-looper work runs; it then holds the signature id
		// as a string.
		ShadowLooper.idleMainLooper();
		assertEquals(id.toString(), view.evaluate("signed"));

		// Done on an empty pad returns no SVG, which clears the signature; a cancel changes nothing.
		widget("Signature").performClick();
		request = started();
		pad = Robolectric.buildActivity(SignatureActivity.class, request).setup().get();
		((ViewGroup) ((ViewGroup) ((ViewGroup) pad.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1)).getChildAt(1).performClick();
		// The empty pad's result is first delivered as cancelled, so the bound id stays unchanged.
		shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, shadowOf(pad).getResultIntent());
		assertEquals(id, view.evaluate("signature"));
		widget("Signature").performClick();
		// The same empty-pad result, now with RESULT_OK, clears both the bound value and the
		// preview.
		shadowOf(activity).receiveResult(started(), Activity.RESULT_OK, shadowOf(pad).getResultIntent());
		assertNull(view.evaluate("signature"));
		assertNull(((ImageView) activity.findViewById(R.id.form_signature_preview)).getDrawable());
	}

	@Test
	public void cameraAndScannerResultsAreBound() throws Exception {
		widget("Photo").performClick();
		Intent camera = started();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera is asked to write to this Uri. The test writes the PNG there itself and
		// returns no data intent.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		OutputStream out = activity.getContentResolver().openOutputStream(output);
		out.write(FileUtils.readFileToByteArray(new File("stubs/app/placeholder.png")));
		out.close();
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		UUID id = (UUID) view.evaluate("photo");
		// The output Uri's last segment is the name of the cached jpg file for the bound id.
		assertEquals(output.getLastPathSegment(), new AndroidAttachmentCache(activity).getCachedAttachment(id, "jpg").getName());
		assertEquals(id + ".jpg", new AttachmentQueue(activity).list().get(0).getName());
		assertTrue(((ImageView) widget("Photo").findViewById(R.id.form_picture_preview)).getDrawable() instanceof BitmapDrawable);

		button("Code").performClick();
		Intent scan = started();
		// The scanner is started with the SCAN action. Its SCAN_RESULT extra becomes both the
		// bound code and the button text.
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4006381333931"));
		assertEquals("4006381333931", view.evaluate("code"));
		assertEquals("4006381333931", button("Code").getText().toString());
	}

	@Test
	public void pickedDatesAreBound() throws Exception {
		button("Day").performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog counts months from 0, so 1 is the second month.
		date.updateDate(2024, 1, 29);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// a date is midnight GMT of the day picked
		assertEquals(1709164800000L, ((Date) view.evaluate("day")).getTime());
		assertFalse(button("Day shown").isEnabled());

		TimeZone zone = TimeZone.getDefault();
		// The default zone is global, so it is switched to GMT+02:00 only around the date-and-time
		// pick and restored in finally.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
		try {
			button("Moment").performClick();
			date = (DatePickerDialog) ShadowDialog.getLatestDialog();
			date.updateDate(2024, 1, 29);
			date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			// Confirming the date opens a time dialog, which is fetched as the latest dialog.
			TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
			time.updateTime(13, 30);
			time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
		} finally {
			TimeZone.setDefault(zone);
		}
		// a date and time is in the device's zone
		assertEquals(1709164800000L + (11 * 60 + 30) * 60000L, ((Date) view.evaluate("moment")).getTime());
	}

	@Test
	public void htmlAndApplicationImageAreShown() {
		// The form is the signature widget's grandparent. Its first child is the HTML WebView, and
		// its second is the application's image.
		ViewGroup form = (ViewGroup) widget("Signature").getParent().getParent();
		assertTrue(shadowOf((WebView) form.getChildAt(0)).getLastLoadDataWithBaseURL().data.startsWith("<p>Sign"));
		assertEquals(16, ((BitmapDrawable) ((ImageView) form.getChildAt(1)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void betterLocationFixesAreBound() throws Exception {
		// The permission and an enabled GPS provider must be in place before the Place button asks
		// for updates.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		button("Place").performClick();
		// a fix replaces the bound one only when its accuracy, aged by a unit a second, is better;
		// fixes less than the requested second apart are dropped before they reach the listener
		shadowOf(manager).simulateLocation(fix(-33.9, 18.4, 20, 5000));
		// Advancing the looper two seconds puts the second fix well past the requested one-second
		// gap, so it reaches the listener.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		shadowOf(manager).simulateLocation(fix(-34.0, 18.5, 500, 0));
		ShadowLooper.idleMainLooper();
		// The first fix had accuracy 20 and was 5 s old; with 2 more seconds it has aged to about
		// 27. That stays ahead of the new fix's 500, so it remains bound.
		Location bound = (Location) view.evaluate("place");
		assertEquals(-33.9, bound.getLatitude(), 1e-9);
		// The button shows six decimals and the raw accuracy of 20 m, not the aged value.
		assertEquals("-33.900000, 18.400000 \u00b120 m", button("Place").getText().toString());
	}

	private static android.location.Location fix(double latitude, double longitude, float accuracy, long age) {
		android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(accuracy);
		// age backdates the fix's wall-clock time, while its elapsed-realtime stamp is the
		// present.
		fix.setTime(System.currentTimeMillis() - age);
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return fix;
	}
}
