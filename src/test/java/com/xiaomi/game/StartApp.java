/*
 * Starts the app through the launcher intent of the manifest and prints the uid stored at login
 * and the URL the WebView loaded, then, if a link is given, follows it through
 * SubscribeFlowTest.follow and prints JoinActivity's result, the reloaded URL and the last toast.
 */
package com.xiaomi.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

// The README's start command, not a test of the suite: starts the app in Robolectric from its
// launcher activity and prints what it did; with -Dlink=... it then follows that link as the page
// would, through JoinActivity and back.
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher class is read from the manifest's launch intent rather than named here.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// The cast assumes the launcher is MainActivity; any other launcher throws
		// ClassCastException.
		MainActivity main = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("started " + launcher.getName() + " in " + app.getClass().getName());
		System.out.println("uid in prefs: " + AppUtils.getPrefString(app, "uid"));
		System.out.println("WebView loads: " + shadowOf(main.webView).getLastLoadedUrl());

		String link = System.getProperty("link");
		if (link != null) {
			ShadowActivity join = SubscribeFlowTest.follow(main, link);
			// The status is read only for RESULT_OK and prints 0 if the extra is missing.
			System.out.println("JoinActivity result: " + (join.getResultCode() == Activity.RESULT_OK
					? "RESULT_OK, subscribeStatus " + join.getResultIntent().getIntExtra("subscribeStatus", 0) : "not OK"));
			System.out.println("WebView loads: " + shadowOf(main.webView).getLastLoadedUrl());
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}
}
