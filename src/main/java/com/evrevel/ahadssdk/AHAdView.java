package com.evrevel.ahadssdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * <p>
 * {@link AHAdView} is a custom view that downloads ads from server and shows
 * them one after another.
 * <p>
 * A Banner ad view. These objects can be constructed programatically, in which
 * case the size of the view should be set explicitly, or added to the View
 * hierarchy from layout xml, in which case the size of the view is specified by
 * the layout.
 */
public class AHAdView extends RelativeLayout {

	/**
	 * Default constructor for {@link AHAdView}. Use this constructor when you
	 * wish to create ad view programmatically.
	 * 
	 * @param context
	 * @param apiKey
	 *            your API KEY obtained from the ad servers
	 * @param adplaceId
	 *            your Adplace ID obtained from the ad servers
	 * @param propertyId
	 *            your Property ID obtained from the ad servers
	 */
	public AHAdView(Context context, String apiKey, int adplaceId,
			int propertyId) {
		super(context);
		this.context = context;

		if (SdkUtils.isNumeric(apiKey)) {
			this.apiKey = apiKey;
		} else {
			throw new IllegalArgumentException("Invalid \"API KEY\".");
		}

		if (adplaceId > 0) {
			this.adplaceId = adplaceId;
		} else {
			throw new IllegalArgumentException("Invalid \"adplace id\".");
		}

		if (propertyId > 0) {
			this.propertyKey = propertyId;
		} else {
			throw new IllegalArgumentException("Invalid \"property id\".");
		}
	}

	/**
	 * Default constructor for {@link AHAdView}. Use this constructor when you
	 * wish to create ad view through layout xml.
	 * 
	 * @param context
	 * @param attrs
	 */
	public AHAdView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		String namespace = "http://schemas.android.com/apk/lib/com.evrevel.ahadssdk";
		try {
			apiKey = attrs.getAttributeValue(namespace, "apikey");
		} catch (Exception e) {
			apiKey = null;
		}

		try {
			adplaceId = attrs.getAttributeIntValue(namespace, "adplaceid", -1);
		} catch (Exception e) {
			adplaceId = -1;
		}

