/*
 * Shows a banner ad inside an app widget through RemoteViews. All setters must be called before
 * loadAd, because isConfigValid checks every one of them. loadAd starts a single-ad AdRequester
 * request, with a location or zeros. responseListener stores the ads and posts message 100, and
 * the handler then runs refreshTask, which downloads the bitmap on another thread. That thread
 * posts 101, and the handler puts the image and a click broadcast into the widget. The static
 * isActive flag is shared by every instance: loadAd sets it and pauseAhAds clears it.
 */
package com.evrevel.ahadssdk;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.RemoteViews;

import java.util.ArrayList;

public class AHWidgetAdView {

	private Context context;
	private AppWidgetManager appWidgetManager;
	private RemoteViews remoteViews;
	private int widgetId, imageViewId;
	private boolean adReady=false;
	/**
	 * Static, so pausing one AHWidgetAdView stops request threads, handler refreshes and
	 * RefreshDownloadTask for all instances.
	 */
	static boolean isActive=false;
	ArrayList<AdData> ads;
	/**
	 * Position in ads of the ad being shown. RefreshDownloadTask resets it to 0 only before the
	 * first display, while lastShownTime is still 0.
	 */
	int adIndex=0;
	/**
	 * Set when a request starts so that repeated loadAd calls do not send a second one. Only the
	 * error case of responseListener clears it.
	 */
	private boolean initializing=false;
	
	String logTag="Ahoy Ads";
	
	String apiKey;
	int adplaceId;
	int propertyKey;
	Bitmap adBitmap;
	private AdProperties adProperties;
	
	/**
	 * Stays 0 until the handler has shown the first image, and is then set to the display time in
	 * milliseconds.
	 */
	long  lastShownTime=0;
	
	public void setAppWidgetManager(AppWidgetManager appWidgetManager){
		this.appWidgetManager=appWidgetManager;
	}
	
	public void setWidgetId(int widgetId){
		this.widgetId=widgetId;
	}
	
	/**
	 * The key must pass SdkUtils.isNumeric, otherwise it is rejected at once rather than later in
	 * isConfigValid.
	 */
	public void setApiKey(String apiKey){
		if(SdkUtils.isNumeric(apiKey))
			this.apiKey=apiKey;
		else
			throw new IllegalArgumentException("Invalid \"API KEY\".");
	}
	
	public void setAdplaceId(int adplaceId){
		if(adplaceId>0)
			this.adplaceId=adplaceId;
		else
			throw new IllegalArgumentException("Invalid \"adplace id\".");
	}
	
	public void setPropertyKey(int propertyKey){
		if(propertyKey>0)
			this.propertyKey=propertyKey;
		else
			throw new IllegalArgumentException("Invalid \"property id\".");
	}
	
	public void setImageViewId(int imageViewId){
		if(imageViewId>0)
			this.imageViewId=imageViewId;
		else
			throw new IllegalArgumentException("Provide a valid ImageView id.");
	}
	
	public void setRemoteViews(RemoteViews remoteViews){
		if(remoteViews!=null)
			this.remoteViews=remoteViews;
		else
			throw new IllegalArgumentException("Provide a RemoteView object.");
	}
	
	public void setAdProperties(AdProperties adProperties){
		this.adProperties=adProperties;
	}
	
	/**
	 * The handler field is created during construction with no Looper argument. It therefore binds
	 * to the constructing thread's Looper, and that thread must have one.
	 */
	public AHWidgetAdView(Context context){
		this.context=context;
	}
	
