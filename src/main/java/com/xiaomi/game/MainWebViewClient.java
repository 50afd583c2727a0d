/*
 * WebView callbacks for MainActivity: they copy the finished page's title into the title bar, show
 * the error panel and blank the page on a load error, and send non-web links to an activity inside
 * this app, whose result returns to MainActivity.onActivityResult.
 */
package com.xiaomi.game;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class MainWebViewClient extends WebViewClient {
	private MainActivity activity;

	MainWebViewClient(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);

		if(view != null) {
			String title = view.getTitle();
			if(title != null) {
				activity.titleView.setText(title);
			}
		}
	}

	@Override
	public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		activity.errorView.setVisibility(View.VISIBLE);
		// Writing an empty document replaces the failed page's content behind the error panel.
		activity.webView.loadUrl("javascript:document.write(\"\");");
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean bHandled = false;

		if(!TextUtils.isEmpty(url) && AppUtils.isAppUrl(url)) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				// Limiting the intent to this package means only the app's own activities can
				// receive it; if none matches, the exception is caught and false is returned, so
				// the WebView handles the link itself.
				intent.setPackage(activity.getApplicationContext().getPackageName());
				activity.startActivityForResult(intent, MainActivity.RESERVATION_ACTIVITY_ID);
				bHandled = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Empty, http and https URLs take the default path, so the WebView loads them itself.
			bHandled = super.shouldOverrideUrlLoading(view, url);
		}

		return bHandled;
	}
}
