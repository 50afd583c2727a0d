/*
 * Static helpers shared by the activity, the web client and the subscribe task. They append the
 * package name, hashed device id, subscribe status and channel to a page URL, and decide which
 * links leave the WebView. They also check connectivity and read preferences, device facts, the
 * version code and a channel id from an asset. The device id and version code are kept in static
 * fields after the first successful lookup, and the device id is also saved in preferences, so it
 * outlasts the process.
 */
package com.xiaomi.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public final class AppUtils {
	private static String imeiCache = null;
	private static int cachedVersionCode = 0;

	/**
	 * Picks '&' when the URL already has a query and '?' otherwise, so "index.html?isV5=true"
	 * becomes "index.html?isV5=true&packageName=…&imei=…&status=…&channel=…".
	 */
	public static String buildUrl(String url, int subscribeStatus, Context context) {
		StringBuilder urlBuilder = new StringBuilder(url);
		if(url.indexOf('?') != -1) {
			urlBuilder.append('&');
		} else {
			urlBuilder.append('?');
		}

		urlBuilder.append("packageName=").append(context.getPackageName());
        urlBuilder.append("&imei=").append(getImei(context));
		urlBuilder.append("&status=").append(subscribeStatus);
		// Channel.channel is read at call time, so MainActivity's cid override must happen before
		// the first URL is built.
		urlBuilder.append("&channel=").append(Channel.channel);

		return urlBuilder.toString();
	}

	// Everything except plain http/https links is handed to an activity
	public static boolean isAppUrl(String url) {
		return url.startsWith("migamecenter://") || !(url.startsWith("http://") || url.startsWith("https://"));
	}

	@SuppressWarnings("deprecation")
	public static boolean isNetworkAvailable(Context context) {
		boolean networkAvailable = false;

		if(context == null) {
			return networkAvailable;
		}

		// Any failure, including a missing connectivity service, yields false instead of an
		// exception.
		try {
			ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = manager.getActiveNetworkInfo();
			if(networkInfo != null && networkInfo.isConnectedOrConnecting()) {
				networkAvailable = true;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return networkAvailable;
	}

	@SuppressWarnings("deprecation")
    public static final String getImei(Context context) {
		// Lookup order is the memory cache, then the "local_imei_cache" preference, then the
		// telephony service; only the last path hashes and stores a value.
		if(!TextUtils.isEmpty(AppUtils.imeiCache)) {
			return AppUtils.imeiCache;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		AppUtils.imeiCache = prefs.getString("local_imei_cache", "");

		if(!TextUtils.isEmpty(AppUtils.imeiCache)) {
			return AppUtils.imeiCache;
		}

		String id = null;
		try {
			TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			id = manager != null ? manager.getDeviceId() : null;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// 获取失败，不缓存
		if(TextUtils.isEmpty(id)) {
			// The empty string read from preferences is returned, so callers get "" rather than
			// null and the next call tries the telephony lookup again.
			return AppUtils.imeiCache;
		}

		// Only the SHA.hash result is kept and persisted, never the raw id; commit() writes
		// synchronously.
		AppUtils.imeiCache = SHA.hash(id);
		prefs.edit().putString("local_imei_cache", AppUtils.imeiCache).commit();
		return AppUtils.imeiCache;
	}

	public static final void putPrefString(Context context, String key, String value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
	}

	public static final String getPrefString(Context context, String key) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing key comes back as "", so SubscribeTask sends an empty fid until a login has
		// stored "uid".
		return prefs.getString(key, "");
	}

	public static HashMap<String, String> getDeviceInfo(Context context) {
		HashMap<String, String> result = new HashMap<String, String>();
		result.put("platform", "android");
		result.put("os", Build.VERSION.INCREMENTAL);
		result.put("sdk", "" + Build.VERSION.SDK_INT);
		result.put("la", Locale.getDefault().getLanguage());
		result.put("co", Locale.getDefault().getCountry());
		result.put("versionCode", "" + getVersionCode(context));
		return result;
	}

	private static int getVersionCode(Context context) {
		// Zero doubles as "not loaded", so after a failed lookup every later call queries the
		// package manager again.
		if(AppUtils.cachedVersionCode != 0) {
			return AppUtils.cachedVersionCode;
		}

		PackageManager manager = context.getPackageManager();
		try {
			PackageInfo pi = manager.getPackageInfo(context.getPackageName(), 0);
			AppUtils.cachedVersionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return AppUtils.cachedVersionCode;
	}

	public static String getCid(Context c) {
		String cid=null;
		InputStream in = null;
		try {
			in = c.getAssets().open("meng.sdk.dat");
			// available() is taken as the whole asset size and a single read() fills the buffer; a
			// length of zero returns null.
			int length = in.available();

			if(length==0) return cid;

			byte[]  buffer = new byte[length];
			in.read(buffer);
			String sdkinfo = new String(buffer, "UTF-8");
			JSONObject jsonObject = new JSONObject(sdkinfo);
			// optString gives "" when "cid" is absent, and any read or parse failure leaves cid
			// null; MainActivity keeps the default channel in both cases.
			cid = jsonObject.optString("cid");
		} catch (Exception e) {

		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		
		}
		return cid;
	}
}