	private DeviceLocation.LocationResult locationListener=new DeviceLocation.LocationResult() {
		
		@Override
		public void gotLocation(Location location) {
			if(location==null){
				loadAdForLocation(0.0, 0.0, 0.0f);
			}else{
				loadAdForLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy());
			}
		}
	};
	
	/**
	 * The isActive check runs inside the thread, so a pauseAhAds call before the thread runs
	 * cancels the request silently.
	 */
	final void loadAdForLocation( final double latitude, final double longitude, final float accuracy){
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				if(!isActive){
					Log.w(logTag, "Please call loadAd() to display Ahoy Ads consistently.");
					return;
				}
				
				if (!isConfigValid())
					throw new IllegalStateException(
							"Provide valid details for api key, property key, and adplace id");
				
				Log.d(logTag, "Sending request to server.");
				AdRequester requester = new AdRequester(
						apiKey, adplaceId, propertyKey);
				requester.setSingleAd(1).setAdProperties(adProperties).requestAd(context, latitude, longitude, accuracy, responseListener);
			}
		});
		thread.start();
	}
	
	private AdCallback responseListener=new AdCallback() {
		
		@Override
		public void onResult(Object param, int callbackCase) {
			switch (callbackCase) {
			case 0:
				Log.d(logTag, "Got response from server.");
				// adReady and ads are written on the AdRequester callback thread, and message 100
				// moves the follow-up onto the handler's thread.
				adReady=true;
				ads=(ArrayList<AdData>)param;
				handler.sendEmptyMessage(100);
				break;
			case 1:
				adReady=false;
				initializing=false;
				Log.e(logTag, "Some error occurred while downloading Ahoy AD response.");
				break;
			default:
				break;
			}
		}
	};
	
	private Runnable refreshTask=new RefreshTask(this);
	@SuppressLint("HandlerLeak")
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message message){
			switch(message.what){
				case 100:
					// All three conditions are rechecked because pauseAhAds or an error may have
					// come after the message was posted.
					if(ads!=null && adReady && isActive){
						refreshTask.run();
					}
					break;
				case 101:
					Log.d(logTag, "Banner Ad Image downloaded.");
					lastShownTime=System.currentTimeMillis();
					
					remoteViews.setImageViewBitmap(imageViewId, adBitmap);
					
					// Request code 0 with the same action gives the same PendingIntent each time;
					// FLAG_UPDATE_CURRENT replaces its extras with the current ad's. It is immutable, as
					// the click adds nothing to it.
					PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, getActionIntent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					remoteViews.setOnClickPendingIntent(imageViewId, pendingIntent);
					
					// The RemoteViews changes only reach the widget through this update, so both
					// the image and the click target change together here.
					appWidgetManager.updateAppWidget(widgetId, remoteViews);
					Log.d(logTag, "Banner Ad displayed.");
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * The broadcast intent for the ad at adIndex goes to AHAdsActionProvider. Actions "0", "1" and
	 * "2" add a URL, a call number, or an SMS number and body. Any other action gets no extra, and
	 * ads must already be loaded.
	 */
	public Intent getActionIntent(){
		AdData ad = ads.get(adIndex);
		Intent intent = new Intent(context, AHAdsActionProvider.class);
		intent.setAction(AHAdsActionProvider.AH_ACTION);
		if ("0".equalsIgnoreCase(ad.getActionAfterClick())) {
			try {
				String url = ad.getAdClickUrl();
				// Only http and https URLs are attached; otherwise the intent carries no URL extra.
				if (URLUtil.isNetworkUrl(url))
					intent.putExtra(AHAdsActionProvider.EXTRA_URL, url);
				else
					Log.e(logTag, "Invalid target URL for banner ad.");
			} catch (Exception ex) {
				Log.e(logTag, "Invalid target URL for banner ad.");
			}
		} else if ("1".equalsIgnoreCase(ad.getActionAfterClick())) {
			try {
				intent.putExtra(AHAdsActionProvider.EXTRA_CALL, ad.getPhoneNumber());
			} catch (Exception ex) {
				Log.e(logTag,
						"Invalid contact number for banner ad. Description: ["
								+ ex.getMessage() + "]");
			}
		} else if ("2".equalsIgnoreCase(ad.getActionAfterClick())) {
			try {
				intent.putExtra(AHAdsActionProvider.EXTRA_SMS, ad.getPhoneNumber());
				intent.putExtra(AHAdsActionProvider.EXTRA_SMS_BODY, ad.getSmsText());
			} catch (Exception ex) {
				Log.e(logTag,
						"Invalid contact number or message format for banner ad. Description: ["
								+ ex.getMessage() + "]");
			}
		}
		return intent;
	}
	
	/**
	 * Validates the configuration, marks ads active, and then either refreshes from ads already
	 * received or starts the first request.
	 */
	public void loadAd(){
		try {
			if (LocationReporter.initialized) {
				new LocationReporter(context);
			}
		} catch (Exception ex) {}
		if(!isConfigValid())
			throw new IllegalStateException("Please provide valid details for apiKey, propertyKey, adplaceId, appWidgetManager, remoteViews, widgetId, imageViewId.");
		
		Log.d(logTag, "Loading Ahoy Ad for widgets.");
		isActive=true;
		
		// Once a response has arrived, later calls only download and show an image again and send
		// no new request.
		if(ads!=null && adReady){
			refreshTask.run();
			return;
		}
		
		if(initializing)
			return;
		
		try {
			if (LocationReporter.initialized) {
				new LocationReporter(context);
			}
		} catch (Exception ex) {}
		
		initializing=true;
		
		if(!isConfigValid())
			throw new IllegalStateException("Please provide valid details for apiKey, propertyKey, adplaceId, appWidgetManager, remoteViews, widgetId, imageViewId.");
		
		Log.d(logTag, "Initializing Ahoy Ads.");
		// Without the permissions SdkUtils requires, no request is made. The widget is left
		// unchanged and initializing stays set.
		if(SdkUtils.hasRequiredPermissions(context)){
			if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				loadAdForLocation(0.0, 0.0, 0.0f);
			} else {
				DeviceLocation device = new DeviceLocation();
				device.requestLocation(context, locationListener);
			}
		}
	}
	
	/**
	 * Clearing the static flag stops the request thread, handler case 100 and RefreshDownloadTask
	 * for every instance until loadAd runs again.
	 */
	public void pauseAhAds(){
		Log.d(logTag, "Pausing Ahoy Ad");
		isActive=false;
		handler.removeCallbacks(refreshTask);
	}
	
	/**
	 * Besides the ad keys, this needs the widget parts: appWidgetManager, remoteViews, and a
	 * positive widgetId and imageViewId.
	 */
	private boolean isConfigValid(){
		if(!SdkUtils.isNumeric(apiKey))
			return false;
		if(appWidgetManager==null)
			return false;
		if(remoteViews==null)
			return false;
		if(adplaceId<=0)
			return false;
		if(propertyKey<=0)
			return false;
		if(widgetId<=0)
			return false;
		if(imageViewId<=0)
			return false;
		
		return true;
	}
}
