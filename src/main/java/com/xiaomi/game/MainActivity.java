/*
 * Hosts the reservation page in a WebView. On creation it starts the account login, applies any
 * channel id from the assets, configures the WebView and loads the page URL built from the stored
 * subscribe status. Links that the web client hands to another activity come back through
 * onActivityResult under RESERVATION_ACTIVITY_ID, where a positive status reloads the page and
 * shows a toast. The package-visible fields currentUrl, webView, titleView and errorView are
 * shared with MainWebViewClient and RetryClickListener.
 */
package com.xiaomi.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

public class MainActivity extends Activity implements OnLoginProcessListener {
    // 预约测试流程activity id
    static final int RESERVATION_ACTIVITY_ID = 0x4009;
    private static String reservationUrl = "https://static.gamecenter.example/gcmodule/reservation/index.html?isV5=true";

    /**
     * Last URL loaded; RetryClickListener reloads it after a load error.
     */
    String currentUrl = "";

    WebView webView;
    TextView titleView;
    View errorView;

    @Override
    public void finishLoginProcess(int code, MiAccountInfo info) {
        // Only a zero code with account info stores the uid, which SubscribeTask later sends as
        // "fid".
        if(code != 0) {
            return;
        }

        if(info == null) {
            return;
        }

        String uid = "" + info.getUid();

        AppUtils.putPrefString(getApplicationContext(), "uid", uid);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(RESERVATION_ACTIVITY_ID != requestCode) {
            return;
        }

        if(RESULT_OK == resultCode) {
            // 预约/退订逻辑执行成功
            if(null != data) {
                int subscribeStatus = data.getIntExtra("subscribeStatus", 0);
                // A status of 0 or a missing extra leaves the page unchanged; 1, 2 and 3 each pick
                // a toast, and other positive values reload without one.
                if(subscribeStatus > 0) {
                    currentUrl = AppUtils.buildUrl(reservationUrl, subscribeStatus, this);
                    // 刷新页面
                    webView.loadUrl(currentUrl);

                    // Toast提示
                    if(1 == subscribeStatus) {
                        Toast.makeText(this, R.string.subscribe_success_hint, Toast.LENGTH_SHORT).show();
                    } else if(2 == subscribeStatus) {
                        Toast.makeText(this, R.string.unsubscribe_success_hint, Toast.LENGTH_SHORT).show();
                    } else if(3 == subscribeStatus) {
                        Toast.makeText(this, R.string.subscribe_success_hint_sdcard, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else {
            // Any result code other than RESULT_OK, including a cancelled activity, shows the
            // failure toast.
            Toast.makeText(this, R.string.subscribe_failure_hint, Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint({ "SetJavaScriptEnabled", "SimpleDateFormat" })
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //登录
        MiCommplatform.getInstance().miLogin(this, this);

        //读取
        String cid = AppUtils.getCid(getApplicationContext());
        // Must run before buildUrl below, otherwise the first page carries the default channel.
        if(!TextUtils.isEmpty(cid)) {
            Channel.channel = cid;
        }

        titleView = findViewById(R.id.titleView);
        View btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new CloseClickListener(this));

        webView = findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(false);
        settings.setSaveFormData(true);
        settings.setSavePassword(true);
        CookieManager.getInstance().setAcceptCookie(true);
        settings.setPluginState(WebSettings.PluginState.OFF);
        settings.setSupportZoom(true);
        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        // Pages are always fetched from the network, even though app cache and DOM storage are
        // enabled.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);

        // Installed before loadUrl, so title updates, error handling and link interception apply
        // to the first page as well.
        webView.setWebViewClient(new MainWebViewClient(this));

        // Status saved by SubscribeTask after an earlier success; 0 when there is none.
        int subscribeStatus = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("subscribeStatus", 0);
        currentUrl = AppUtils.buildUrl(reservationUrl, subscribeStatus, this);
        webView.loadUrl(currentUrl);

        errorView = findViewById(R.id.errorView);
        View btnRetry = findViewById(R.id.btnRetry);
        btnRetry.setOnClickListener(new RetryClickListener(this));
    }
}
