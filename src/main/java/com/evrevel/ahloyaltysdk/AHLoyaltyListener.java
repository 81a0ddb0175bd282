/*
 * AHService calls onCampaignPkgInstalled after a successful report, otherwise onError with its
 * message.
 */
package com.evrevel.ahloyaltysdk;

public interface AHLoyaltyListener {

	void onCampaignPkgInstalled(AHLoyaltyInfo info);

	void onError(String errorMsg);
}
