package com.evrevel.ahloyaltysdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import java.net.URLEncoder;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class AHService extends Service {
	/** AsyncTask that reports the installed campaign and then notifies the listener */
	final class DownloadReportTask extends AsyncTask<Void, Void, Void> {
		private SharedPreferences prefs;
		private String campaignPackage;
		private XmlResultHandler xmlHandler;
		private String errorMsg;
		private AHService service = AHService.this;

		private Void sendDownloadReport() {
			// Open the SDK preferences
			prefs = service.getSharedPreferences("loyalty_pref", Context.MODE_PRIVATE);

			// Get mandatory settings
			campaignPackage = prefs.getString("campaignPackage", null);
			String campaignId = prefs.getString("campaignId", null);
			String srcAppName = prefs.getString("src_appName", null);
			int srcAppId = prefs.getInt("src_appId", -1);

			// Check the necessary params to perform the campaign's reporting
			if (campaignPackage != null && campaignId != null && srcAppName != null && srcAppId != -1) {
				DefaultHttpClient httpClient = null;
				try {
					// Create the URI of the download report
					StringBuilder uri = new StringBuilder("http://ads.example/loyalty/downloaded?");
					// The app name is URL-encoded since it may contain non-ASCII
					// characters
					uri.append("deviceid=").append(AHLoyalty.getAndroidId(service));
					uri.append("&src_appId=").append(srcAppId);
					uri.append("&src_appName=").append(URLEncoder.encode(srcAppName, "utf-8"));
					uri.append("&campaignid=").append(campaignId);

					// Connect an HTTP client
					httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost(uri.toString());

					// Set the User-Agent and the content type
					httpPost.setHeader("User-Agent", System.getProperty("http.agent"));
					httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");

					// Send the report
					HttpResponse httpResponse = httpClient.execute(httpPost);
					HttpEntity networkEntity = httpResponse.getEntity();

					// Parse the response as an XML
					SAXParserFactory parserFactory = SAXParserFactory.newInstance();
					SAXParser parser = parserFactory.newSAXParser();
					XMLReader reader = parser.getXMLReader();
					// Do not resolve external entities of the response
					try {
						reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
						reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (Exception e) {
						// Feature not supported by this parser
					}
					xmlHandler = new XmlResultHandler();
					reader.setContentHandler(xmlHandler);
					reader.parse(new InputSource(networkEntity.getContent()));
				} catch (Exception e) {
					errorMsg = "Some error occurred. Description: " + e.getMessage();
					Log.e("Rewards Toolkit v1.0.2", errorMsg);
				} finally {
					if (httpClient != null) {
						httpClient.getConnectionManager().shutdown();
					}
				}
			}

			return null;
		}

		/** {@inheritDoc} */
		@Override
		protected final Void doInBackground(Void... params) {
			return sendDownloadReport();
		}

		/** {@inheritDoc} */
		@Override
		protected final void onPostExecute(Void result) {
			try {
				// If the instance is valid, access to the listener and set data
				AHLoyalty instance = AHLoyalty.instance;
				if (instance != null && errorMsg != null) {
					// The report failed: the campaign stays kept for another try
					instance.listener.onError(errorMsg);
				} else if (instance != null) {
					instance.listener.onCampaignPkgInstalled(instance.info);

					// Clear the preferences
					prefs.edit().clear().commit();
				}
			} catch (Exception e) {
				// Do nothing
			}

			// Stop the service itself
			service.stopSelf();
		}
	}

	/** {@inheritDoc} */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate() {
		super.onCreate();
		// Report the installed campaign in the background
		DownloadReportTask task = new DownloadReportTask();
		task.execute();
	}
}
