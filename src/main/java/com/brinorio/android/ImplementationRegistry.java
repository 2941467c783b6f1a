package com.brinorio.android;

/**
 * Maps a view's native implementation name to the activity that shows it. Only ViewActivity exists.
 */
public class ImplementationRegistry {
	public static Class<?> getImplementation(String nativeImplementation) {
		return ViewActivity.class;
	}
}
