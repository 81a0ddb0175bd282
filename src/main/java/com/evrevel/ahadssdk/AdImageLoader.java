/*
 * Runs on its own thread to download the banner image of the ad AHInterstitial selected. It
 * reports the result through the interstitial's stateListener: READY with the bitmap, or FAILED
 * with a message chosen by the kind of network exception.
 */
package com.evrevel.ahadssdk;

import android.graphics.Bitmap;

import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

final class AdImageLoader implements Runnable{
	private AHInterstitial interstitial;
	
	AdImageLoader(AHInterstitial interstitial){
		this.interstitial=interstitial;
	}

	@Override
	public void run() {
		Bitmap image=null;
		try{
			// ads and selectedIndex are set in LOADING before this thread starts.
			AdData ad=interstitial.ads.get(interstitial.selectedIndex);
			String url=ad.getBannerUrl();
			image=ImageDownloader.downloadBitmap(url);
			// A null bitmap still reports READY, and showAhAd then fails with the
			// image-not-downloaded message.
			interstitial.stateListener.onStateChanged(image, AHInterstitial.State.READY);
		}catch(ConnectException ex){
			interstitial.stateListener.onStateChanged("Network is unreachable.", AHInterstitial.State.FAILED);
		}catch(SocketTimeoutException ex){
			interstitial.stateListener.onStateChanged("Connection timed out.", AHInterstitial.State.FAILED);
		}catch(MalformedURLException ex){
			interstitial.stateListener.onStateChanged("URL created with incorrect specification(s).", AHInterstitial.State.FAILED);
		}catch(UnknownHostException ex){
			interstitial.stateListener.onStateChanged("Unable to connect with internet.", AHInterstitial.State.FAILED);
		}catch(Exception ex){
			interstitial.stateListener.onStateChanged("Some error occurred. Description: "+ ex.getMessage(), AHInterstitial.State.FAILED);
		}
	}

}
