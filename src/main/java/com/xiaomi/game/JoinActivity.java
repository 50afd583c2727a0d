/*
 * Handles a VIEW intent whose URI has scheme "migamecenter" and a host equal to this app's package
 * name. When its "t" query value is "subcribre", ignoring case, it starts a SubscribeTask and
 * stays open; every other intent, URI or t value finishes the activity at once.
 */
package com.xiaomi.game;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

public class JoinActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean needClose = false;

		Intent intent = getIntent();
		Uri data = intent.getData();
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null) {
			// extract data
			String scheme = data.getScheme();
			String host = data.getHost();
			if (TextUtils.equals(scheme, "migamecenter")
					&& TextUtils.equals(host, getApplicationContext()
							.getPackageName())) {
				String t = data.getQueryParameter("t");
				if ("subcribre".equalsIgnoreCase(t)) {
					// 预约
					new SubscribeTask(this).execute();
				} else {
					needClose = true;
				}
			} else {
				needClose = true;
			}
		} else {
			needClose = true;
		}

		if (needClose) {
			finish();
		}

	}

}
