/*
 * Robolectric tests of the loyalty flow against StubServer. They cover fetching a campaign,
 * keeping it in loyalty_pref and showing its page, then AHReceiver reacting to the install of the
 * campaign package, then AHService reporting that install and telling the app. The listener writes
 * every callback into heard, whether AHLoyaltyInfo or error text, and tests poll heard with
 * Await.until.
 */
package com.evrevel.ahloyaltysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evrevel.Await;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoyaltyTest {
	private StubServer server;
	private Activity activity;
	private SharedPreferences pref;
	/**
	 * Copy-on-write because listener callbacks may come from other threads while the test reads
	 * the list.
	 */
	private final List<Object> heard = new CopyOnWriteArrayList<Object>();
	private final AHLoyaltyListener listener = new AHLoyaltyListener() {
		public void onCampaignPkgInstalled(AHLoyaltyInfo info) {
			heard.add(info);
		}

		public void onError(String errorMsg) {
			heard.add(errorMsg);
		}
	};

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		activity = Robolectric.setupActivity(Activity.class);
		pref = activity.getSharedPreferences("loyalty_pref", Context.MODE_PRIVATE);
		// Fixing ANDROID_ID makes the deviceid parameter predictable.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
	}

	/**
	 * Depth-first search of a view tree for the first WebView, returning null when none is found.
	 */
	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = findWebView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void campaignIsKeptAndItsPageShown() throws Exception {
		server.campaignPackage = "com.game.example";
		server.campaignId = "42";
		new AHLoyalty(activity, 5, "My App", listener).showCampaign();
		// The dialog appears only after the background fetch and onPostExecute, so its arrival
		// means the campaign has also been stored.
		Await.until(() -> ShadowDialog.getLatestDialog() instanceof WebDialog);

		StubServer.Request request = server.await("/loyalty/campaign");
		assertEquals("device-1", request.params.get("deviceid"));
		assertEquals("5", request.params.get("src_appId"));
		assertEquals("My App", request.params.get("src_appName"));
		// The first campaign of the reply and the app's own id and name are kept for the receiver
		// and the service.
		assertEquals("com.game.example", pref.getString("campaignPackage", null));
		assertEquals("42", pref.getString("campaignId", null));
		assertEquals("My App", pref.getString("src_appName", null));
		assertEquals(5, pref.getInt("src_appId", -1));

		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView page = findWebView(dialog.getWindow().getDecorView());
		assertEquals("http://ads.example/loyalty/page", shadowOf(page).getLastLoadedUrl());
		// The page's client takes over a market link, returning true, and opens it as a VIEW
		// intent.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "market://details?id=com.game.example"));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("market://details?id=com.game.example", opened.getDataString());
		// A link that no installed app opens leaves the page as it is
		shadowOf(activity.getApplication()).checkActivities(true);
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "market://details?id=com.game.example"));

		// Cancelling the dialog must empty the preferences.
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(pref.getAll().isEmpty());

		// With no campaign package served, the listener must hear the default No campaign
		// available. error.
		server.campaignPackage = null;
		new AHLoyalty(activity, 5, "My App", listener).showCampaign();
		Await.until(() -> heard.contains("No campaign available."));
	}

	@Test
	public void installOfTheCampaignPackageLaunchesItAndStartsTheService() throws Exception {
		// The receiver compares installs with the kept campaignPackage, and the game gets a
		// launcher activity so it can be started.
		pref.edit().putString("campaignPackage", "com.game.example").commit();
		ComponentName game = new ComponentName("com.game.example", "com.game.example.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(game);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(game, launcher);

		// Robolectric hands manifest receivers only action-only broadcasts: deliver as the host does
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.game.example"));
		// Checks that the manifest maps a package-added broadcast with package data to AHReceiver.
		assertEquals(AHReceiver.class.getName(),
				activity.getPackageManager().queryBroadcastReceivers(added, 0).get(0).activityInfo.name);

		// An install of some other package must start nothing and store nothing.
		new AHReceiver().onReceive(activity, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other.example")));
		assertNull(shadowOf(activity.getApplication()).getNextStartedService());
		assertNull(pref.getString("installed_pkg_name", null));

		// For the matching install, the package name must be stored, the game's launcher activity
		// started and AHService started.
		new AHReceiver().onReceive(activity, added);
		assertEquals("com.game.example", pref.getString("installed_pkg_name", null));
		assertEquals(game, shadowOf(activity.getApplication()).getNextStartedActivity().getComponent());
		Intent service = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(AHService.class.getName(), service.getComponent().getClassName());
	}

	@Test
	public void serviceReportsTheInstallAndTellsTheApp() throws Exception {
		// The reply to the report carries these three values, which XmlResultHandler writes into
		// the latest AHLoyalty's info.
		server.subAppId = 77;
		server.subAppSize = 2048;
		server.subAppAmount = 10;
		pref.edit().putString("campaignPackage", "com.game.example").putString("campaignId", "42")
				.putString("src_appName", "My App").putInt("src_appId", 5).commit();
		// Constructing it sets AHLoyalty.instance, whose info XmlResultHandler fills and whose
		// listener is expected to hear the outcome.
		new AHLoyalty(activity, 5, "My App", listener);

		// A failed report is an error, and the campaign stays kept
		server.reportFails = true;
		Robolectric.buildService(AHService.class).create();
		Await.until(() -> !heard.isEmpty());
		assertTrue(heard.toString(), heard.get(0).toString().startsWith("Some error occurred."));
		assertEquals("42", pref.getString("campaignId", null));

		heard.clear();
		server.reportFails = false;
		// A second service start, now with the report working, must reach the success path.
		Robolectric.buildService(AHService.class).create();
		Await.until(() -> !heard.isEmpty());

		StubServer.Request request = server.await("/loyalty/downloaded");
		assertEquals("device-1", request.params.get("deviceid"));
		assertEquals("5", request.params.get("src_appId"));
		assertEquals("My App", request.params.get("src_appName"));
		assertEquals("42", request.params.get("campaignid"));
		// The info passed on joins the app's id and name with the three values parsed from the
		// reply.
		AHLoyaltyInfo info = (AHLoyaltyInfo) heard.get(0);
		assertEquals(5, info.getAppId());
		assertEquals("My App", info.getAppName());
		assertEquals(77, info.getSubAppId());
		assertEquals(2048, info.getSubAppSize());
		assertEquals(10, info.getSubAppAmount());
		// After a successful report the kept campaign is cleared.
		assertTrue(pref.getAll().isEmpty());
	}
}
