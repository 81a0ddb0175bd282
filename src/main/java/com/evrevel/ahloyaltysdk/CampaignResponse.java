package com.evrevel.ahloyaltysdk;

import java.util.ArrayList;

/**
 * This class represents the data transferred
 */
final class CampaignResponse {
	/** The page URL given in the response */
	private String pageUrl;

	/** The collection of {@link Campaign} in this response */
	private ArrayList<Campaign> campaigns;

	/** Adds the provided {@link Campaign} to the collection */
	public final void addCampaign(Campaign campaign) {
		if (campaigns == null) {
			campaigns = new ArrayList<CampaignResponse.Campaign>();
		}
		campaigns.add(campaign);
	}

	/** The pageUrl getter */
	public final String getPageUrl() {
		return pageUrl;
	}

	/** The pageUrl setter */
	public final void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}

	/** The campaign collection getter */
	public final ArrayList<Campaign> getCampaigns() {
		return campaigns;
	}

	/** Each campaign has two parameters received by xml */
	final class Campaign {
		String campaignPackage;
		String campaignId;
	}
}
