/*
 * Stores the application context in a static field and starts the MiCommplatform SDK with the app
 * id, key and vertical orientation. Connection reads getAppContext(), which returns null until
 * onCreate has run.
 */
package com.xiaomi.game;

import android.app.Application;
import android.content.Context;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.ScreenOrientation;

public class GameApplication extends Application {

	private static Context appContext;

	public static Context getAppContext() {
		return appContext;
	}

	private static MiAppInfo appInfo;

	@Override
	public void onCreate() {
		super.onCreate();

		appContext = getApplicationContext();

		appInfo = new MiAppInfo();
		appInfo.setAppId("YOUR_APP_ID");
		appInfo.setAppKey("YOUR_APP_KEY");
		appInfo.setOrientation(ScreenOrientation.vertical);

		MiCommplatform.Init(this, appInfo);
	}
}
