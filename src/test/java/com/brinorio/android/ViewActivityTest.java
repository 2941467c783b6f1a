package com.brinorio.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ViewActivityTest {
	@Test
	public void launch() throws Exception {
		ApplicationSyncTest.installSample(RuntimeEnvironment.getApplication(), "1");
		ActivityController<ViewActivity> controller = Robolectric.buildActivity(ViewActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		ShadowLooper.idleMainLooper();
		ViewActivity a = controller.get();
		System.out.println("TITLE " + a.getTitle());
		dump(a.getWindow().getDecorView(), "");
	}

	static void dump(View v, String indent) {
		System.out.println(indent + v.getClass().getSimpleName() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "") + " vis=" + v.getVisibility());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
		}
	}
}
