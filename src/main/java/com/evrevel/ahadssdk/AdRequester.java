/*
 * Builds a GET query from the key, the two ids, the location fix and any set targeting values,
 * fetches it with a blocking HTTP call, and parses the reply as SAX events through
 * AdResponseParser. Parsed ads go to the AdCallback as case 0. A missing response, or any
 * Exception thrown while building, fetching or parsing, goes as case 1 with a message. The setters
 * return this so they chain before requestAd, and they change only what later calls send.
 */
package com.evrevel.ahadssdk;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Requests ads from the ad server and hands the parsed ads, or an error message, to an
 * {@link AdCallback}. It blocks on the network, so callers run it on a worker thread.
 */
final class AdRequester {
	private String logTag = "Ahoy Ads";
	private String apiKey;
	private int adplaceId;
	private int propertyKey;
	/**
	 * Sent on every request, so 0 goes out as singlead=0 unless setSingleAd changes it.
	 */
	private int singleAd = 0;
	private AdProperties adProperties;

	/**
	 * A null apiKey makes URLEncoder.encode throw once requestAd runs, and that ends up as a case
	 * 1 error rather than escaping.
	 */
	AdRequester(String apiKey, int adplaceId, int propertyKey) {
		this.apiKey = apiKey;
		this.adplaceId = adplaceId;
		this.propertyKey = propertyKey;
	}

	/** 1 asks the server for a single ad. */
	AdRequester setSingleAd(int singleAd) {
		this.singleAd = singleAd;
		return this;
	}

	/** Targeting values sent with the request; may be null. */
	AdRequester setAdProperties(AdProperties adProperties) {
		this.adProperties = adProperties;
		return this;
	}

	void requestAd(Context context, double lat, double lon, float accuracy, AdCallback callback) {
		Object result;
		// Starts as the error case, so only the branch that finds parsed ads switches it to 0.
		int resultCase = 1;
		try {
			StringBuilder uri = new StringBuilder("http://ads.example/ads?");
			uri.append("apikey=").append(URLEncoder.encode(apiKey, "utf-8"));
			uri.append("&adplaceid=").append(adplaceId);
			uri.append("&propertykey=").append(propertyKey);
			// Doubles and floats print through Java's default formatting: a missing fix of 0 sends
			// lat=0.0, and an accuracy of 20f sends 20.0.
			uri.append("&lat=").append(lat);
			uri.append("&lon=").append(lon);
			uri.append("&accuracy=").append(accuracy);
			uri.append("&singlead=").append(singleAd);
			if (adProperties != null) {
				Date dateOfBirth = adProperties.getDateOfBirth();
				appendParam(uri, "gender", adProperties.getGenderType());
				appendParam(uri, "location", adProperties.getLocationWithCityStateCountry());
				appendParam(uri, "postalcode", adProperties.getPostalCode());
				appendParam(uri, "areacode", adProperties.getAreaCode());
				appendParam(uri, "apptype", adProperties.getAppType());
				// Formatted with Locale.US so the digits stay ASCII: 17 May 1990 becomes
				// dob=1990-05-17, and appendParam skips a null date.
				appendParam(uri, "dob", dateOfBirth == null ? null
						: new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(dateOfBirth));
				appendParam(uri, "income", adProperties.getIncome());
				appendParam(uri, "education", adProperties.getEducation());
				appendParam(uri, "ethnicity", adProperties.getEthnicity());
				appendParam(uri, "age", adProperties.getAge());
				appendParam(uri, "interests", adProperties.getInterests());
			}

			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(new HttpGet(uri.toString()));

			// AdResponseParser matches localName, which only a namespace-aware parser fills
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			XMLReader reader = parserFactory.newSAXParser().getXMLReader();
			AdResponseParser parser = new AdResponseParser();
			reader.setContentHandler(parser);
			reader.parse(new InputSource(httpResponse.getEntity().getContent()));

			// An empty but non-null list still counts as success here.
			if (parser.ads == null) {
				result = "No AdResponse received from server.";
			} else {
				result = parser.ads;
				resultCase = 0;
			}
		} catch (Exception e) {
			// An exception without a message yields the text Description: null.
			result = "Ad request failed. Description: " + e.getMessage();
			Log.e(logTag, (String) result);
		}
		callback.onResult(result, resultCase);
	}

	// Adds a value that is set: neither null nor 0
	private static void appendParam(StringBuilder uri, String name, Object value)
			throws UnsupportedEncodingException {
		// Only an Integer zero counts as unset: age 0 is dropped while age 34 adds &age=34. Text
		// is URL-encoded, so music & films becomes music+%26+films.
		if (value != null && !Integer.valueOf(0).equals(value)) {
			uri.append('&').append(name).append('=')
					.append(URLEncoder.encode(String.valueOf(value), "utf-8"));
		}
	}
}
