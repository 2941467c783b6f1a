package com.brinorio.android.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.brinorio.Settings;
import com.brinorio.UUID;

/**
 * Settings kept in the app's shared preferences. Texts and ids are stored as strings marked with
 * their type, so get returns the Java type that set was given. Changes are written by save.
 */
public class SharedPreferenceSettings extends Settings {
	private final SharedPreferences preferences;
	private SharedPreferences.Editor editor;

	public SharedPreferenceSettings(Context context) {
		preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	@Override
	protected Object get(String key) {
		Object value = preferences.getAll().get(key);
		if (value instanceof String) {
			String text = (String) value;
			return text.startsWith("u") ? UUID.from(text.substring(1)) : text.substring(1);
		}
		return value;
	}

	@Override
	protected void set(String key, Object value) {
		if (value == null) {
			remove(key);
		} else if (value instanceof Long) {
			edit().putLong(key, (Long) value);
		} else if (value instanceof UUID) {
			edit().putString(key, "u" + value);
		} else {
			edit().putString(key, "s" + value);
		}
	}

	@Override
	protected void remove(String key) {
		edit().remove(key);
	}

	@Override
	public void save() {
		if (editor != null) {
			editor.commit();
			editor = null;
		}
	}

	private SharedPreferences.Editor edit() {
		if (editor == null) {
			editor = preferences.edit();
		}
		return editor;
	}

	public boolean isDevelopmentMode() {
		return preferences.getBoolean("development_mode", false);
	}

	/**
	 * The development settings are written at once.
	 */
	public void setDevelopmentMode(boolean developmentMode) {
		preferences.edit().putBoolean("development_mode", developmentMode).commit();
	}

	public void setDevelopmentServer(String server) {
		preferences.edit().putString("development_server", server).commit();
	}

	public void setDevelopmentToken(String token) {
		preferences.edit().putString("development_token", token).commit();
	}
}
