/*
 * Runs the subscribe flow end to end: MainActivity hands a custom-scheme link to JoinActivity,
 * which asks SubscribeServer over HTTPS and returns the new status, and MainActivity stores it,
 * reloads the page and shows a toast. follow drives one round trip by hand, and each test stops
 * its server afterwards.
 */
package com.xiaomi.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;
import com.xiaomi.game.server.SubscribeServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SubscribeFlowTest {
	/**
	 * Only this package and t value start the flow, matched regardless of case; other hosts or t
	 * values make JoinActivity finish at once.
	 */
	static final String LINK = "migamecenter://com.netease.g67.mi?t=subcribre";

	private HttpServer server;

	@After
	public void stopServer() {
		// The server is null in tests that never start one or that already stopped it, so it is
		// never stopped twice.
		if (server != null) {
			server.stop(0);
		}
	}

	// Follows the link as the page does, runs the JoinActivity it starts until it finishes and
	// hands its result back to MainActivity.
	static ShadowActivity follow(MainActivity main, String link) throws InterruptedException {
		shadowOf(main.webView).getWebViewClient().shouldOverrideUrlLoading(main.webView, link);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// A copy of the intent is passed so the recorded started intent stays unchanged for
		// receiveResult.
		JoinActivity join = Robolectric.buildActivity(JoinActivity.class, new Intent(started.intent)).create().get();
		// JoinActivity's request finishes off the main thread and posts back, so the main looper
		// is idled in a loop until the activity finishes or 60 seconds pass.
		for (long end = System.currentTimeMillis() + 60000; !join.isFinishing() && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		ShadowActivity result = shadowOf(join);
		// The original intent carries the request code, so MainActivity.onActivityResult gets the
		// same code it used.
		shadowOf(main).receiveResult(started.intent, result.getResultCode(), result.getResultIntent());
		return result;
	}

	@Test
	public void joinFinishesAtOnceOnOtherIntents() {
		// Wrong action, no data, http scheme, another host and another t value: each makes
		// JoinActivity finish during create.
		Intent[] others = {
				new Intent(Intent.ACTION_MAIN, Uri.parse(LINK)),
				new Intent(Intent.ACTION_VIEW),
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://com.netease.g67.mi?t=subcribre")),
				new Intent(Intent.ACTION_VIEW, Uri.parse("migamecenter://other.package?t=subcribre")),
				new Intent(Intent.ACTION_VIEW, Uri.parse("migamecenter://com.netease.g67.mi?t=other")) };
		for (Intent intent : others) {
			assertTrue(intent.toString(), Robolectric.buildActivity(JoinActivity.class, intent).create().get().isFinishing());
		}
	}

	@Test
	public void subscribeThenUnsubscribe() throws Exception {
		// The key must match the one the app signs with, or every request is refused with a bad
		// signature.
		server = SubscribeServer.start(443, "YOUR_SERVER_KEY");
		MainActivity main = MainActivityTest.launch();

		ShadowActivity result = follow(main, LINK);
		assertEquals(Activity.RESULT_OK, result.getResultCode());
		assertEquals(1, result.getResultIntent().getIntExtra("subscribeStatus", 0));
		// The new status is also stored in the default preferences, where later launches read it.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(main).getInt("subscribeStatus", 0));
		assertTrue(shadowOf(main.webView).getLastLoadedUrl().contains("&status=1&"));
		assertEquals(main.getString(R.string.subscribe_success_hint), ShadowToast.getTextOfLatestToast());

		// The upper-case t value is accepted, and the server flips the stored status from 1 to 2.
		result = follow(main, LINK.replace("subcribre", "SUBCRIBRE"));
		assertEquals(2, result.getResultIntent().getIntExtra("subscribeStatus", 0));
		assertTrue(shadowOf(main.webView).getLastLoadedUrl().contains("&status=2&"));
		assertEquals(main.getString(R.string.unsubscribe_success_hint), ShadowToast.getTextOfLatestToast());

		MainActivity again = MainActivityTest.launch();
		// A fresh launch builds its URL from the stored status 2.
		assertTrue(shadowOf(again.webView).getLastLoadedUrl().contains("&status=2&"));
	}

	@Test
	public void refusedOrUnreachableServerGivesFailure() throws Exception {
		// With a different key the server answers 401, so JoinActivity returns RESULT_CANCELED.
		server = SubscribeServer.start(443, "ANOTHER_KEY");
		MainActivity main = MainActivityTest.launch();
		ShadowActivity result = follow(main, LINK);
		assertEquals(Activity.RESULT_CANCELED, result.getResultCode());
		assertEquals(main.getString(R.string.subscribe_failure_hint), ShadowToast.getTextOfLatestToast());

		server.stop(0);
		server = null;
		// Resetting toasts makes the next assertion see a new failure toast, not the earlier one
		// with the same text.
		ShadowToast.reset();
		result = follow(main, LINK);
		assertEquals(Activity.RESULT_CANCELED, result.getResultCode());
		assertEquals(main.getString(R.string.subscribe_failure_hint), ShadowToast.getTextOfLatestToast());
		// Neither failure stores any subscribe status.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).contains("subscribeStatus"));
	}
}
