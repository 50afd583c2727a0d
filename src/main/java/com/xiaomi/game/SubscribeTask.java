/*
 * Sends the subscribe request for JoinActivity. doInBackground makes a signed GET with the hashed
 * device id, package name, stored uid and channel. onPostExecute runs on the UI thread, saves the
 * returned subscribeStatus and sets it as the activity result before finishing. That result
 * reaches MainActivity.onActivityResult when JoinActivity was started with
 * RESERVATION_ACTIVITY_ID.
 */
package com.xiaomi.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import org.json.JSONObject;

final class SubscribeTask extends AsyncTask<Object, Object, Object> {
	private JoinActivity activity;

	SubscribeTask(JoinActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Object doInBackground(Object... params) {
		Connection connection = new Connection("https://bbs.gamecenter.example/migcsupport/page/subscribe/doSubscribeSign");
		connection.enableCommonParams(true);
		connection.setGetMethod(true);
		connection.setSigned(true);

		Context app = activity.getApplicationContext();
		connection.addParameter("imei", AppUtils.getImei(app));
		connection.addParameter("packageName", app.getPackageName());
		connection.addParameter("fid", AppUtils.getPrefString(app, "uid"));
		connection.addParameter("channel", Channel.channel);

		// Any outcome other than OK returns null, which onPostExecute treats as a failure.
		return connection.request() == Connection.ResultCode.OK ? connection.getResult() : null;
	}

	@Override
	protected void onPostExecute(Object result) {
		JSONObject json = (JSONObject)result;
		super.onPostExecute(json);
		// On failure the activity finishes without calling setResult, so the caller receives the
		// default cancelled result and shows the failure toast.
		if(json == null) {
			activity.finish();
			return;
		}

		int errCode = json.optInt("errCode");

		// Only errCode 200 records a status; any other code, including 0 for a missing field,
		// finishes without a result.
		if(200 == errCode) {
			int subscribeStatus = json.optInt("subscribeStatus");
			// 记录响应状态
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
			SharedPreferences.Editor edit = prefs.edit();
			// Saved so that the next MainActivity.onCreate builds the page URL with this status.
			edit.putInt("subscribeStatus", subscribeStatus);
			edit.commit();
			// 返回响应状态
			Intent data = new Intent();
			data.putExtra("subscribeStatus", subscribeStatus);
			activity.setResult(Activity.RESULT_OK, data);
		}

		activity.finish();
	}
}