		try {
			propertyKey = attrs
					.getAttributeIntValue(namespace, "propertykey", -1);
		} catch (Exception e) {
			propertyKey = -1;
		}

	}

	// Calling class
	private Context context;

	/**
	 * Your API KEY obtained from the ad server.
	 */
	String apiKey;

	/**
	 * Your Adplace ID obtained from the ad server.
	 */
	int adplaceId;

	/**
	 * Your Property ID obtained from the ad server.
	 */
	int propertyKey;

	/**
	 * Targeting values sent with each ad request.
	 */
	private AdProperties adProperties;

	public void setAdProperties(AdProperties adProperties) {
		this.adProperties = adProperties;
	}

	/*
	 * These list holds the list of downloded ad data from server.
	 */
	ArrayList<AdData> ads;
	/*
	 * adIndex holds index of current displaying displaying add. After each
	 * interval it iterates to next entity of adsList. After iterating last it
	 * again rounds for first entity.
	 */
	private int adIndex = 0;

	// Set while initialization is in progress
	boolean initializing = false;

	boolean adLoaded = false;

	// Checks if ad view is resumed. Resuming AdView make it available for
	// displaying images. Paused view does not display images.
	private static boolean resumed = false;

	long refreshInterval = 30000l; // 30 seconds

	// Private variables
	private AdWebView adWebView;
	String logTag = "Baylink Ads";

	private long lastDisplayTime = 0l;

	/*
	 * Show the next downloaded ad after every interval
	 */
	private Runnable refreshRunnable = new Runnable() {

		public void run() {
			if (resumed) {
				if (!isDisplay_Ah_Ads()) {
					return;
				}

				if (lastDisplayTime == 0l) {
					adIndex = 0;
				} else {
					if (ads.size() > 0) {
						adIndex += 1;
						adIndex = adIndex % ads.size();
					}
				}

				try {
					Log.d(logTag, "Downloading Banner Ad image.");
					handler.sendEmptyMessage(101);
				} catch (Exception e) {
					Log.e(logTag,
							"Some error occurred. Description: "
									+ e.getMessage());
				}
			}
			handler.postDelayed(this, refreshInterval);
		}
	};

	// Handle Ah Ad events
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				if (ads != null && adLoaded && resumed) {
					refreshRunnable.run();
				}
				break;
			case 101:

				lastDisplayTime = System.currentTimeMillis();

				String unencodedHtml = "<html><head></head><body style=\"margin:0;padding:0;height:initial;\">"
						+ buildClickLink()
						+ "<img  src=\""
						+ ads.get(adIndex).getBannerUrl()
						+ "\" width=\"100%\""
						+ " height=\"100%\" />"
						+ "</a></body></html>";

				if (adWebView != null) {
					removeView(adWebView);
					adWebView.destroy();
				}
				adWebView = new AdWebView(context, unencodedHtml);
				RelativeLayout.LayoutParams lp = new LayoutParams(getWidth(),
						getHeight());
				adWebView.setLayoutParams(lp);
				adWebView.setInitialScale(100);
				adWebView.setBackgroundColor(Color.TRANSPARENT);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					adWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}
				addView(adWebView);
				break;
			}
		}
	};

	/*
	 * Returns URI specified in html format.
	 * 
	 * @return html formatted URI.
	 */
	private String buildClickLink() {
		String clickableLink = "<a href=\"#\">";
		try {
			AdData adData = ads.get(adIndex);
			if ("0".equalsIgnoreCase(adData.getActionAfterClick())) {
				clickableLink = "<a href=\"" + adData.getAdClickUrl() + "\">";
			} else if ("1".equalsIgnoreCase(adData.getActionAfterClick())) {
				clickableLink = "<a href=\"tel:" + adData.getPhoneNumber()
						+ "\">";
			} else if ("2".equalsIgnoreCase(adData.getActionAfterClick())) {
				clickableLink = "<a href=\"sms:" + adData.getPhoneNumber()
						+ "?body=" + adData.getSmsText() + "\">";
			}
		} catch (Exception e) {
		}
		return clickableLink;
	}

	// Receives ad responses from the server
	private AdCallback responseListener = new ImageDownloader(this);

	// Listener that receives location details
	private DeviceLocation.LocationResult locationListener = new DeviceLocation.LocationResult() {

		// Location fetched. Now request ad using location details.
		public void gotLocation(Location location) {
			if (location == null) {
				requestAds(0.0, 0.0, 0.0f);
			}else{
				requestAds(location.getLatitude(),
						location.getLongitude(), location.getAccuracy());
			}
		}
	};

	// Request Ads from server using following parameters
	final void requestAds(final double lat, final double lon, final float accuracy) {
		
		Thread adThread = new Thread(new Runnable() {

			public void run() {

				if (!resumed) {
					Log.w(logTag,
							"Please call resumeAhAds() in onResume() to display Baylink Ads consistently.");
					return;
				}

				if (!isConfigured()) {
					throw new IllegalStateException(
							"Provide valid details for api key, property key, and adplace id");
				}
				Log.d(logTag, "Sending request to server.");
				
				AdRequester requester = new AdRequester(apiKey, adplaceId, propertyKey);
				requester.setAdProperties(adProperties).requestAd(context, lat, lon, accuracy, responseListener);
				
			}
		});
		adThread.start();
	}

	/*
	 * Ad view is resumed. This allows ad view to render ad images for display.
	 * Developers should call this method in onResume() event of their activity.
	 */
	public void resumeAhAds() {
		Log.d(logTag, "Resuming Baylink Ad");
		resumed = true;
		if (ads != null && adLoaded) {
			refreshRunnable.run();
		} else if (!initializing) {
			initializing = true;

			// --------------Validate provided IDs-----------------//
			if (!isConfigured()) {
				throw new IllegalStateException(
				"Provide valid details for api key, property key, and adplace id");
			}
			Log.d(logTag, "Initializing Baylink Ads.");
			// --------------End of validation-----------------//

			// Ads are requested only when the required permissions are granted.
			if (SdkUtils.hasRequiredPermissions(context)) {

				boolean canAccessLocation = false;

				// -----------Access location---------------//
				int coarseAccess = context
						.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION);
				int fineAccess = context
						.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);

				if (coarseAccess == PackageManager.PERMISSION_GRANTED
						|| fineAccess == PackageManager.PERMISSION_GRANTED) {
					canAccessLocation = true;
				}
				// -----------Access location---------------//

				// Without location permission, ads are requested without location.
				if (canAccessLocation) {
					new DeviceLocation().requestLocation(context,
							locationListener);
				} else {
					requestAds(0.0, 0.0, 0.0f);
				}
			}
		}
	}

	/*
	 * Ad view is paused. This allows ad view to stop requesting for ads
	 * from server and stops rendering of downloaded image ads. Developers
	 * should call this method in onPause() event of their activity.
	 */
	public void pauseAhAds() {
		Log.d(logTag, "Pausing Baylink Ad");
		resumed = false;
		handler.removeCallbacks(refreshRunnable);
	}

	// Checks if current initilization parameters are valid.
	private boolean isConfigured() {
		if (!SdkUtils.isNumeric(apiKey) || adplaceId <= 0 || propertyKey <= 0) {
			return false;
		}
		return true;
	}

	public static boolean isDisplay_Ah_Ads() {
		return resumed;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	final class AdWebView extends WebView {

		boolean pageLoaded = true;
		boolean redirected = false;

		@SuppressWarnings("deprecation")
		public AdWebView(final Context context, String data) {
			super(context);
			this.loadUrl("about:blank");
			this.clearHistory();
			this.getSettings().setJavaScriptEnabled(true);
			this.getSettings().setSupportZoom(false);
			this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			this.setVerticalScrollBarEnabled(false);
			this.setHorizontalScrollBarEnabled(false);
			this.setVisibility(View.INVISIBLE);
			
			if(SdkUtils.isNetworkConnected(AHAdView.this.context)){
				this.loadDataWithBaseURL(null, data,
					"text/html", "UTF-8", "about:blank");
			CookieManager.getInstance().setAcceptCookie(true); 
			}
			this.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view,
						String urlNewString) {
					if (!pageLoaded) {
						redirected = true;
					}

					pageLoaded = false;
					return true;
				}

				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					pageLoaded = false;
				}

				@Override
				public void onPageFinished(WebView view, String url) {

					if (!redirected) {
						pageLoaded = true;
					}
					if (pageLoaded && !redirected) {
						AdWebView.this.setVisibility(View.VISIBLE);
						AdWebView.this.setWebViewClient(null);
						
					} else {
						redirected = false;
					}
					
					view.clearCache(true);
				}
			});

			this.setOnTouchListener(new View.OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					if (MotionEvent.ACTION_MOVE == event.getAction()) {
						return true;
					}
					return false;
				}
			});
		}


	}
}
