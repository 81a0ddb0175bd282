/*
 * Starts each widget refresh on a new RefreshDownloadTask thread, off the handler's thread.
 */
package com.evrevel.ahadssdk;

final class RefreshTask implements Runnable{
	final AHWidgetAdView widget;
	
	RefreshTask(AHWidgetAdView widget){
		this.widget=widget;
	}

	@Override
	public void run() {
		Thread thread=new Thread(new RefreshDownloadTask(this));
		thread.start();
	}
	
}
