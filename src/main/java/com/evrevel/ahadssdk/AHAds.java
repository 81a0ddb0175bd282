/*
 * Shows an interstitial ad image full-screen in its own activity. A caller passes the listener,
 * interstitial and bitmap to show(), which keeps them in static fields and starts this activity
 * with the click details as intent extras. onCreate then reads those statics back, so show() must
 * run first and the latest call wins. Touching the image starts a browser, call or SMS action
 * chosen by the action_after_click extra. Closing the activity resets the interstitial state and
 * notifies the listener.
 */
package com.evrevel.ahadssdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.URLUtil;

/**
 * An ad display Activity. An ad image downloaded in {@link AHInterstitial} is
 * displayed by this class. Ad image is available in {@link AHInterstitial}.
 * 
 */
public class AHAds extends Activity {

	// logTag
	private String logTag = "Baylink Ads";
	// Initialization helpers
	private static AHInterstitial interstitial;
	private static Bitmap adImage = null;
	private static AHAdListener listener;

	private AdOverlayLayout layout;

	/**
	 * The statics are set before startActivity because the activity is created later and reads
	 * them in onCreate; a second call before that overwrites the first call's values.
	 */
	static void show(Context context, AHAdListener ahadsListener,
			AHInterstitial ahInterstitial, Bundle extras, Bitmap image) {
		listener = ahadsListener;
		interstitial = ahInterstitial;
		adImage = image;
		Intent intent = new Intent(context, AHAds.class);
		intent.putExtras(extras);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Apply the translucent platform theme for the ad screen
		setTheme(android.R.style.Theme_Translucent);

		// A missing image or interstitial ends the activity at once; since finish() is overridden,
		// this path also resets the state to INIT and calls onCloseAhInterstitial before FAILED is
		// reported.
		if (adImage == null || interstitial == null) {
			try {
				finish();
			} catch (Exception ex) {
			}
			if (interstitial != null) {
				interstitial.stateListener.onStateChanged(
						"Unable to display Baylink Interstitial Ads. Interstitial ad image not available.",
						AHInterstitial.State.FAILED);
			}
			return;
		}

		layout = new AdOverlayLayout(this);
		layout.adImage.setImageBitmap(adImage);
		setContentView(layout);

		layout.closeButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

		// Returning false leaves the touch unconsumed. Action code "0" opens click_url only if it
		// is an http or https URL, "1" dials phone_number, and "2" composes an SMS to phone_number
		// with sms_text as its body; an unknown code or a missing extra does nothing.
		layout.adImage.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				Bundle extras = getIntent().getExtras();
				if (getIntent().hasExtra("action_after_click")) {

					String actionAfterClick = extras
							.getString("action_after_click");

					if ("0".equalsIgnoreCase(actionAfterClick)
							&& getIntent().hasExtra("click_url")) {
						try {
							String clickUrl = extras
									.getString("click_url");
							if (URLUtil.isNetworkUrl(clickUrl)) {
								Intent viewIntent = new Intent(Intent.ACTION_VIEW,
										Uri.parse(clickUrl));
								startActivity(viewIntent);
							} else {
								Log.e(logTag,
										"Invalid target URL for interstitial ad.");
							}
						} catch (Exception e) {
							Log.e(logTag,
									"Invalid target URL for interstitial ad. Description: ["
											+ e.getMessage() + "]");
						}
					} else if ("1".equalsIgnoreCase(actionAfterClick)
							&& getIntent().hasExtra("phone_number")) {
						try {
							Intent in = new Intent(Intent.ACTION_CALL);
							in.setData(Uri.parse("tel:"
									+ extras.getString("phone_number")));
							startActivity(in);
						} catch (Exception e) {
							Log.e(logTag,
									"Invalid contact number for interstitial ad. Description: ["
											+ e.getMessage() + "]");
						}
					} else if ("2".equalsIgnoreCase(actionAfterClick)
							&& getIntent().hasExtra("phone_number")
							&& getIntent().hasExtra("sms_text")) {
						try {

							Uri uri = Uri.parse("smsto:"
									+ extras.getString("phone_number"));
							Intent i = new Intent(Intent.ACTION_SENDTO, uri);
							i.putExtra("sms_body",
									extras.getString("sms_text") + "");
							startActivity(i);

						} catch (Exception e) {
							Log.e(logTag,
									"Invalid contact number or message format for interstitial ad. Description: ["
											+ e.getMessage() + "]");
						}
					}
				}
				return false;
			}

		});

		// ACTIVE is reported only after the layout and both listeners are in place.
		if (interstitial != null) {
			interstitial.stateListener.onStateChanged(null, AHInterstitial.State.ACTIVE);
		}
	}

	/**
	 * Runs from the close button, from the default back press and from the failure path in
	 * onCreate, so each of these exits resets the interstitial to INIT and calls the listener.
	 */
	@Override
	public void finish() {
		if (interstitial != null) {
			interstitial.currentState = AHInterstitial.State.INIT;
		}
		Log.i(logTag, "Current State: " + AHInterstitial.State.INIT);
		if (listener != null) {
			listener.onCloseAhInterstitial();
		}
		super.finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	public static String getVersion(){
		return "3.1.4";
	}
}
