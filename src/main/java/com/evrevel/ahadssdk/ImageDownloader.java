/*
 * Takes ad request results and hands them to the banner view, and offers a helper that fetches an
 * image URL into a bitmap.
 */
package com.evrevel.ahadssdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Receives ad responses from server.
 */
class ImageDownloader implements AdCallback {

	private AHAdView adView;

	ImageDownloader(AHAdView adView) {
		this.adView = adView;
	}

	@Override
	public final void onResult(Object result, int resultCase) {
		switch (resultCase) {
			case 0:
				Log.d(adView.logTag, "Got response from server.");
				adView.adLoaded = true;
				adView.ads = (ArrayList<AdData>) result;
				// Message 100 checks both adLoaded and the list before starting the refresh, and
				// posting through the handler moves that work onto the handler's thread.
				adView.handler.sendEmptyMessage(100);
				break;
			case 1:
				adView.adLoaded = false;
				// Clearing initializing lets a later resumeAhAds() start a fresh request; result
				// codes other than 0 and 1 are ignored.
				adView.initializing = false;
				Log.e(adView.logTag,
						"Some error occurred while downloading Baylink AD response.");
				break;
		}

	}

	public static Bitmap downloadBitmap(String url) throws MalformedURLException,
			SocketTimeoutException, IOException {
		final HttpURLConnection urlConnection = (HttpURLConnection) new URL(url)
				.openConnection();

		urlConnection.setDoInput(true);
		urlConnection.connect();
		InputStream input = urlConnection.getInputStream();
		try {
			// decodeStream returns null when the data is not a decodable image; the finally block
			// closes the stream and disconnects in that case and on an exception.
			return BitmapFactory.decodeStream(input);
		} finally {
			input.close();
			urlConnection.disconnect();
		}
	}
}
