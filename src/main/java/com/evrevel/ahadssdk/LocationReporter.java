package com.evrevel.ahadssdk;

import android.content.Context;

/**
 * Location reporting hook read by AHWidgetAdView. Nothing in the SDK turns it on, so initialized
 * stays false.
 */
final class LocationReporter {
	static boolean initialized = false;

	LocationReporter(Context context) {
	}
}
