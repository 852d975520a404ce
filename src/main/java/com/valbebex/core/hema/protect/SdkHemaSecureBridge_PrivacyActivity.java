/*
 * Shows the privacy policy as a web page and reports the user's choice to
 * SdkHemaSecureBridge_Init. onCreate picks the orientation and builds a white FrameLayout with a
 * WebView beneath a progress bar and an error text. It then loads a URL built from the Init
 * singleton's base URL, app id and orientation. The page calls the SDKBridge methods: agree and
 * reject go through decide, which passes the result to onPrivacyResult once and then finishes,
 * while close only finishes.
 */
package com.valbebex.core.hema.protect;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 隐私政策协议 Activity
 * UI 由 H5 渲染
 */
public class SdkHemaSecureBridge_PrivacyActivity extends Activity {

    private WebView webView;
    private ProgressBar loadingBar;
    /**
     * Guards decide so that only the first agree or reject call reaches Init; any later call
     * returns at once.
     */
    private boolean decided = false;
    /** Set by onReceivedError, so the onPageFinished that follows a failed load keeps errView. */
    private boolean loadFailed = false;

    /** 统一决策出口：标记 decided 后通知 Init，再 finish，防止双重触发 */
    private void decide(boolean agreed) {
        if (decided) return;
        decided = true;
        // JavascriptInterface methods run on a WebView background thread, not the UI thread, so
        // the callback and finish are posted to the UI thread. The result is delivered before
        // finish, so Init receives it while the activity is closing.
        runOnUiThread(() -> {
            SdkHemaSecureBridge_Init.getInstance().onPrivacyResult(agreed);
            finish();
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 仅当未固定方向时，按 SDK 配置的方向设置（landscape→横屏，其余→竖屏）
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            String orientation = SdkHemaSecureBridge_Init.getInstance().getOrientation();
            // equals is called on the literal, so a null orientation raises no exception and
            // simply gives portrait.
            setRequestedOrientation("landscape".equals(orientation)
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // 容器：WebView 铺满 + 加载状态（进度条 + 错误提示）
        android.widget.FrameLayout container = new android.widget.FrameLayout(this);
        container.setBackgroundColor(Color.WHITE);

        // 进度条（加载中显示，页面完成后隐藏）
        loadingBar = new ProgressBar(this);
        android.widget.FrameLayout.LayoutParams pbLp = new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);
        pbLp.gravity = android.view.Gravity.CENTER;
        container.addView(loadingBar, pbLp);

        // 错误提示（WebView 加载失败时显示）
        TextView errView = new TextView(this);
        errView.setText("隐私政策加载失败，请重试");
        errView.setTextColor(Color.parseColor("#999999"));
        errView.setGravity(android.view.Gravity.CENTER);
        errView.setBackgroundColor(Color.WHITE);
        android.widget.FrameLayout.LayoutParams errLp = new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
        errView.setVisibility(View.GONE);
        container.addView(errView, errLp);

        webView = new WebView(this);
        webView.setBackgroundColor(Color.WHITE);
        WebSettings settings = webView.getSettings();
        // JavaScript must be on for the H5 page to render and to reach SDKBridge; DOM storage lets
        // the page use localStorage.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Wide viewport together with overview mode lays the page out at its viewport width and
        // zooms it out to fit the screen.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        // 注入 Android 桥接 → JS 端 window.SDKBridge
        webView.addJavascriptInterface(new SdkPrivacyBridge(), "SDKBridge");

        // WebViewClient：onPageFinished 隐藏进度条，onReceivedError 显示 errView
        webView.setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (loadingBar != null) {
                    loadingBar.setVisibility(View.GONE);
                    // Nulling the field makes the hide run once; whichever of onReceivedError and
                    // onPageFinished comes second skips this block.
                    loadingBar = null;
                }
                // After a successful load errView stays hidden; loadFailed is never reset here, so
                // once set, a later finished page leaves the error text showing.
                if (!loadFailed) errView.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                if (loadingBar != null) {
                    loadingBar.setVisibility(View.GONE);
                    loadingBar = null;
                }
                loadFailed = true;
                errView.setVisibility(View.VISIBLE);
            }
        });

        // WebView 垫在最底层，进度条和错误提示盖在它上面
        container.addView(webView, 0, new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(container);

        // 从统一管理器取配置，拼接 H5 URL（含方向参数）
        SdkHemaSecureBridge_Init sdk = SdkHemaSecureBridge_Init.getInstance();
        String baseUrl = sdk.getBaseUrl();
        String appId = sdk.getAppId();
        // Example: base URL B, app id null and orientation landscape give
        // B/sdk-h5/privacy?app_id=&_orient=landscape. Values are appended as is, and a null
        // orientation becomes the text null.
        String url = baseUrl + "/sdk-h5/privacy"
                + "?app_id=" + (appId != null ? appId : "")
                + "&_orient=" + SdkHemaSecureBridge_Init.getInstance().getOrientation();
        webView.loadUrl(url);
    }

    @Override
    public void onDestroy() {
        // Destroying the WebView releases its resources; the null check and reset make a second
        // call do nothing.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /** JS → Android 桥接（H5 通过 window.SDKBridge 调用） */
    public class SdkPrivacyBridge {

        /**
         * Private so only this activity creates the bridge; as an inner class, each instance calls
         * decide and finish on the activity that created it.
         */
        private SdkPrivacyBridge() {}

        @JavascriptInterface
        public void onPrivacyAgree() { decide(true); }

        @JavascriptInterface
        public void onPrivacyReject() { decide(false); }

        @JavascriptInterface
        public void close() {
            // Finishes without calling decide, so Init gets no privacy result from this path and
            // decided stays false.
            runOnUiThread(() -> finish());
        }
    }
}
