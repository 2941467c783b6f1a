/*
 * Gathers values that identify this install and device: a lasting random id, maker and model, the
 * telephony ids and the package name.
 */
package com.brinorio.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.brinorio.UUID;

public class DeviceData {
	/**
	 * A random id made on first use and kept in the app's preferences.
	 */
	public static synchronized String getDeviceId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE);
		String id = prefs.getString("device_id", null);
		if (id == null) {
			id = UUID.create().toString();
			// commit writes before returning, so the id is stored before anyone sees it.
			prefs.edit().putString("device_id", id).commit();
		}
		return id;
	}

	public static String getDeviceDescription() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	/**
	 * Null where the system withholds it.
	 */
	public static String getIMEI(Context context) {
		try {
			return getTelephony(context).getDeviceId();
		} catch (SecurityException e) {
			return null;
		}
	}

	/**
	 * As with getIMEI, a SecurityException from the system becomes null.
	 */
	public static String getIMSI(Context context) {
		try {
			return getTelephony(context).getSubscriberId();
		} catch (SecurityException e) {
			return null;
		}
	}

	private static TelephonyManager getTelephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}
}
