/*
 * Handles broadcasts that carry the ad action and starts the matching activity: a view intent for
 * a URL, a call for a phone number, or an SMS draft with a body. Only one extra is acted on,
 * checked in the order URL, call, SMS, and a failure to start the activity is logged rather than
 * thrown.
 */
package com.evrevel.ahadssdk;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/*
 * Handles ad action broadcasts: opens a URL, starts a call or composes an SMS.
 * */
public class AHAdsActionProvider extends AppWidgetProvider {
	public static final String AH_ACTION = "com.evrevel.ahads.widget.ACTION";
	public static final String EXTRA_URL = "extra_url";
	public static final String EXTRA_CALL = "extra_call";
	public static final String EXTRA_SMS = "extra_sms";
	public static final String EXTRA_SMS_BODY = "extra_sms_body";
	private String logTag = "Ahoy Ads";

	
	/**
	 * Called when the broadcast is received
	 * 
	 * @param context
	 * @param intent
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Without a call to super, this receiver does not dispatch the standard widget callbacks
		// such as onUpdate; only the ad action is handled.
		final String action = intent.getAction();
		if (action != null && AH_ACTION.equals(action)) {
			if (intent.hasExtra(EXTRA_URL)) {
				// open the ad URL
				try {
					Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getExtras()
							.getString(EXTRA_URL)));
					// The receiver's context is not an activity, so the new-task flag is needed to
					// start an activity from here.
					viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(viewIntent);

				} catch (Exception e) {
					Log.e(logTag, "Invalid target URL for banner ad. Description: [" + e.getMessage() + "]");
				}
			} else if (intent.hasExtra(EXTRA_CALL)) {
				// call the ad phone number
				try {
					// ACTION_CALL dials directly and needs the call permission; without it the
					// start fails and the catch below logs it.
					Intent in = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
							+ intent.getExtras().getString(EXTRA_CALL)));
					in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(in);
				} catch (Exception e) {
					Log.e(logTag, "Invalid contact number for banner ad. Description: [" + e.getMessage() + "]");
				}
			} else if (intent.hasExtra(EXTRA_SMS)) {
				// compose the ad SMS
				try {
					Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"
							+ intent.getExtras().getString(EXTRA_SMS)));
					i.putExtra("sms_body", intent.getExtras().getString(EXTRA_SMS_BODY) + "");
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
				} catch (Exception e) {
					Log.e(logTag, "Invalid contact number or message format for banner ad. Description: ["
							+ e.getMessage() + "]");
				}
			}
		}
		
	}

}
