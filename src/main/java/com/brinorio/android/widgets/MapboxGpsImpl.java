/*
 * Fills a location binding from the device's location providers. Pressing the button registers one
 * listener with every enabled provider. Each fix becomes a Location and is compared with the bound
 * value; if it is better, it is bound, which writes, validates and refreshes. onPause unregisters
 * the listener, and format turns the bound value into the button text.
 */
package com.brinorio.android.widgets;

import android.Manifest;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.data.Location;
import com.brinorio.rhino.ui.GpsItem;

import java.util.Locale;

/**
 * Captures the device's location as text (no map): once pressed, every fix from an enabled
 * provider that is better than the bound one is bound, until the view pauses.
 */
public class MapboxGpsImpl extends ValueWidget<GpsItem> {
	private LocationManager manager;

	private LocationListener listener = new LocationListener() {
		public void onLocationChanged(android.location.Location fix) {
			// Missing altitude or accuracy becomes NaN, which format checks before adding the
			// accuracy.
			Location location = new Location(fix.getLatitude(), fix.getLongitude(),
					fix.hasAltitude() ? (float) fix.getAltitude() : Float.NaN,
					fix.hasAccuracy() ? fix.getAccuracy() : Float.NaN, Float.NaN, fix.getTime());
			if (location.isBetterThan((Location) getScope().evaluate(getBinding()))) {
				bind(location);
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	public MapboxGpsImpl(WidgetEnvironment environment, GpsItem item) {
		super(environment, item);
	}

	@Override
	protected int getHint() {
		return R.string.capture_location;
	}

	@Override
	protected void pick() {
		manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
		try {
			for (String provider : manager.getProviders(true)) {
				// Each provider sends at most one update per second, with no minimum distance
				// between fixes.
				manager.requestLocationUpdates(provider, 1000, 0, listener);
			}
		} catch (SecurityException e) {
			// Asked for once denied; the next press listens.
			devLog.error("No permission for the location", e);
			// Runtime permission requests exist from API 23 on; below that the permission is
			// granted at install.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				activity.requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 0);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (manager != null) {
			manager.removeUpdates(listener);
		}
	}

	@Override
	protected String format(Object value) {
		Location location = (Location) value;
		// Locale.US keeps a dot as the decimal separator; for example 52.5, 13.4 with accuracy 8.6
		// gives "52.500000, 13.400000 ±9 m".
		String text = String.format(Locale.US, "%.6f, %.6f", location.getLatitude(), location.getLongitude());
		if (!Float.isNaN(location.getHorizontalAccuracy())) {
			text += " \u00b1" + Math.round(location.getHorizontalAccuracy()) + " m";
		}
		return text;
	}
}
