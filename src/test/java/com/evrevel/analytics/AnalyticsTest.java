/*
 * Robolectric tests of the analytics SDK. They cover AHTracker storing sessions in SessionDatabase
 * and uploading them with stored crashes to StubServer, and ExceptionReporter storing crashes
 * while passing them on. The tracker singleton and the database persist between tests, so setUp
 * resets the tracker's module, key and page and empties both tables. Rows are read back through
 * rows, which formats each one as column=value text for comparison.
 */
package com.evrevel.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evrevel.Await;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

// The upload test leaves its task running every 30 s, so it runs last
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
	private StubServer server;
	private Activity activity;
	/**
	 * One shared instance, so settings made by one test carry into the next unless setUp resets
	 * them.
	 */
	private final AHTracker tracker = AHTracker.getInstance();

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		activity = Robolectric.setupActivity(Activity.class);
		tracker.setModule("Shop").setApiKey("k1").setPageName("Home");
		// The database outlives each test, as the SDK keeps it in a static field
		SessionDatabase database = SessionDatabase.getInstance(activity).open();
		database.delete("tblSession", null, null);
		database.delete("tblCrash", null, null);
		database.close();
	}

	/**
	 * Sets every known network to one state, so the SDK sees the device as wholly offline or
	 * online.
	 */
	private void setNetwork(NetworkInfo.State state) {
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo info : manager.getAllNetworkInfo()) {
			shadowOf(info).setConnectionStatus(state);
		}
	}

	/** Each row of the table as "column=value" strings, in the order of the columns given. */
	private List<String> rows(String table, String... columns) {
		SessionDatabase database = SessionDatabase.getInstance(activity).open();
		Cursor cursor = database.query(table, columns, null, new String[] {});
		List<String> rows = new ArrayList<String>();
		while (cursor.moveToNext()) {
			StringBuilder row = new StringBuilder();
			for (int i = 0; i < columns.length; i++) {
				row.append(i == 0 ? "" : " ").append(columns[i]).append('=').append(cursor.getString(i));
			}
			rows.add(row.toString());
		}
		cursor.close();
		database.close();
		return rows;
	}

	@Test
	public void sessionIsStoredThenFinished() {
		setNetwork(NetworkInfo.State.DISCONNECTED);
		// Without INTERNET and ACCESS_NETWORK_STATE granted, starting a session throws
		// SecurityException. With them but no module, it throws IllegalStateException.
		assertThrows(SecurityException.class, () -> tracker.startSession(activity));
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE);
		tracker.setModule(null);
		assertThrows(IllegalStateException.class, () -> tracker.startSession(activity));
		tracker.setModule("Shop");

		tracker.startSession(activity);
		// A running session is stored at once with end_time 0.
		assertEquals("end_time=0", rows("tblSession", "end_time").get(0));
		tracker.stopSession(activity);

		List<String> sessions = rows("tblSession", "activity_name", "module_name", "end_time");
		assertEquals(1, sessions.size());
		// Stopping sets a real end time, and the prefix only checks that it became a number
		// starting with 1 instead of 0.
		assertTrue(sessions.get(0), sessions.get(0).startsWith("activity_name=Home module_name=Shop end_time=1"));
	}

	@Test
	public void uploadSendsFinishedSessionsAndCrashesThenDeletesThemOnSuccess() throws Exception {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE);
		// Offline, so the crash and the finished Home session are stored and nothing is sent yet.
		setNetwork(NetworkInfo.State.DISCONNECTED);
		ExceptionReporter.register(activity).reportException(Thread.currentThread(), new IllegalStateException("boom"));
		tracker.startSession(activity);
		tracker.stopSession(activity);

		// Online again: the next session schedules the upload, which runs at once, then every 30 s
		server.analyticsAnswer = "busy";
		setNetwork(NetworkInfo.State.CONNECTED);
		tracker.setPageName("Cart").startSession(activity);
		StubServer.Request request = server.await("/analytics/mobanalytics");
		// The upload carries the API key as a parameter and a JSON body naming the app package.
		assertEquals("k1", request.params.get("apikey"));
		JSONObject report = new JSONObject(request.body);
		assertEquals(activity.getPackageName(), report.getString("app_pkg"));
		JSONArray sessions = report.getJSONArray("session");
		// Only the finished Home session is sent, not the running Cart session.
		assertEquals(1, sessions.length());
		assertEquals("Home", sessions.getJSONObject(0).getString("activity_name"));
		JSONObject crash = report.getJSONArray("crash").getJSONObject(0);
		assertEquals("boom", crash.getString("exception_message"));
		// The crash's class is this test, since the exception was created here and its first frame
		// is in this class.
		assertEquals(getClass().getName(),
				crash.getJSONArray("exception_info").getJSONObject(0).getString("exception_class"));

		Await.until(() -> tracker.status == AHTracker.UploadStatus.NONE);
		// After the busy answer, both sessions and the crash remain.
		assertEquals(2, rows("tblSession", "activity_name").size());
		assertEquals(1, rows("tblCrash", "id").size());

		server.analyticsAnswer = "success";
		// Clearing the recorded requests makes await wait for the next periodic upload, the one
		// answered with success.
		server.requests.clear();
		assertNotNull(server.await("/analytics/mobanalytics"));
		Await.until(() -> tracker.status == AHTracker.UploadStatus.NONE);
		List<String> left = rows("tblSession", "activity_name");
		// Success deletes what was sent, leaving only the still-running Cart session and no
		// crashes.
		assertEquals("[activity_name=Cart]", left.toString());
		assertTrue(rows("tblCrash", "id").isEmpty());
	}

	@Test
	public void crashIsStoredAndPassedOn() throws Exception {
		List<Throwable> passedOn = new ArrayList<Throwable>();
		UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		// Installs a recording default handler first, so registering the reporter can be seen
		// passing each crash on to it.
		Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> passedOn.add(throwable));
		try {
			ExceptionReporter reporter = ExceptionReporter.register(activity);
			RuntimeException crash = new RuntimeException("crashed");
			// Calling whatever default handler is now installed must store the crash and hand the
			// same throwable to the recording one.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			assertSame(crash, passedOn.get(0));
			String row = rows("tblCrash", "exception_message", "exception_class", "line_number", "stack_trace").get(0);
			// The row holds the message, the first frame's class and line, and the full stack
			// trace text.
			assertTrue(row, row.startsWith("exception_message=crashed exception_class=" + getClass().getName()
					+ " line_number=" + crash.getStackTrace()[0].getLineNumber()
					+ " stack_trace=java.lang.RuntimeException: crashed"));

			reporter.reportException(Thread.currentThread(), new IllegalArgumentException("reported"));
			assertEquals(2, rows("tblCrash", "id").size());

			// A caused-by frame of the activity without a line number is stored too
			RuntimeException cause = new RuntimeException("native");
			// Line number -2 is Java's marker for a native method frame, and such a frame of the
			// Activity class, found in the cause, is stored with NA and Native Method.
			cause.setStackTrace(new StackTraceElement[] { new StackTraceElement(Activity.class.getName(), "onCreate", null, -2) });
			reporter.reportException(Thread.currentThread(), new RuntimeException("wrapped", cause));
			assertTrue(rows("tblCrash", "exception_message", "exception_class", "exception_method", "line_number", "file_path")
					.contains("exception_message=wrapped exception_class=android.app.Activity exception_method=onCreate"
							+ " line_number=NA file_path=Native Method"));
		} finally {
			// Restores the process-wide handler so later tests run with the one they started with.
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
	}
}
