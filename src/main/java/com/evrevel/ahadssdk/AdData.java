/*
 * Holds one ad read from the response XML: banner and click URLs, a phone number, SMS text and an
 * action code. The class has only getters and setters and checks nothing, so each field stays null
 * until it is set.
 */
package com.evrevel.ahadssdk;

final class AdData {
	private String actionAfterClick;
	private String bannerUrl;
	private String adClickUrl;
    private String phoneNumber;
    private String smsText;
    
    @Override
    public final String toString() {
    	// Builds the string by concatenation, so a null field prints as "null"; phoneNumber is not
    	// part of the output.
    	String s = "";
    	s = s + "actionAfterClick=" + actionAfterClick;
    	s = s + " BannerURL=" + bannerUrl;
    	s = s + " AdClickURL=" + adClickUrl;
    	s = s + " smstext=" + smsText;
    	return s;
    }

	public final String getActionAfterClick() {
		return actionAfterClick;
	}

	/**
	 * AdResponseParser only ever passes "0", "1" or "2" here, but any string is accepted.
	 */
	public final void setActionAfterClick(String actionAfterClick) {
		this.actionAfterClick = actionAfterClick;
	}

	public final String getBannerUrl() {
		return bannerUrl;
	}

	public final void setBannerUrl(String bannerUrl) {
		this.bannerUrl = bannerUrl;
	}

	public final String getAdClickUrl() {
		return adClickUrl;
	}

	public final void setAdClickUrl(String adClickUrl) {
		this.adClickUrl = adClickUrl;
	}

	public final String getPhoneNumber() {
		return phoneNumber;
	}

	public final void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public final String getSmsText() {
		return smsText;
	}

	public final void setSmsText(String smsText) {
		this.smsText = smsText;
	}

}
