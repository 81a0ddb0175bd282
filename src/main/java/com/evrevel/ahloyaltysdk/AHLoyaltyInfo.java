/*
 * Mutable holder for an app's id and name plus sub-app id, size and amount. AHService passes the
 * listener's stored instance to onCampaignPkgInstalled after a successful report. Setters do no
 * checks.
 */
package com.evrevel.ahloyaltysdk;

public class AHLoyaltyInfo {
	/**
	 * Until its setter runs, each int field reads 0 and appName reads null.
	 */
	private int appId;
	private String appName;
	private int subAppId;
	private int subAppSize;
	private int subAppAmount;

	public int getAppId() {
		return appId;
	}

	public void setAppId(int appId) {
		this.appId = appId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public int getSubAppId() {
		return subAppId;
	}

	public void setSubAppId(int subAppId) {
		this.subAppId = subAppId;
	}

	public int getSubAppSize() {
		return subAppSize;
	}

	public void setSubAppSize(int subAppSize) {
		this.subAppSize = subAppSize;
	}

	public int getSubAppAmount() {
		return subAppAmount;
	}

	public void setSubAppAmount(int subAppAmount) {
		this.subAppAmount = subAppAmount;
	}
}
