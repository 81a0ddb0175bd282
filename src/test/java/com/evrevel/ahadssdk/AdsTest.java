/*
 * Robolectric tests that drive the ad SDK against a StubServer started fresh for each test,
 * checking the query sent to /ads and what the views, screens and intents do with the reply.
 * Banners are checked built in code and inflated from a layout, rotating on their refresh interval
 * and stopping on pause. Interstitials are taken through their states and every click action,
 * along with the home-screen widget, its click broadcast, and the targeting and location values in
 * the query. Background replies are awaited by Await.until, which keeps idling the main looper.
 */
package com.evrevel.ahadssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.evrevel.Await;

import java.io.StringReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	private StubServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		// Two ads by default: the first opens a web address and the second dials a number, and the
		// banner shows them in this order.
		server.ads = Arrays.asList(new StubServer.Ad("0", "https://shop.example/a", null, null),
				new StubServer.Ad("1", null, "5551234", null));
		activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
	}

	/**
	 * Waits for the view to have any child, then reads the HTML last loaded into its last child,
	 * which must be a WebView or the cast fails.
	 */
	private static String shownHtml(AHAdView view) throws InterruptedException {
		Await.until(() -> view.getChildCount() > 0);
		return shadowOf((WebView) view.getChildAt(view.getChildCount() - 1)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void bannerInCodeShowsAndRotatesAds() throws Exception {
		AHAdView view = new AHAdView(activity, "123", 7, 9);
		view.resumeAhAds();

		// The request is read back from StubServer so its query can be compared with the
		// constructor arguments: key, ad place and property.
		StubServer.Request request = server.await("/ads");
		assertEquals("123", request.params.get("apikey"));
		assertEquals("7", request.params.get("adplaceid"));
		assertEquals("9", request.params.get("propertykey"));
		// No location fix was given, so the latitude goes out as 0.0.
		assertEquals("0.0", request.params.get("lat"));
		String html = shownHtml(view);
		assertTrue(html, html.contains("<a href=\"https://shop.example/a\"><img  src=\"http://ads.example/banner.png?ad=0\""));

		// Advancing the looper clock by one refresh interval makes the view show the next ad, the
		// call ad with a tel: link.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(view.refreshInterval));
		html = shownHtml(view);
		assertTrue(html, html.contains("<a href=\"tel:5551234\"><img  src=\"http://ads.example/banner.png?ad=1\""));

		// After pausing, a further interval must leave the shown page unchanged.
		view.pauseAhAds();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(view.refreshInterval));
		assertEquals(html, shownHtml(view));

		// The key 12a, holding a letter, and an ad place id of 0 are both refused at construction.
		assertThrows(IllegalArgumentException.class, () -> new AHAdView(activity, "12a", 7, 9));
		assertThrows(IllegalArgumentException.class, () -> new AHAdView(activity, "123", 0, 9));
	}

	@Test
	public void bannerFromLayoutAttributesSendsThem() throws Exception {
		// Inflated from the ad_banner layout, whose attributes must yield key 456, place 3 and
		// property 4 in the query.
		int layout = activity.getResources().getIdentifier("ad_banner", "layout", activity.getPackageName());
		AHAdView view = (AHAdView) LayoutInflater.from(activity).inflate(layout, null);
		view.resumeAhAds();

		StubServer.Request request = server.await("/ads");
		assertEquals("456", request.params.get("apikey"));
		assertEquals("3", request.params.get("adplaceid"));
		assertEquals("4", request.params.get("propertykey"));
		assertTrue(shownHtml(view).contains("banner.png?ad=0"));
		view.pauseAhAds();
	}

	/**
	 * Records each callback as a string in arrival order. The list is copy-on-write because
	 * callbacks may arrive on threads other than the test's.
	 */
	static final class Listener implements AHAdListener {
		final List<String> events = new CopyOnWriteArrayList<String>();

		public void onLoadAhAd() {
			events.add("load");
		}

		public void onLoadComplete() {
			events.add("complete");
		}

		public void onError(String message) {
			events.add("error: " + message);
		}

		public void onCloseAhInterstitial() {
			events.add("close");
		}
	}

	@Test
	public void interstitialLoadsShowsAndStartsTheAdAction() throws Exception {
		Listener listener = new Listener();
		AHInterstitial interstitial = new AHInterstitial(activity, "123", 7, 9);
		interstitial.setAhAdListener(listener);
		// Showing before any load is refused with an error naming the current state.
		interstitial.showAhAd();
		assertTrue(listener.events.get(0), listener.events.get(0).startsWith("error: Current state is "));

		// Each ad is paired by index with the intent its click must start: a web address, a call,
		// an SMS with body Hi, then an https address.
		StubServer.Ad[] ads = { new StubServer.Ad("0", "http://shop.example/a", null, null),
				new StubServer.Ad("1", null, "5551234", null), new StubServer.Ad("2", null, "5551234", "Hi"),
				new StubServer.Ad("0", "https://shop.example/b", null, null) };
		String[][] actions = { { Intent.ACTION_VIEW, "http://shop.example/a" }, { Intent.ACTION_CALL, "tel:5551234" },
				{ Intent.ACTION_SENDTO, "smsto:5551234" }, { Intent.ACTION_VIEW, "https://shop.example/b" } };
		// Each round serves one ad, then expects exactly load then complete, and the READY state,
		// before showing it.
		for (int i = 0; i < ads.length; i++) {
			server.ads = Collections.singletonList(ads[i]);
			listener.events.clear();
			interstitial.loadNewAhAd();
			Await.until(() -> listener.events.contains("complete"));
			assertEquals(Arrays.asList("load", "complete"), listener.events);
			assertEquals(AHInterstitial.State.READY, interstitial.getAhAdState());
			// Another interstitial starting to load leaves this one READY
			new AHInterstitial(activity, "123", 7, 9).loadNewAhAd();

			interstitial.showAhAd();
			// Builds the AHAds activity from the intent that showAhAd started, then takes the
			// overlay that is the first child of its content view.
			AHAds screen = Robolectric.buildActivity(AHAds.class, shadowOf(activity).getNextStartedActivity()).setup().get();
			AdOverlayLayout layout = (AdOverlayLayout) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
			// A single ACTION_UP at (1, 1) on the image counts as the click that starts the ad's
			// action.
			layout.adImage.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
			Intent action = shadowOf(screen).getNextStartedActivity();
			assertEquals(actions[i][0], action.getAction());
			assertEquals(actions[i][1], action.getDataString());
			// Only the SMS ad, index 2, carries an sms_body extra.
			assertEquals(i == 2 ? "Hi" : null, action.getStringExtra("sms_body"));

			// Closing must end with the close event reaching the listener.
			layout.closeButton.performClick();
			assertEquals("close", listener.events.get(listener.events.size() - 1));
		}

		// An empty ad list must surface as this error to the listener.
		server.ads = new ArrayList<StubServer.Ad>();
		interstitial.loadNewAhAd();
		Await.until(() -> listener.events.contains("error: No response received from server."));

		// Without an image the screen closes and the state stays FAILED
		AHAds.show(activity, listener, interstitial, new Bundle(), null);
		Robolectric.buildActivity(AHAds.class, shadowOf(activity).getNextStartedActivity()).setup();
		assertEquals(AHInterstitial.State.FAILED, interstitial.getAhAdState());

		// An empty element of the response gives null, not the text of the element before it
		AdResponseParser parser = new AdResponseParser();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace-aware like the parser AdRequester uses, so the handler sees the same localName
		// values.
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(new InputSource(new StringReader(
				"<AdResponse><Ad actionAfterClick=\"2\"><phoneNumber>5551234</phoneNumber><smstext/></Ad></AdResponse>")), parser);
		assertNull(parser.ads.get(0).getSmsText());
	}

	@Test
	public void widgetShowsBannerThatOpensTheAdOnClick() throws Exception {
		AppWidgetManager manager = AppWidgetManager.getInstance(activity);
		int layout = activity.getResources().getIdentifier("ad_widget", "layout", activity.getPackageName());
		int widgetId = shadowOf(manager).createWidget(AHAdsActionProvider.class, layout);
		AHWidgetAdView widget = new AHWidgetAdView(activity);
		widget.setAppWidgetManager(manager);
		widget.setWidgetId(widgetId);
		widget.setApiKey("123");
		widget.setAdplaceId(7);
		widget.setPropertyKey(9);
		widget.setImageViewId(activity.getResources().getIdentifier("ad_image", "id", activity.getPackageName()));
		// Every setting but the RemoteViews is in place, and that gap alone makes loadAd throw.
		assertThrows(IllegalStateException.class, widget::loadAd);

		widget.setRemoteViews(new RemoteViews(activity.getPackageName(), layout));
		widget.loadAd();
		// A widget asks for a single ad, so singlead is 1.
		assertEquals("1", server.await("/ads").params.get("singlead"));
		// Waits until the widget's image view, as Robolectric renders it, holds a drawable.
		Await.until(() -> ((ImageView) shadowOf(manager).getViewFor(widgetId)).getDrawable() != null);
		assertEquals(new ComponentName(activity, AHAdsActionProvider.class), widget.getActionIntent().getComponent());

		// Clicking the rendered widget sends its action intent. Idling lets AHAdsActionProvider
		// handle it, and the first ad's web address must open, recorded on the application.
		shadowOf(manager).getViewFor(widgetId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://shop.example/a", opened.getDataString());
		widget.pauseAhAds();
	}

	@Test
	public void clickBroadcastOpensUrlCallsOrComposesSms() throws Exception {
		// Only this app may send the clicks
		assertFalse(activity.getPackageManager().getReceiverInfo(new ComponentName(activity, AHAdsActionProvider.class), 0).exported);
		// Each click broadcast carries one kind of extra: a web address, a number to call, or a
		// number with an SMS body.
		Intent[] clicks = { new Intent(AHAdsActionProvider.AH_ACTION).putExtra("extra_url", "http://shop.example/a"),
				new Intent(AHAdsActionProvider.AH_ACTION).putExtra("extra_call", "5551234"),
				new Intent(AHAdsActionProvider.AH_ACTION).putExtra("extra_sms", "5551234").putExtra("extra_sms_body", "Hi") };
		String[][] actions = { { Intent.ACTION_VIEW, "http://shop.example/a" }, { Intent.ACTION_CALL, "tel:5551234" },
				{ Intent.ACTION_SENDTO, "smsto:5551234" } };
		for (int i = 0; i < clicks.length; i++) {
			// Each broadcast is delivered by idling the main looper, after which the started
			// activity must match the expected action, data and SMS body.
			activity.sendBroadcast(clicks[i]);
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
			assertEquals(actions[i][0], started.getAction());
			assertEquals(actions[i][1], started.getDataString());
			assertEquals(i == 2 ? "Hi" : null, started.getStringExtra("sms_body"));
		}
	}

	@Test
	public void requestCarriesTargetingAndPermittedLocation() throws Exception {
		AdProperties properties = new AdProperties();
		properties.setGenderType(AdProperties.GenderType.Female);
		properties.setLocationWithCityStateCountry("Pune", "MH", "India");
		properties.setDateOfBirth(new GregorianCalendar(1990, Calendar.MAY, 17).getTime());
		properties.setAge(34);
		properties.setInterests("music & films");
		// With fine location granted and GPS enabled, the fix simulated after resume must reach
		// the request.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		AHAdView view = new AHAdView(activity, "123", 7, 9);
		view.setAdProperties(properties);
		view.resumeAhAds();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(18.5);
		fix.setLongitude(73.75);
		fix.setAccuracy(20f);
		shadowOf(locationManager).simulateLocation(fix);
		// Idles a second of looper time so the simulated fix is delivered before the request is
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		Map<String, String> params = server.await("/ads").params;
		assertEquals("18.5", params.get("lat"));
		assertEquals("73.75", params.get("lon"));
		assertEquals("20.0", params.get("accuracy"));
		assertEquals("Female", params.get("gender"));
		// City, state and country join with hyphens.
		assertEquals("Pune-MH-India", params.get("location"));
		assertEquals("1990-05-17", params.get("dob"));
		assertEquals("34", params.get("age"));
		assertEquals("music & films", params.get("interests"));
		// Targeting values that were never set are left out of the query altogether.
		assertFalse(params.containsKey("income"));
		assertFalse(params.containsKey("postalcode"));
		view.pauseAhAds();
	}
}
