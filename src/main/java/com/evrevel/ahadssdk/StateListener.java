/*
 * Callback that receives the object whose state changed and its new AHInterstitial.State.
 */
package com.evrevel.ahadssdk;

interface StateListener {
	void onStateChanged(Object source, AHInterstitial.State state);
}
