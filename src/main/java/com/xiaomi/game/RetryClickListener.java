/*
 * Retry-button handler: with a network available it hides the error panel and reloads
 * MainActivity.currentUrl, otherwise the click does nothing.
 */
package com.xiaomi.game;

import android.view.View;

final class RetryClickListener implements View.OnClickListener {
	private MainActivity activity;

	RetryClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		if(AppUtils.isNetworkAvailable(activity.getApplicationContext())) {
			activity.errorView.setVisibility(View.GONE);
			activity.webView.loadUrl(activity.currentUrl);
		}
	}
}
