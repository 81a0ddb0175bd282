/*
 * Downloads the widget's current banner on a worker thread, then posts message 101 so the widget
 * handler shows it. It stops at once when isActive is false.
 */
package com.evrevel.ahadssdk;

import android.util.Log;

final class RefreshDownloadTask implements Runnable{
	private RefreshTask task;
	
	RefreshDownloadTask(RefreshTask task){
		this.task=task;
	}
	
	@Override
	public void run() {
		if(!AHWidgetAdView.isActive) return;
		
		AHWidgetAdView widget=task.widget;
		
		if(widget.lastShownTime==0){
			widget.adIndex=0;
		}
		
		try{
			
			Log.d(widget.logTag, "Downloading Banner Ad image.");
			// Cleared first, so a failed download leaves adBitmap null and sends no 101.
			widget.adBitmap=null;
			widget.adBitmap=ImageDownloader.downloadBitmap(widget.ads.get(widget.adIndex).getBannerUrl());
			widget.handler.sendEmptyMessage(101);
			
		}catch(Exception ex){
			Log.e(widget.logTag,"Some error occurred. Description: "+ ex.getMessage());
		}
		
	}
}
