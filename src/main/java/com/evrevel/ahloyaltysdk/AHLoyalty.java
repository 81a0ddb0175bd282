package com.evrevel.ahloyaltysdk;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

import java.net.URLEncoder;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Starts the loyalty flow: fetches this app's campaign, keeps it in the "loyalty_pref"
 * preferences for {@link AHReceiver} and {@link AHService}, and shows its page in a
 * {@link WebDialog}.
 */
public class AHLoyalty {
	/** The latest instance, read by the receiver's service and the dialog */
	static AHLoyalty instance;

	Context context;
	AHLoyaltyListener listener;
	AHLoyaltyInfo info;

	/**
	 * Class constructor
	 * 
	 * @param context
	 *            The activity that shows the campaign page
	 * @param appId
	 *            The id of this app on the loyalty server
	 * @param appName
	 *            The name of this app
	 * @param listener
	 *            Told of the installed campaign app and of errors
	 */
	public AHLoyalty(Context context, int appId, String appName, AHLoyaltyListener listener) {
		this.context = context;
		this.listener = listener;
		info = new AHLoyaltyInfo();
		info.setAppId(appId);
		info.setAppName(appName);
		instance = this;
	}

	/** Fetches the campaign in the background, then shows its page */
	public void showCampaign() {
		new CampaignTask().execute();
	}

	/** Gets the device's ANDROID_ID */
	static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** AsyncTask that fetches the campaign response */
	final class CampaignTask extends AsyncTask<Void, Void, CampaignResponse> {
		private String errorMsg = "No campaign available.";

		/** {@inheritDoc} */
		@Override
		protected final CampaignResponse doInBackground(Void... params) {
			try {
				StringBuilder uri = new StringBuilder("http://ads.example/loyalty/campaign?");
				uri.append("deviceid=").append(getAndroidId(context));
				uri.append("&src_appId=").append(info.getAppId());
				uri.append("&src_appName=").append(URLEncoder.encode(info.getAppName(), "utf-8"));
				HttpResponse httpResponse = new DefaultHttpClient().execute(new HttpPost(uri.toString()));

				// CampaignXmlHandler matches localName, which only a namespace-aware parser fills
				SAXParserFactory parserFactory = SAXParserFactory.newInstance();
				parserFactory.setNamespaceAware(true);
				XMLReader reader = parserFactory.newSAXParser().getXMLReader();
				CampaignXmlHandler xmlHandler = new CampaignXmlHandler();
				reader.setContentHandler(xmlHandler);
				reader.parse(new InputSource(httpResponse.getEntity().getContent()));
				return xmlHandler.response;
			} catch (Exception e) {
				errorMsg = "Some error occurred. Description: " + e.getMessage();
				return null;
			}
		}

		/** {@inheritDoc} */
		@Override
		protected final void onPostExecute(CampaignResponse response) {
			if (response == null || response.getCampaigns() == null) {
				listener.onError(errorMsg);
				return;
			}
			// Keep the first campaign for the receiver and the service
			CampaignResponse.Campaign campaign = response.getCampaigns().get(0);
			context.getSharedPreferences("loyalty_pref", Context.MODE_PRIVATE).edit()
					.putString("campaignPackage", campaign.campaignPackage)
					.putString("campaignId", campaign.campaignId)
					.putString("src_appName", info.getAppName())
					.putInt("src_appId", info.getAppId()).commit();
			new WebDialog(context, response.getPageUrl()).show();
		}
	}
}
