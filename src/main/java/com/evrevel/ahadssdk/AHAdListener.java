package com.evrevel.ahadssdk;

/**
 * Specifies listener for ad display states
 */
public interface AHAdListener {

	void onLoadAhAd();

	void onLoadComplete();

	/**
	 * Called when an error occurs.
	 * 
	 * @param message
	 *            the error message
	 */
	void onError(String message);
	
	/**
	 * Called when an Interstitial is closed.
	 *  
	 */
	void onCloseAhInterstitial();
}
