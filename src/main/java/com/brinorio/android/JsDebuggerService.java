package com.brinorio.android;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the debug interfaces of the views on screen in development mode. The remote debugger that
 * would use them is not part of this program.
 */
public class JsDebuggerService extends Service {
	public class LocalBinder extends Binder {
		public JsDebuggerService getService() {
			return JsDebuggerService.this;
		}
	}

	private final IBinder binder = new LocalBinder();
	final List<Object> interfaces = new ArrayList<Object>();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void registerInterface(Object debug) {
		if (!interfaces.contains(debug)) {
			interfaces.add(debug);
		}
	}

	public void unregisterInterface(Object debug) {
		interfaces.remove(debug);
	}
}
