/*
 * Answers whether the device has any connected network, so upload code can skip its work while
 * offline; isNetworkConnected is static and needs only a Context, so callers use it without
 * building an instance.
 */
package com.evrevel.analytics;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Provide connectivity related checking's i.e network connection is available.
 */
class ConnectivityHelper{
	@SuppressWarnings("unused")
	private int wifiPermission;

	@SuppressWarnings("unused")
	public ConnectivityHelper(Context context){
		context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
		context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
		context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE);
		wifiPermission = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE);
		context.checkCallingOrSelfPermission(Manifest.permission.CHANGE_WIFI_STATE);
		context.checkCallingOrSelfPermission(Manifest.permission.GET_ACCOUNTS);

		context.getSystemService(Context.TELEPHONY_SERVICE);
		if(wifiPermission==PackageManager.PERMISSION_GRANTED){
			context.getSystemService(Context.WIFI_SERVICE);
		}
	}

	/**
	 * Returns true if we have network connection
	 * @param context 
	 * @return true if any network is connected
	 */
	public static boolean isNetworkConnected(Context context){
		try {
			ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Without a connectivity service there is no way to tell, so this counts as offline.
			if (conMgr == null) {
				return false;
			}
			NetworkInfo[] nets = conMgr.getAllNetworkInfo();
			if (nets == null) {
				return false;
			}
			// One network in the CONNECTED state is enough; if the device has only connecting or
			// disconnected networks, the result is false.
			for(int nw=0;nw<nets.length;nw++){
				if(nets[nw].getState() == NetworkInfo.State.CONNECTED){
					return true;
				}
			}
		} catch (Exception e) {
			// Any exception while querying is reported as offline, so callers never see it.
			return false;
		}
		return false;
	}

}
