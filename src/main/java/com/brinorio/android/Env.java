/*
 * Static helpers that tie the stored settings to enrollment state and build the remote, sync and
 * store objects from them. enroll purges local databases and files when the stored app name, base
 * URL or account changes, and willLoseData applies a similar comparison, but only when queues hold
 * data, so EnrollService can decline before that purge happens. unenroll clears the settings,
 * deletes the apps directory and requests a restart.
 */
package com.brinorio.android;

import android.content.Context;

import com.brinorio.Message;
import com.brinorio.Settings;
import com.brinorio.android.diagnostics.StorageDiagnostic;
import com.brinorio.android.impl.AndroidRemoteService;
import com.brinorio.android.impl.AndroidSyncImplementation;
import com.brinorio.android.impl.SharedPreferenceSettings;
import com.brinorio.data.DatabaseHelper;
import com.brinorio.data.SQLiteStore;
import com.brinorio.log.Logger;
import com.brinorio.remote.SyncImplementation;
import com.brinorio.remote.SyncInterface;
import com.brinorio.rhino.Application;
import com.brinorio.schema.Schema;

import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class Env {
	public final static Logger log = Logger.get("Env");

	/**
	 * Returns a new instance on every call, so each helper reads the persisted values afresh.
	 */
	public static SharedPreferenceSettings getSettings(Context context) {
		return new SharedPreferenceSettings(context);
	}

	public static boolean isEnrolled(Context context) {
		return getSettings(context).isEnrolled();
	}

	public static void unenroll(Context context) {
		getSettings(context).unenroll();
		try {
			// Failure is logged and ignored so the restart request below still runs.
			FileUtils.deleteDirectory(ApplicationSync.getAppsDir(context));
		} catch (Exception ex) {
			log.warn("Unable to delete apps directory", ex);
		}
		ViewCloser.requestRestart(context);
	}

	public static void enroll(Context context, String baseURL, Message.UserCredentials credentials) {
		String appName = credentials.getAppName();
		String accountId = credentials.getAccountId();

		SharedPreferenceSettings settings = getSettings(context);
		String oldAppName = settings.getApplicationName();
		String oldBaseUrl = settings.getBaseURL();
		String oldAccount = settings.getAccountId();
		// && binds tighter than ||, so the account is compared only when one was stored; nothing
		// is purged when the old app name or URL is null, as on a first enrollment.
		if (oldAppName != null && oldBaseUrl != null && (!oldAppName.equals(appName) || !oldBaseUrl.equals(baseURL)
				|| oldAccount != null && !oldAccount.equals(accountId))) {
			log.info("App name/url changed from " + oldAppName + "/" + oldBaseUrl + "/" + oldAccount + " to " + appName
					+ "/" + baseURL + "/" + accountId
					+ " - deleting data");
			DatabaseHelper.purgeAll(context);
			deleteAppFiles(context);
			SyncImplementation.clearTemporaryData();
		}
		// The new values are written only after any purge and become persistent at save().
		settings.enroll(credentials);
		settings.setBaseURL(baseURL);
		settings.setApplicationName(appName);
		settings.setApplicationLabel(null);

		settings.save();
	}
	
	public static boolean willLoseData(Context context, String appName, String baseUrl, String accountId) {
		boolean dataLossWarning = false;
		// With no queued data nothing can be lost, so any change returns false.
		if (StorageDiagnostic.getTotalQueueSize(context) != 0){	
			SharedPreferenceSettings settings = getSettings(context);
			String oldAccount = settings.getAccountId();
			// Unlike enroll's purge test, an account change counts here even when the old app name
			// or URL is null.
			if (oldAccount != null &&  ! oldAccount.equals(accountId)) {
				dataLossWarning = true;
			}
			// A change of application or server makes enroll purge the data too
			String oldAppName = settings.getApplicationName();
			String oldBaseUrl = settings.getBaseURL();
			if (oldAppName != null && oldBaseUrl != null && (!oldAppName.equals(appName) || !oldBaseUrl.equals(baseUrl))) {
				dataLossWarning = true;
			}
		}
		return dataLossWarning;
	}
	
	public static String getAccountId(Context context) {
		return getSettings(context).getAccountId();
	}

	/**
	 * Each directory is deleted in its own try so one failure does not stop the others.
	 */
	private static void deleteAppFiles(Context context) {
		try {
			FileUtils.deleteDirectory(context.getCacheDir());
		} catch (Exception ex) {
			log.warn("Unable to delete cache directory", ex);
		}
		try {
			FileUtils.deleteDirectory(StoragePath.getExternalCacheDir(context));
		} catch (Exception ex) {
			log.warn("Unable to delete cache directory", ex);
		}
		try {
			FileUtils.deleteDirectory(StoragePath.getExternalStorageDir(context));
		} catch (Exception ex) {
			log.warn("Unable to delete external files", ex);
		}
	}

	// ------------------ Remote/Data storage/Sync

	public static AndroidRemoteService getRemote(Context context) {
		AndroidRemoteService remote;
		// Returns null when not enrolled; callers must check for it.
		if (isEnrolled(context)) {
			Settings settings = Env.getSettings(context);
			remote = new AndroidRemoteService(context, settings.getBaseURL());
			remote.setAuthDetails(settings.getEnrollmentId(), settings.getKey());
		} else {
			remote = null;
		}
		return remote;
	}

	public static SyncInterface getSyncInterface(Context context) {
		return AndroidSyncImplementation.getSyncInterface(context);
	}

	public static SQLiteStore getStore(Context context, Application application) {
		SQLiteStore store;
		// A null application yields a null store rather than an exception.
		if (application == null) {
			store = null;
		} else {
			Schema schema = application.getSchema();
			store = new SQLiteStore(schema, context);
		}
		return store;
	}

	public static Application getApplication(Context context, String tag) throws IOException {
		return ApplicationSync.loadApplication(context, tag);
	}

}
