/*
 * Runs device enrollment from intents whose URI path selects a normal or a debug enrollment, and
 * reports an integer result code back through an optional PendingIntent. onStartCommand bumps a
 * static counter before the IntentService queues the intent, and onHandleIntent lowers it when
 * handling ends, so isBusy tells whether any request is still outstanding. Both paths end in
 * enroll(String, String, boolean), which calls the server through callEnroll and stores the
 * returned credentials via Env. A password-less first response is followed by a real registration
 * only when Env.willLoseData finds no queued data at risk. processEnrollmentUri maps every
 * exception to a negative code.
 */
package com.brinorio.android;

import android.app.Activity;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.brinorio.Message;
import com.brinorio.android.diagnostics.Diagnostic;
import com.brinorio.android.impl.AndroidRemoteService;
import com.brinorio.android.impl.SharedPreferenceSettings;
import com.brinorio.log.Logger;
import com.brinorio.remote.HttpException;
import com.brinorio.remote.RemoteException;
import com.brinorio.remote.RemoteService;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class EnrollService extends IntentService {

	private final static Logger log = Logger.get("EmbarkEnrollService");

	/**
	 * Counts intents accepted by onStartCommand whose handling has not finished; being static,
	 * isBusy can read it without a service instance.
	 */
	private static final AtomicInteger pending = new AtomicInteger();
	
	public EnrollService() {
		super("EnrollService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			Uri enroll = intent.getData();
			
			// Optional: when absent, the caller gets no result and the outcome is only visible in
			// the log.
			PendingIntent intentResult = intent.getParcelableExtra("embark.result_intent");
			boolean force = intent.getBooleanExtra("embark.force", false);
			
			int result = processEnrollmentUri(enroll, force);

			if (intentResult != null) {
				Intent send = new Intent();
				send.putExtra("embark.result_code", result);
				try {
					// A delivery failure, such as a canceled PendingIntent, is logged and does not
					// change the enrollment outcome.
					intentResult.send(this, Activity.RESULT_OK, send);
				} catch (Exception ex) {
					log.warn("Could not return enrollment result", ex);
				}
			}
		} finally {
			// In finally so every start counted in onStartCommand is uncounted even if handling
			// throws.
			pending.decrementAndGet();
		}
	}
	
	public static boolean isBusy() {
		return pending.get() > 0;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Incremented before super queues the intent, so isBusy is true from acceptance until
		// onHandleIntent finishes this request.
		pending.incrementAndGet();
		return super.onStartCommand(intent, flags, startId);
	}

	// Result codes: 1 enrolled, 2 not enrolled to avoid losing queued data,
	// -1 general error, -2 SSL error, -3 already enrolled, -4 key not found,
	// -5 I/O error, -6 server/HTTP error
	protected int processEnrollmentUri(Uri enroll, boolean force) {

		try {
			String path = enroll.getPath();
			// A URI with no path makes this throw a NullPointerException, which the generic
			// handler turns into -1.
			if (path.equals("/enroll")) {
				// enroll returns false only when it held back to avoid purging queued data.
				boolean dataLossWarning = !enroll(enroll, force);
				if (dataLossWarning) {
					return 2;
				}
			} else if (path.equals("/debug-enroll")) {
				boolean dataLossWarning = !debugEnroll(enroll, force);
				if (dataLossWarning) {
					return 2;
				}
			} else {
				throw new Exception("Unhandled URI: " + enroll);
			}
			return 1;
		} catch (RemoteException ex) {
			log.warn("Enrollment failed", ex);

			// The server error text decides the code; "Already enrolled" is tested before "not
			// found", and a null or unmatched message gives -6.
			String message = ex.getMessage();
			if (message == null) {
				return -6;
			}
			if (message.contains("Already enrolled")) {
				return -3;
			}
			if (message.contains("not found")) {
				return -4;
			}
			return -6;
		} catch (NumberFormatException ex) {
			log.warn("Enrollment error", ex);
			return -4;
		} catch (HttpException ex) {
			log.warn("Enrollment error", ex);
			return -6;
		} catch (SSLException ex) {
			log.warn("Enrollment error", ex);
			return -2;
		} catch (IOException ex) {
			log.warn("Enrollment error", ex);
			return -5;
		} catch (JSONException ex) {
			log.warn("Enrollment error", ex);
			return -1;
		} catch (Exception ex) {
			log.warn("Enrollment error", ex);
			return -1;
		}
	}

	protected boolean debugEnroll(Uri enroll, boolean force) throws Exception {
		String token = enroll.getQueryParameter("k");
		String serverUrl = enroll.getQueryParameter("u");
		// The token and device identifiers go only over https, or to this device's own loopback
		Uri server = Uri.parse(serverUrl);
		if (!"https".equals(server.getScheme()) && !"127.0.0.1".equals(server.getHost()) && !"localhost".equals(server.getHost())) {
			throw new SSLException("Debug server is not https: " + serverUrl);
		}

		// The response must carry enrollment_url and auth_token; a missing one throws
		// JSONException, giving -1.
		JSONObject response = debugEnrollRequest(serverUrl, token);

		String enrollmentUrlString = response.getString("enrollment_url");
		Uri enrollmentUrl = Uri.parse(enrollmentUrlString);

		// Development settings are stored only when credentials were saved; if enrollment held
		// back, the device stays out of development mode.
		boolean saved = enroll(enrollmentUrl, force);
		if (saved) {
			// Now we set development parameters
			SharedPreferenceSettings settings = Env.getSettings(this);
			
			String authToken = response.getString("auth_token");
			
			settings.setDevelopmentServer(serverUrl);
			settings.setDevelopmentToken(authToken);
			settings.setDevelopmentMode(true);
		}
		return saved;
	}

	protected JSONObject debugEnrollRequest(String serverUrl, String token) throws IOException, JSONException {
		// Only the query values are URL-encoded; serverUrl is used as given, with "/enroll"
		// appended directly to it.
		String request = serverUrl + "/enroll?device_id=" + Uri.encode(DeviceData.getDeviceId(this)) + "&token="
				+ Uri.encode(token) + "&device_description=" + Uri.encode(DeviceData.getDeviceDescription());

		HttpRequestBase get = new HttpGet(request);
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpResponse response = httpclient.execute(get);
			// The body is read before the status is checked so a short error body can go into the
			// exception message.
			String s = IOUtils.toString(response.getEntity().getContent(), "UTF-8");

			int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode == 200) {
				return new JSONObject(s);
			} else {
				// Bodies under 100 characters are appended to the reason phrase; longer ones are
				// dropped from the message.
				if (s.length() < 100) {
					throw new HttpException(statusCode, response.getStatusLine().getReasonPhrase() + ": " + s);
				} else {
					throw new HttpException(statusCode, response.getStatusLine().getReasonPhrase());
				}
			}
		} finally {
			// Runs on success and on exceptions, releasing the client's connections either way.
			httpclient.getConnectionManager().shutdown();
		}
	}

	protected boolean enroll(Uri enrollmentUrl, boolean force) throws Exception {
		String token = enrollmentUrl.getQueryParameter("k");
		String serverUrl = enrollmentUrl.getQueryParameter("u");
		
		String h = enrollmentUrl.getQueryParameter("h");
		if (serverUrl == null && h != null) {
			// Only a host given: build the default mobile URL from it
			serverUrl = "https://" + h + "/mobile/";
		}
		
		return enroll(serverUrl, token, force);
	}


	/**
	 * Unenrolling first clears settings, deletes the apps directory and requests a restart; the
	 * new credentials are then stored and a full sync started.
	 */
	protected void saveCredentials(String baseUrl, Message.UserCredentials credentials) {
		Env.unenroll(this);
		Env.enroll(this, baseUrl, credentials);
		Env.getSyncInterface(this).fullSync();
	}

	/**
	 * With force false, the first call only preregisters; without a password, the app name and
	 * account it returns are checked against local queued data before a second, registering call.
	 */
	protected boolean enroll(String baseUrl, String keyString, boolean force) throws Exception {
		AndroidRemoteService remote = new AndroidRemoteService(this, baseUrl);
		Message.UserCredentials credentials = callEnroll(remote, keyString, force);
		if (credentials.hasPassword()) {
			saveCredentials(baseUrl, credentials);
			Diagnostic.refreshAll(this);
			return true;
		} else {
			// Returning false here stores nothing, and processEnrollmentUri reports code 2.
			if(Env.willLoseData(this, credentials.getAppName(), baseUrl, credentials.getAccountId())) {
				return false;
			} else {
				credentials = callEnroll(remote, keyString, true);
				saveCredentials(baseUrl, credentials);
				Diagnostic.refreshAll(this);
				return true;
			}
		}
	}

	
	/**
	 * register false sets preregister true; IMEI and IMSI are added only when DeviceData returns
	 * them.
	 */
	protected Message.UserCredentials callEnroll(RemoteService remote, String keyString, boolean register) throws IOException, RemoteException {
		long key = Long.parseLong(keyString);

		Message.RegisterUser.Builder reg = Message.RegisterUser.newBuilder();
		
		reg.setPreregister(! register);

		String imei = DeviceData.getIMEI(this);
		String imsi = DeviceData.getIMSI(this);

		reg.setEnrollmentKey(key);
		reg.setManufacturer(Build.BRAND);
		reg.setModel(Build.MODEL);
		if (imei != null) {
			reg.setImei(imei);
		}
		if (imsi != null) {
			reg.setImsi(imsi);
		}

		String packageName = DeviceData.getPackageName(this);

		reg.setOperatingSystem(Message.RegisterUser.OperatingSystem.ANDROID);
		// Build fingerprint and package name, separated by one space.
		reg.setPlatform(Build.FINGERPRINT + " " + packageName);

		reg.setDeviceId(DeviceData.getDeviceId(this));

		ByteString result = remote.call(Message.Request.Type.REGISTER_USER, reg.build());
		return Message.UserCredentials.parseFrom(result);
	}
}
