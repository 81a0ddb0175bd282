/*
 * Gets a single location fix from the GPS and/or network provider, with a 2 second timeout, and
 * passes the result, or null, to a LocationResult callback. requestLocation registers listeners on
 * whichever providers are enabled. The first fix cancels the timeout, unregisters both listeners
 * and posts the location 500 ms later; the timeout unregisters both and reports null. The Handlers
 * bind to the Looper of the thread that creates them, so build this object and call
 * requestLocation on a thread that has one, such as the main thread.
 */
package com.evrevel.ahadssdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

final class DeviceLocation {
	
	LocationManager locationManager;
	LocationResult resultListener;
	private boolean gpsEnabled = false;
	private boolean networkEnabled = false;
	
	public final boolean requestLocation(final Context context, final LocationResult result) {

		this.resultListener = result;
		if (locationManager == null)
			locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		// exceptions will be thrown if provider is not permitted.
		try { gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch(Exception ex) {}
		// If a provider check throws, its flag keeps the value from the previous call, which
		// starts as false.
		try { networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch(Exception ex) {}

		// don't start listeners if no provider is enabled
		if(!gpsEnabled && !networkEnabled) {
			// With no provider enabled, null still goes to the callback, 1 second later, and the
			// method returns false.
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					resultListener.gotLocation(null);
				}
			}, 1000);
			return false;
		}

		if (gpsEnabled && networkEnabled) {
			// Asks for updates at most every 20000 ms or 1000 m; only the first fix is used.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					20000, 1000, gpsListener);
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 20000, 1000,
					networkListener);
		} else if (gpsEnabled) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					20000, 1000, gpsListener);
		} else if (networkEnabled) {
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 20000, 1000,
					networkListener);
		}
		timeoutHandler.sendEmptyMessageDelayed(0, 2000); // gives up after 2 secs
		return true;

	}

	LocationListener gpsListener = new LocationListener() {
		public void onLocationChanged(final Location location) {
			// Cancels the pending timeout so that null is not reported after this fix.
			timeoutHandler.removeMessages(0);
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					resultListener.gotLocation(location);
				}
			}, 500);
			locationManager.removeUpdates(this);
			locationManager.removeUpdates(networkListener);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	LocationListener networkListener = new LocationListener() {
		public void onLocationChanged(final Location location) {
			timeoutHandler.removeMessages(0);
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					resultListener.gotLocation(location);
				}
			}, 500);
			locationManager.removeUpdates(this);
			locationManager.removeUpdates(gpsListener);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	@SuppressLint("HandlerLeak")
	Handler timeoutHandler = new Handler() {
		// Runs 2 seconds after requestLocation when no listener has received a fix first.
		public void handleMessage(Message msg) {
			locationManager.removeUpdates(gpsListener);
			locationManager.removeUpdates(networkListener);
			resultListener.gotLocation(null);
		}
	};

	public interface LocationResult {
		public void gotLocation(Location location);
	}
}
