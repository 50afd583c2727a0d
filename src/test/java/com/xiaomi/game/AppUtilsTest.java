/*
 * Robolectric tests of AppUtils against the shared test application: URL building with the device
 * query tail, which links count as app links, reading and caching the hashed IMEI through a
 * shadowed TelephonyManager, the preference helpers, device info and the cid.
 */
package com.xiaomi.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void buildUrlJoinsWithQuestionMarkOrAmpersand() {
		// The tail always comes in this order: packageName, imei, status, then channel, and the
		// status argument 2 shows up as status=2.
		String tail = "packageName=com.netease.g67.mi&imei=" + AppUtils.getImei(app) + "&status=2&channel=" + Channel.channel;
		assertEquals("http://h/p?" + tail, AppUtils.buildUrl("http://h/p", 2, app));
		assertEquals("http://h/p?a=1&" + tail, AppUtils.buildUrl("http://h/p?a=1", 2, app));
	}

	@Test
	public void appUrlsAreAllButHttpLinks() {
		assertTrue(AppUtils.isAppUrl("migamecenter://com.netease.g67.mi?t=subcribre"));
		assertTrue(AppUtils.isAppUrl("tel:123"));
		// Per these assertions, only http and https links stay web links; the custom scheme and
		// even tel: count as app URLs.
		assertFalse(AppUtils.isAppUrl("http://h/"));
		assertFalse(AppUtils.isAppUrl("https://h/"));
	}

	@Test
	public void imeiIsHashedAndCachedOnlyWhenReadable() {
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setDeviceId("864000000000001");
		shadowOf(telephony).setReadPhoneStatePermission(false);
		// Without the phone-state permission the result is empty, and the later assertions show
		// nothing was cached by this call.
		assertEquals("", AppUtils.getImei(app));

		shadowOf(telephony).setReadPhoneStatePermission(true);
		String imei = AppUtils.getImei(app);
		// The expected value is 40 hex characters, a hash of the id and not the raw id.
		assertEquals("0140d389685c02f82686c61c80aeb42662e1a9cd", imei);
		shadowOf(telephony).setDeviceId("864000000000002");
		// A new device id no longer changes the answer, because the first readable value is kept
		// under local_imei_cache.
		assertEquals(imei, AppUtils.getImei(app));
		assertEquals(imei, PreferenceManager.getDefaultSharedPreferences(app).getString("local_imei_cache", ""));
	}

	@Test
	public void prefsDeviceInfoAndCid() {
		AppUtils.putPrefString(app, "uid", "42");
		assertEquals("42", AppUtils.getPrefString(app, "uid"));
		assertEquals("", AppUtils.getPrefString(app, "missing"));

		HashMap<String, String> info = AppUtils.getDeviceInfo(app);
		assertEquals("android", info.get("platform"));
		// These values come from the SDK level the tests run under and from the build's
		// versionCode; changing either breaks this assertion.
		assertEquals("35", info.get("sdk"));
		assertEquals("1", info.get("versionCode"));
		assertEquals("meng_100_1_android", AppUtils.getCid(app));
	}
}
