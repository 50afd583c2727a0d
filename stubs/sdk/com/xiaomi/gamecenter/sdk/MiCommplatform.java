// Stand-in for the game-center SDK's sign-in service, not the real SDK: Init keeps the app info
// and miLogin answers at once with a local account, whose uid the system property
// gamecenter.uid sets (1 by default). Without Init the login fails with code -1.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

public final class MiCommplatform {
	private static final MiCommplatform instance = new MiCommplatform();
	private static MiAppInfo appInfo;

	public static void Init(Context context, MiAppInfo info) {
		appInfo = info;
	}

	public static MiCommplatform getInstance() {
		return instance;
	}

	public void miLogin(Activity activity, OnLoginProcessListener listener) {
		if (appInfo == null) {
			listener.finishLoginProcess(-1, null);
			return;
		}
		listener.finishLoginProcess(0, new MiAccountInfo(Long.getLong("gamecenter.uid", 1L)));
	}
}
