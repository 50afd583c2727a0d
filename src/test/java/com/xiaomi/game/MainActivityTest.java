/*
 * Robolectric tests of MainActivity: sign-in through the SDK at launch, the channel and
 * reservation URL it loads, the title and error views driven by its WebViewClient, the retry and
 * close buttons, routing of app links to JoinActivity and the toasts shown for its results. Each
 * test launches a fresh activity and drives the client callbacks by hand.
 */
package com.xiaomi.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static MainActivity launch() {
		// setup() runs create, start and resume, so login and the first page load have already
		// happened when launch returns.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void appStartKeepsTheContext() {
		Context app = RuntimeEnvironment.getApplication();
		// Robolectric builds the application named in the manifest, and getAppContext must return
		// that same instance.
		assertTrue(app instanceof GameApplication);
		assertSame(app, GameApplication.getAppContext());
	}

	@Test
	public void mainScreenSignsInReadsChannelAndLoadsReservation() {
		// Resetting the channel first proves the activity sets it at launch rather than an earlier
		// test.
		Channel.channel = "none";
		MainActivity activity = launch();
		// "1" is the uid the SDK login answers with when gamecenter.uid is not set.
		assertEquals("1", AppUtils.getPrefString(activity, "uid"));
		assertEquals("meng_100_1_android", Channel.channel);
		String url = shadowOf(activity.webView).getLastLoadedUrl();
		// Status 0 here because no subscribe status has been stored yet; preferences start empty
		// in each test.
		assertEquals(AppUtils.buildUrl("https://static.gamecenter.example/gcmodule/reservation/index.html?isV5=true", 0, activity), url);
		assertEquals(url, activity.currentUrl);
		assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
	}

	@Test
	public void failedLoginStoresNoUid() {
		MainActivity activity = launch();
		AppUtils.putPrefString(activity, "uid", "");
		activity.finishLoginProcess(-1, new MiAccountInfo(7));
		// Neither a non-zero code nor a zero code without an account may store a uid.
		activity.finishLoginProcess(0, null);
		assertEquals("", AppUtils.getPrefString(activity, "uid"));
	}

	@Test
	public void pageTitleIsShown() {
		MainActivity activity = launch();
		// The callback is invoked by hand because the WebView in Robolectric never finishes a real
		// page load.
		shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, activity.currentUrl);
		assertEquals(activity.webView.getTitle(), activity.titleView.getText().toString());
	}

	@Test
	public void loadErrorShowsRetryWhichReloadsOnlyWhenOnline() {
		MainActivity activity = launch();
		shadowOf(activity.webView).getWebViewClient().onReceivedError(activity.webView, -2, "down", activity.currentUrl);
		assertEquals(View.VISIBLE, activity.errorView.getVisibility());

		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// With no network a retry leaves the error view shown; once online a retry hides it and
		// reloads currentUrl.
		activity.findViewById(R.id.btnRetry).performClick();
		assertEquals(View.VISIBLE, activity.errorView.getVisibility());

		shadowOf(cm).setActiveNetworkInfo(online);
		activity.findViewById(R.id.btnRetry).performClick();
		assertEquals(View.GONE, activity.errorView.getVisibility());
		assertEquals(activity.currentUrl, shadowOf(activity.webView).getLastLoadedUrl());
	}

	@Test
	public void closeFinishes() {
		MainActivity activity = launch();
		activity.findViewById(R.id.btnClose).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void appLinksGoToAnActivityAndWebLinksStay() {
		MainActivity activity = launch();
		ShadowActivity shadow = shadowOf(activity);
		// Returning false lets the WebView load https links itself, and no activity is started.
		assertFalse(shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, "https://static.gamecenter.example/x"));
		assertNull(shadow.getNextStartedActivity());

		String link = "migamecenter://com.netease.g67.mi?t=subcribre";
		assertTrue(shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, link));
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		// The same request code is passed to onActivityResult below, where it selects the
		// subscribe handling.
		assertEquals(0x4009, started.requestCode);
		assertEquals(link, started.intent.getDataString());
		assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
		// The manifest must route the custom-scheme VIEW intent to JoinActivity.
		assertEquals(JoinActivity.class.getName(), activity.getPackageManager().resolveActivity(started.intent, 0).activityInfo.name);
	}

	@Test
	public void resultsGiveTheirToasts() {
		MainActivity activity = launch();
		Intent data = new Intent().putExtra("subscribeStatus", 3);
		// Status 3 picks the sdcard success hint and reloads the page with status=3 in its URL.
		activity.onActivityResult(0x4009, Activity.RESULT_OK, data);
		assertEquals(activity.getString(R.string.subscribe_success_hint_sdcard), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(activity.webView).getLastLoadedUrl().contains("status=3"));

		activity.onActivityResult(0x4009, Activity.RESULT_CANCELED, null);
		// A cancelled result without data gives the failure hint.
		assertEquals(activity.getString(R.string.subscribe_failure_hint), ShadowToast.getTextOfLatestToast());
	}
}
