/*
 * Holds the static checks run before showing ads: whether the app holds the permissions the SDK
 * needs, whether an activity declares the configChanges it needs, whether any network is
 * connected, and whether a string is all digits. Problems are logged under one tag.
 */
package com.evrevel.ahadssdk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

final class SdkUtils {

	/**
	 * Tag used for every log line in this class.
	 */
	private static String LOG_TAG = "Ahoy Ads";

	/**
	 * Four permissions are required and checked in order, and the method returns false at the
	 * first one denied, after logging it. The two location permissions only log a warning, so the
	 * result is true whenever the first four are granted.
	 */
	public static boolean hasRequiredPermissions(Context context) {
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();

		int perm = pm.checkPermission(Manifest.permission.INTERNET, packageName);
		if (perm == PackageManager.PERMISSION_DENIED) {
			Log.e(LOG_TAG, "INTERNET permission must be enabled in AndroidManifest.xml.");
			return false;
		}

		perm = pm.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, packageName);
		if (perm == PackageManager.PERMISSION_DENIED) {
			Log.e(LOG_TAG, "ACCESS_NETWORK_STATE permission must be enabled in AndroidManifest.xml.");
			return false;
		}

		perm = pm.checkPermission(Manifest.permission.SEND_SMS, packageName);
		if (perm == PackageManager.PERMISSION_DENIED) {
			Log.e(LOG_TAG, "SEND_SMS permission must be enabled in AndroidManifest.xml");
			return false;
		}
		perm = pm.checkPermission(Manifest.permission.CALL_PHONE, packageName);
		if (perm == PackageManager.PERMISSION_DENIED) {
			Log.e(LOG_TAG, "CALL_PHONE permission must be enabled in AndroidManifest.xml.");
			return false;
		}

		perm = pm.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, packageName);
		if (perm == PackageManager.PERMISSION_DENIED)
			Log.w(LOG_TAG, "Enable ACCESS_COARSE_LOCATION permission in AndroidManifest.xml to get location based ads.");

		perm = pm.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, packageName);
		if (perm == PackageManager.PERMISSION_DENIED)
			Log.w(LOG_TAG, "Enable ACCESS_FINE_LOCATION permission in AndroidManifest.xml to get location based ads.");

		return true;
	}

	/**
	 * Returns true only if the activity resolved for intent declares all seven configChanges
	 * flags. It stops at the first missing flag and logs it. resolveInfo is not null-checked, so
	 * intent must resolve to an activity.
	 */
	public final static boolean hasConfigChanges(Context context, Intent intent) {
		PackageManager pm = context.getPackageManager();

		ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

		// configChanges is a bit set. Each check below keeps one CONFIG_ bit, and a zero result
		// means that flag is missing; for example, a value of orientation|screenSize fails at the
		// first check, keyboard.
		int configChanges = resolveInfo.activityInfo.configChanges;

		// CONFIG_KEYBOARD
		int changes = configChanges & ActivityInfo.CONFIG_KEYBOARD;
		if (changes == 0) {
			logMissingConfig("keyboard");
			return false;
		}

		// CONFIG_KEYBOARD_HIDDEN
		changes = configChanges & ActivityInfo.CONFIG_KEYBOARD_HIDDEN;
		if (changes == 0) {
			logMissingConfig("keyboardHidden");
			return false;
		}

		// CONFIG_ORIENTATION
		changes = configChanges & ActivityInfo.CONFIG_ORIENTATION;
		if (changes == 0) {
			logMissingConfig("orientation");
			return false;
		}

		// CONFIG_SCREEN_LAYOUT
		changes = configChanges & ActivityInfo.CONFIG_SCREEN_LAYOUT;
		if (changes == 0) {
			logMissingConfig("screenLayout");
			return false;
		}

		// CONFIG_UI_MODE
		changes = configChanges & ActivityInfo.CONFIG_UI_MODE;
		if (changes == 0) {
			logMissingConfig("uiMode");
			return false;
		}

		// CONFIG_SCREEN_SIZE
		changes = configChanges & ActivityInfo.CONFIG_SCREEN_SIZE;
		if (changes == 0) {
			logMissingConfig("screenSize");
			return false;
		}

		// CONFIG_SMALLEST_SCREEN_SIZE
		changes = configChanges & ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE;
		if (changes == 0) {
			logMissingConfig("smallestScreenSize");
			return false;
		}

		return true;
	}

	/**
	 * Logs the missing flag, then the full configChanges value to declare on the AHAds activity.
	 */
	private static void logMissingConfig(String item) {
		Log.e(LOG_TAG, "The android:configChanges value of the com.evrevel.ahadssdk.AHAds must include " + item);
		Log.e(LOG_TAG, "Complete config changes to be applied on com.evrevel.ahadssdk.AHAds android:configChanges=\"keyboard|keyboardHidden|orientation|screenLayout|uiMode|screenSize|smallestScreenSize\"");
	}

	/**
	 * Returns true as soon as any network reports CONNECTED. It returns false when the service or
	 * its info array is null, or when no network is connected.
	 */
	public final static boolean isNetworkConnected(Context context) {

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null)
			return false;
		NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
		if (info != null) {
			for (int i = 0; i < info.length; i++)
				if (info[i].getState() == NetworkInfo.State.CONNECTED)
					return true;
		} else
			return false;
		return false;
	}

	/**
	 * Parses one character at a time, so a sign or any non-digit makes it false: "123" gives true,
	 * "-1" fails at '-' and "12a" fails at 'a'. Both an empty string, which skips the loop, and
	 * null return false.
	 */
	public final static boolean isNumeric(final String value) {
		if (value == null)
			return false;
		int length = value.length();
		for (int i = 0; i < length; i++) {
			try {
				// Integer.parseInt throws NumberFormatException for a one-character string that is
				// not a digit.
				Integer.parseInt(value.charAt(i) + "");
				if (i == length - 1)
					return true; // Last integer encountered.
			} catch (Exception ex) {
				return false;
			}
		}
		return false;
	}
}
