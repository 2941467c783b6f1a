package com.brinorio.android;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Closes every open view after a restart is requested, such as after unenrolling. A view asks on
 * each start and resume; one first seen after the request stays open.
 */
public class ViewCloser {
	private static int generation = 0;
	private static final Map<Context, Integer> seen = new WeakHashMap<Context, Integer>();

	public static synchronized void requestRestart(Context context) {
		generation++;
	}

	public static synchronized boolean shouldClose(Context view) {
		Integer first = seen.get(view);
		if (first == null) {
			seen.put(view, generation);
			return false;
		}
		return first < generation;
	}
}
