/*
 * Loads and shows a full-screen interstitial ad through a state machine run by stateListener.
 * loadNewAhAd checks the configuration and enters INIT. INIT finds a location, or uses zeros when
 * no location permission is granted, and calls loadAdForLocation, which sends an AdRequester
 * request from a worker thread. responseListener turns the server reply into LOADING with the ad
 * list, or into FAILED. LOADING picks one ad at random and starts AdImageLoader, which reports
 * READY with the bitmap or FAILED. showAhAd only opens AHAds in READY, and AHAdListener callbacks
 * may arrive on worker threads.
 */
package com.evrevel.ahadssdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AHInterstitial {
	private String logTag="Ahoy Ads";
	private Intent actionIntent;
	ArrayList<AdData> ads;
	String apiKey;
	int propertyKey, adplaceId;
	private Context context;
	private Bitmap adImage;
	int selectedIndex;
	private Thread loadThread;
	
	private AHAdListener adListener;
	private AdProperties adProperties;
	
	/**
	 * The state of this instance; getAhAdState and showAhAd read it. Worker threads write it too.
	 */
	volatile State currentState;
	
	public enum State{
		INIT, LOADING, READY, ACTIVE, FAILED
	}
	
	/**
	 * Every transition sets currentState first and then acts on it, so even a FAILED from showAhAd
	 * replaces the stored state. For example, calling showAhAd during LOADING leaves the instance
	 * in FAILED.
	 */
	StateListener stateListener=new StateListener(){
		public void onStateChanged(Object param, State state){
			currentState=state;
			switch (state) {
			case INIT:
				Log.i(logTag, "Current state: "+ State.INIT);
				// Zero coordinates are used only when both coarse and fine location are denied. If
				// either one is granted, DeviceLocation is asked and locationListener carries on.
				if(context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED
						&& context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED){
					loadAdForLocation(0.0,0.0,0.0f);
				}else{
					DeviceLocation device=new DeviceLocation();
					device.requestLocation(context, locationListener);
				}
				break;
			case LOADING:
				Log.i(logTag, "Current state: "+ State.LOADING);
				try{
					// param is the list from responseListener case 0. If it is not an ArrayList,
					// the cast throws and the catch below reports FAILED with the default message.
					ads=(ArrayList<AdData>)param;
					if(ads!=null && ads.size()>0){
						int length=ads.size();
						Random generator=new Random();
						// nextInt(length) returns 0 to length-1. For example, with 3 ads
						// selectedIndex is 0, 1 or 2, and AdImageLoader and showAhAd both read
						// that same index.
						selectedIndex=generator.nextInt(length);
						loadThread=new Thread(new AdImageLoader(AHInterstitial.this));
						loadThread.start();
					}else{
						stateListener.onStateChanged("No response received from server.", State.FAILED);
					}
				}catch(Exception ex){
					stateListener.onStateChanged(null, State.FAILED);
				}
				break;
			case READY:
				Log.i(logTag, "Current state: "+ State.READY);
				adImage=(Bitmap)param;
				if(adListener!=null)
					adListener.onLoadComplete();
				break;
			case ACTIVE:
				break;
			case FAILED:
				Log.e(logTag, "Current state: "+ State.FAILED);
				String m="Unexpected exception.";
				// Every FAILED caller in this package passes a String message or null, and null
				// falls back to the default text.
				if(param!=null)
					m=(String)param;
				if(adListener!=null)
					adListener.onError(m);
				break;
			}
		}
	};
	
	/**
	 * A missing AHAds activity declaration is only logged here; construction still succeeds.
	 */
	private AHInterstitial(Context context){
		this.context=context;
		actionIntent=new Intent(context, AHAds.class);
		
		PackageManager manager = context.getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(actionIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if(infos.size() <= 0){
        	Log.e(logTag, "Activity com.evrevel.ahadssdk.AHAds is not defined in Manifest.");
        	Log.e(logTag, "Provide <activity android:name=\"com.evrevel.ahadssdk.AHAds\" android:configChanges=\"keyboard|keyboardHidden|orientation|screenLayout|uiMode|screenSize|smallestScreenSize\" /> in AndroidManifest.xml");
        }
	}
	
	DeviceLocation.LocationResult locationListener=new DeviceLocation.LocationResult() {
		
		@Override
		public void gotLocation(Location location) {
			// A null location means no fix was obtained, and the request then falls back to zero
			// coordinates.
			if(location==null)
				loadAdForLocation(0.0, 0.0, 0.0f);
			else
				loadAdForLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy());
		}
	};
	
	private AdCallback responseListener=new AdCallback() {
		
		@Override
		public void onResult(Object param, int callbackCase) {
			// Case 0 carries the ad list and case 1 means the download failed. Any other code is
			// ignored and leaves the state unchanged.
			switch (callbackCase) {
			case 0:
				stateListener.onStateChanged(param, State.LOADING);
				break;
			case 1:
				stateListener.onStateChanged("Some error occurred while downloading Ahoy AD response.", State.FAILED);
				break;
			default:
				break;
			}
		}
	};
	
	public AHInterstitial(Context context, String apiKey, int adplaceId, int propertyKey){
		this(context);
		this.apiKey=apiKey;
		this.propertyKey=propertyKey;
		this.adplaceId=adplaceId;
	}
	
	public void setAhAdListener(AHAdListener adListener){
		this.adListener=adListener;
	}
	
	public void setAdProperties(AdProperties adProperties){
		this.adProperties=adProperties;
	}
	
	public void loadNewAhAd(){
			// Checks that apiKey is numeric and that both ids are positive, for example adplaceId
			// 0 fails, before any thread or location request starts.
			if(!isConfigValid())
				throw new IllegalStateException(String.format("Provide valid details for api key, property key, and adplace id.\nCurrent values: apikey: %s, propertykey: %d, adplaceId: %d", apiKey, propertyKey, adplaceId));
			stateListener.onStateChanged(null, State.INIT);
	}
	
	public void showAhAd(){
		if(State.READY.equals(currentState)){
			// The context is cast to Activity here, so an interstitial built with a non-Activity
			// context throws ClassCastException at this point.
			if(((Activity)context).hasWindowFocus()){
				if(adImage!=null){
					Log.i(logTag, "Starting Ahoy Interstitial Ads.");
					// Describe what a click on the selected ad should do
					Bundle bundle=new Bundle();
					AdData ad=ads.get(selectedIndex);
					bundle.putString("action_after_click", ad.getActionAfterClick());
					// Action "0" adds a click URL, "1" a phone number, and "2" a phone number plus
					// SMS text. Any other value passes only action_after_click to AHAds.
					if("0".equalsIgnoreCase(ad.getActionAfterClick())){
						bundle.putString("click_url", ad.getAdClickUrl());
					}else if("1".equalsIgnoreCase(ad.getActionAfterClick())){
						bundle.putString("phone_number", ad.getPhoneNumber());
					}else if("2".equalsIgnoreCase(ad.getActionAfterClick())){
						bundle.putString("phone_number", ad.getPhoneNumber());
						bundle.putString("sms_text", ad.getSmsText());
					}
					AHAds.show(context, adListener, AHInterstitial.this, bundle, adImage);
				}else
					stateListener.onStateChanged("Ahoy Interstitial Ads cannot be started. Image is not downloaded yet.", State.FAILED);
			}else
				stateListener.onStateChanged("Ahoy Interstitial Ads cannot be started. Calling activity is not in foreground.", State.FAILED);
		}else{
			// For example, a call in LOADING produces "Current state is LOADING, ..." and switches
			// the state to FAILED.
			String m="Current state is "+currentState+", ad will be displayed when current state would be "+State.READY;
			stateListener.onStateChanged(m, State.FAILED);
		}
	}
	
	public State getAhAdState(){
		return currentState;
	}
	
	final void loadAdForLocation( final double latitude, final double longitude, final float accuracy){
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// This sets the state directly instead of going through stateListener, so LOADING
				// here is neither logged nor reported.
				currentState = State.LOADING;
				if (!isConfigValid())
					throw new IllegalStateException(
							"Provide valid details for api key, property key, and adplace id");
				
				AdRequester requester = new AdRequester(
						apiKey, adplaceId, propertyKey);
				requester.setAdProperties(adProperties).requestAd(context, latitude, longitude, accuracy, responseListener);
			}
		});
		
		// If SdkUtils rejects the permissions or the AHAds configChanges, the thread never starts
		// and no listener is told. The state then stays INIT.
		if(SdkUtils.hasRequiredPermissions(context) && 
				SdkUtils.hasConfigChanges(context, actionIntent)) {
			if (adListener != null)
				adListener.onLoadAhAd();
			thread.start();
		}
	}
	
	private boolean isConfigValid(){
		if(!SdkUtils.isNumeric(apiKey) || adplaceId<=0 ||propertyKey<=0)
			return false;
		return true;
	}
}
