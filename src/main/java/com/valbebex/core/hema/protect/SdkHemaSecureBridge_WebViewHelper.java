/*
 * Builds and shows Android dialogs that host a WebView in two layouts: a centered rounded card,
 * and a sheet docked to the bottom in portrait or to the left half in landscape. Static fields
 * hold one center dialog and one sheet, so each new show replaces the previous dialog of the same
 * kind. Pages call back through an SdkJSBridge registered as "StarSDKBridge"; each call moves to
 * the main thread, closes dialogs and forwards results to SdkHemaSecureBridge_Init. The deferred
 * center dialog opens invisible and is revealed or destroyed by whichever comes first,
 * onPopupReady or a 10-second timeout; that path clears the slot, so the later signal finds
 * nothing to act on.
 */
package com.valbebex.core.hema.protect;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * WebView封装 - 支持中心弹窗和底部弹出两种模式
 * <p>
 * 底部弹出模式：从底部滑入，圆角顶部，可关闭
 * 中心弹窗模式：居中弹出
 */
public class SdkHemaSecureBridge_WebViewHelper {

    /**
     * The center dialog slot, set by every private show call and cleared by dismiss() or by
     * aborting the deferred popup while it is still current.
     */
    private static Dialog currentDialog;
    /**
     * Kept apart from currentDialog, so a sheet and a center dialog can be open together;
     * closeWebView closes both.
     */
    private static Dialog bottomSheetDialog;
    /**
     * Points at the title bar of the most recently built sheet, so setTitleVisible from any bridge
     * instance toggles that bar.
     */
    private static FrameLayout bottomSheetTitleBar;

    // 公告弹窗：隐形打开、等 H5 回 onPopupReady 确认后才显示。
    private static Dialog deferredDialog;
    /**
     * Root view held at alpha 0 while the deferred dialog is hidden; revealDeferredPopup sets it
     * back to 1.
     */
    private static View deferredRoot;
    /**
     * Main-looper handler that owns the pending timeout; cancelDeferredTimeout removes the
     * runnable through this same handler.
     */
    private static Handler deferredHandler;
    private static Runnable deferredTimeout;
    /**
     * Ten seconds; when it passes without onPopupReady, the hidden dialog is dismissed unseen.
     */
    private static final long POPUP_READY_TIMEOUT_MS = 10000L;

    /**
     * 显示 WebView 弹窗（中心弹窗模式）
     */
    public static void show(Context activity, String url, String title) {
        // Non-deferred, so the dim and the content show at once.
        show(activity, url, title, false);
    }

    /**
     * 显示 WebView 弹窗（底部弹出模式）
     */
    public static void showBottomSheet(Context activity, String url, String title) {
        // 关闭已有的底部弹窗
        if (bottomSheetDialog != null && bottomSheetDialog.isShowing()) {
            // Only one sheet at a time: the old one is closed before the static field is
            // overwritten below.
            bottomSheetDialog.dismiss();
        }

        bottomSheetDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        Window win = bottomSheetDialog.getWindow();
        // Sizes below are raw pixels read from this context's display metrics.
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        boolean isLandscape = activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;

        if (win != null) {
            WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
            // Copying the theme's attributes first keeps everything except the size, gravity and
            // flags set below.
            wlp.copyFrom(win.getAttributes());

            if (isLandscape) {
                // 横屏：靠左，占左侧 50%
                wlp.width = (int) (screenWidth * 0.5);
                // Example: a 2400 px wide landscape screen gives a 1200 px wide panel at full
                // height.
                wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
                wlp.gravity = Gravity.LEFT;
            } else {
                // 竖屏：从底部滑入，占下方 65%
                wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
                // Example: a 2400 px tall portrait screen gives a 1560 px tall sheet across the
                // full width.
                wlp.height = (int) (screenHeight * 0.65);
                wlp.gravity = Gravity.BOTTOM;
            }

            if (isLandscape) {
                // 横屏：窗口布局不受屏幕边界限制
                wlp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            }
            // Dim strength is set just below to 0.35, the same value the center dialog uses.
            wlp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            win.setAttributes(wlp);
            // Transparent window background, so only the rounded white root is visible.
            win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            win.setDimAmount(0.35f);

            if (!isLandscape) {
                // 竖屏滑入动画
                win.setWindowAnimations(android.R.style.Animation_Translucent);
            }
        }

        // ============ 根布局 ============
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        // 圆角背景（仅顶部两角）
        GradientDrawable roundRect = new GradientDrawable();
        roundRect.setColor(Color.WHITE);
        // Radii come in x,y pairs: top-left, top-right, bottom-right, bottom-left; only the first
        // two pairs are non-zero. Example: 16 dp at density 2.75 gives 44 px.
        roundRect.setCornerRadii(new float[]{dp(activity, 16), dp(activity, 16),
                dp(activity, 16), dp(activity, 16),
                0, 0, 0, 0});
        root.setBackground(roundRect);

        // ============ 标题栏 + 关闭按钮 ============
        FrameLayout titleBar = new FrameLayout(activity);
        // Right padding is 8 dp, not 16, leaving less gap beside the close button.
        titleBar.setPadding(dp(activity, 16), dp(activity, 14), dp(activity, 8), dp(activity, 14));

        TextView tvTitle = new TextView(activity);
        tvTitle.setText(title != null ? title : "");
        tvTitle.setTextSize(15);
        tvTitle.setTextColor(Color.argb(255, 59, 130, 246));
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.CENTER;
        tvTitle.setLayoutParams(titleParams);
        titleBar.addView(tvTitle);
        // Saved so that page calls to setTitleVisible can hide or show this bar.
        bottomSheetTitleBar = titleBar;

        TextView tvClose = new TextView(activity);
        tvClose.setText("✕");
        tvClose.setTextSize(18);
        tvClose.setTextColor(Color.argb(255, 150, 150, 150));
        tvClose.setGravity(Gravity.CENTER);
        tvClose.setPadding(dp(activity, 8), dp(activity, 2), dp(activity, 8), dp(activity, 2));
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        closeParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        tvClose.setLayoutParams(closeParams);
        // The close button goes through dismissBottomSheet, which also clears the static slot.
        tvClose.setOnClickListener(v -> dismissBottomSheet());
        titleBar.addView(tvClose);

        root.addView(titleBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // ============ WebView ============
        WebView webView = new WebView(activity);
        // Height 0 with weight 1 makes the WebView fill all space under the title bar.
        LinearLayout.LayoutParams wblp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        root.addView(webView, wblp);

        WebSettings settings = webView.getSettings();
        // JavaScript must stay on for the page to reach StarSDKBridge; local file access and mixed
        // HTTP content are refused.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        // The bridge gets this sheet dialog and WebView; its methods work on the static slots.
        webView.addJavascriptInterface(new SdkJSBridge(bottomSheetDialog, webView), "StarSDKBridge");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String u) {
                // 微信支付 / 支付宝：交给系统启动对应 app
                if (u != null && (u.startsWith("weixin://")
                        || u.startsWith("alipay://")
                        || u.startsWith("alipays://")
                        || u.startsWith("weixin:"))) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        view.getContext().startActivity(intent);
                    } catch (Exception e) {
                        // app 未安装或 scheme 不可解析——吞掉，避免 WebView 报错
                    }
                    // true stops the WebView from loading the scheme itself, even when no app
                    // could open it.
                    return true;
                }
                // Ordinary URLs load in place inside the sheet.
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient());

        bottomSheetDialog.setContentView(root);
        // Neither back nor an outside tap closes the sheet; only the close button or a bridge call
        // does.
        bottomSheetDialog.setCancelable(false);
        bottomSheetDialog.setCanceledOnTouchOutside(false);
        bottomSheetDialog.show();

        // A null or empty URL still shows the sheet, with a blank page.
        if (url != null && !url.isEmpty()) {
            webView.loadUrl(url);
        }
    }

    /**
     * 关闭底部弹窗
     */
    public static void dismissBottomSheet() {
        if (bottomSheetDialog != null) {
            if (bottomSheetDialog.isShowing()) {
                bottomSheetDialog.dismiss();
            }
            // Nulled so later calls do nothing until a new sheet is shown.
            bottomSheetDialog = null;
        }
    }

    /**
     * 显示公告用的"内容判定型"弹窗（隐形打开）。
     * 弹窗打开时**不显示**，等 H5 端调 onPopupReady(true) 确认"公会/游戏匹配上了 + 有公告"
     * 才显示；调 onPopupReady(false) → 不显示。10s 超时按无内容处理。
     * 只给公告用；其他内容型弹窗若要复用需自行区分（共用静态槽会串台）。
     */
    public static void showDeferred(Context activity, String url, String title) {
        // Shares the center slot, so a plain show() called later replaces and closes this hidden
        // dialog.
        show(activity, url, title, true);
    }

    /**
     * 显示 WebView 弹窗
     */
    private static void show(Context activity, String url, String title, boolean deferred) {
        // Closes only the dialog; the deferred slots are reset further down, and only on the
        // deferred path.
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }

        currentDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        Window window = currentDialog.getWindow();
        if (window != null) {
            int screenW = activity.getResources().getDisplayMetrics().widthPixels;
            int screenH = activity.getResources().getDisplayMetrics().heightPixels;
            boolean isLandscape = activity.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE;

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(window.getAttributes());
            if (isLandscape) {
                // Example: a 2400x1080 landscape screen gives a 1440x918 card; a 1080x2400
                // portrait screen gives 950x1560.
                lp.width = (int) (screenW * 0.6);
                lp.height = (int) (screenH * 0.85);
            } else {
                lp.width = (int) (screenW * 0.88);
                lp.height = (int) (screenH * 0.65);
            }
            lp.gravity = Gravity.CENTER;
            lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(lp);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // 内容型隐形打开时遮罩也留到确认有内容后再盖，避免黑幕盖一下又消失
            window.setDimAmount(deferred ? 0f : 0.35f);
        }

        // ============ 根布局 ============
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // 圆角背景
        GradientDrawable dialogBg = new GradientDrawable();
        dialogBg.setColor(Color.WHITE);
        dialogBg.setCornerRadius(dp(activity, 16));
        root.setBackground(dialogBg);
        // 裁剪子 View 到圆角边界（防止 WebView 内容溢出圆角）
        root.setClipToOutline(true);

        // ============ 标题栏（有标题时显示） ============
        if (title != null && !title.isEmpty()) {
            TextView tvTitle = new TextView(activity);
            tvTitle.setText(title);
            tvTitle.setTextSize(15);
            tvTitle.setTextColor(Color.argb(255, 59, 130, 246));
            tvTitle.setGravity(Gravity.CENTER);
            tvTitle.setPadding(dp(activity, 16), dp(activity, 14),
                    dp(activity, 16), dp(activity, 14));
            root.addView(tvTitle, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        // ============ 内容容器（带圆角裁剪） ============
        FrameLayout contentFrame = new FrameLayout(activity);
        contentFrame.setBackgroundColor(Color.WHITE);
        // Second clip on the content frame, set below the title, so the WebView is clipped there
        // as well.
        contentFrame.setClipToOutline(true);
        root.addView(contentFrame, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

        // ============ WebView ============
        WebView webView = new WebView(activity);
        // 四边留 4dp 间隙，圆角边框可见
        FrameLayout.LayoutParams wvParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // Example: 4 dp at density 3.0 gives a 12 px margin on all four sides.
        int p = dp(activity, 4);
        wvParams.setMargins(p, p, p, p);
        webView.setLayoutParams(wvParams);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        webView.addJavascriptInterface(new SdkJSBridge(currentDialog, webView), "StarSDKBridge");
        // Only whether a token exists matters; the token itself is never put into the user agent.
        String token = SdkHemaSecureBridge_Init.getInstance().getToken();
        if (token != null && !token.isEmpty()) {
            settings.setUserAgentString(settings.getUserAgentString()
                    + " SdkHemaSecureBridge_Init/1.0");
        }

        // Host of the first URL. A link to any other host, including a target with no host, is
        // handed to the system. With a null url only the payment schemes are intercepted.
        String pageHost = url != null ? Uri.parse(url).getHost() : null;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String u) {
                // 微信支付 / 支付宝，以及站外页面（不能调 StarSDKBridge）：交给系统打开
                if (u != null && (u.startsWith("weixin://")
                        || u.startsWith("alipay://")
                        || u.startsWith("alipays://")
                        || u.startsWith("weixin:")
                        || (pageHost != null && !pageHost.equals(Uri.parse(u).getHost())))) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        view.getContext().startActivity(intent);
                    } catch (Exception e) {
                        // 未安装 / 无可处理意图——吞掉，避免抛到 WebView 显示错误页
                    }
                    return true;
                }
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient());

        contentFrame.addView(webView);

        // show() is called even in deferred mode, so the window exists and the page loads while
        // the dialog stays invisible.
        currentDialog.setContentView(root);
        currentDialog.setCancelable(false);
        // Not cancelable, so the back key cannot close it.
        currentDialog.show();

        if (deferred) {
            // 公告：弹窗先隐形打开，等 H5 确认有内容后再显示
            root.setAlpha(0f);
            // 同时把遮罩降成 0：等 H5 回 onPopupReady(true) 才把 dim 补回
            if (window != null) {
                // The live attribute object is edited and then applied again with setAttributes.
                WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.dimAmount = 0f;
                // 隐形期间不接收触摸，点击穿透到下层
                wlp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                window.setAttributes(wlp);
            }
            // defensive：cancel 之前残留计时器
            cancelDeferredTimeout();
            // The slot points at this dialog; a later deferred show overwrites it after cancelling
            // this timer.
            deferredDialog = currentDialog;
            deferredRoot = root;
            // A fresh main-looper handler each time; the runnable runs on the UI thread, where
            // dismiss is allowed.
            deferredHandler = new Handler(Looper.getMainLooper());
            deferredTimeout = () -> {
                Log.w("SdkHemaSecureBridge_Init", "公告弹窗：等 H5 确认超时（"
                        + POPUP_READY_TIMEOUT_MS + "ms），已销毁，不显示");
                abortDeferredPopup();
            };
            // Armed before loadUrl, so the timer and slots are ready before the page can report.
            deferredHandler.postDelayed(deferredTimeout, POPUP_READY_TIMEOUT_MS);
            Log.d("SdkHemaSecureBridge_Init", "公告弹窗：已隐形打开，等 H5 确认有没有内容 url=" + url);
        }

        if (url != null && !url.isEmpty()) {
            webView.loadUrl(url);
        }
    }

    /**
     * H5 回 onPopupReady(true)：确认有内容 → 显示弹窗。
     * 重复调用无副作用；调用前 Dialog 一直隐形。
     */
    private static void revealDeferredPopup() {
        // Local copy, because the static slot is cleared before the dialog is used.
        Dialog dlg = deferredDialog;
        if (dlg == null) {
            Log.w("SdkHemaSecureBridge_Init", "公告弹窗：H5 确认有内容，但弹窗已被销毁（超时/已关闭），不再显示");
            return;
        }
        // The timer is cancelled before the slot is cleared, so a revealed popup is never
        // dismissed by the timeout.
        cancelDeferredTimeout();
        deferredDialog = null;
        View root = deferredRoot;
        deferredRoot = null;
        if (root != null) {
            try {
                // 直接显形，不做动画
                root.setAlpha(1f);
            } catch (Exception e) {
                Log.e("SdkHemaSecureBridge_Init", "公告弹窗：显形失败 " + e.getMessage());
                // On failure the slot is already empty, so the dialog keeps zero dim and stays
                // untouchable.
                return;
            }
        }
        // 把隐形打开时压成 0 的遮罩补回 0.35
        Window w = dlg.getWindow();
        if (w != null) {
            WindowManager.LayoutParams wlp = w.getAttributes();
            // 0.35 matches the dim a non-deferred center dialog gets at creation.
            wlp.dimAmount = 0.35f;
            // 恢复接收触摸
            wlp.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            w.setAttributes(wlp);
        }
        Log.d("SdkHemaSecureBridge_Init", "公告弹窗：H5 确认有内容 → 显示");
    }

    /** H5 回 onPopupReady(false)（没内容）/ 超时 → 清理弹窗槽，不显示。 */
    private static void abortDeferredPopup() {
        Dialog dlg = deferredDialog;
        // Slots are cleared before the dismiss, so a second call (timeout after a false report)
        // finds null and only cancels again.
        deferredDialog = null;
        deferredRoot = null;
        cancelDeferredTimeout();
        if (dlg != null) {
            // Any error from dismissing, for example after the window is gone, is ignored.
            try { dlg.dismiss(); } catch (Exception ignore) {}
        }
        // currentDialog is cleared only if it is still this dialog; a newer dialog from a later
        // show keeps its slot.
        if (currentDialog == dlg) {
            currentDialog = null;
        }
    }

    private static void cancelDeferredTimeout() {
        Handler h = deferredHandler;
        Runnable t = deferredTimeout;
        if (h != null && t != null) {
            // Stops a pending timeout from firing; the handler itself is kept and reused.
            h.removeCallbacks(t);
        }
        deferredTimeout = null;
    }

    /**
     * 关闭弹窗（供外部调用）
     */
    public static void dismiss() {
        // The timer is stopped first so it cannot fire for a dialog that is being closed here.
        cancelDeferredTimeout();
        deferredDialog = null;
        deferredRoot = null;
        if (currentDialog != null) {
            if (currentDialog.isShowing()) {
                currentDialog.dismiss();
            }
            currentDialog = null;
        }
    }

    // ==================== JS Bridge ====================

    public static class SdkJSBridge {
        /**
         * The held WebView is used by saveImageToAlbum to reach its context and to send the result
         * back to the page.
         */
        private final Dialog dialog;
        private final WebView webView;

        public SdkJSBridge(Dialog dialog, WebView webView) {
            this.dialog = dialog;
            this.webView = webView;
        }

        /**
         * Bridge methods are called on a WebView background thread, so each one posts its work to
         * the main looper before touching views or dialogs.
         */
        @JavascriptInterface
        public void closeWebView() {
            new Handler(Looper.getMainLooper()).post(() -> {
                Log.d("SdkHemaSecureBridge_Init", "H5请求关闭WebView");
                SdkHemaSecureBridge_WebViewHelper.dismissBottomSheet();
                // Closes both the sheet and the center dialog, whichever the calling page is in.
                SdkHemaSecureBridge_WebViewHelper.dismiss();
            });
        }

        @JavascriptInterface
        public void onRealnameDone() {
            new Handler(Looper.getMainLooper()).post(() -> {
                Log.d("SdkHemaSecureBridge_Init", "实名认证完成");
                SdkHemaSecureBridge_WebViewHelper.dismiss();
                // The dialog closes before the SDK is told, so any dialog the SDK opens next is
                // not dismissed by this call.
                SdkHemaSecureBridge_Init.getInstance().onRealnameDone();
            });
        }

        @JavascriptInterface
        public void onBindPhoneDone() {
            new Handler(Looper.getMainLooper()).post(() -> {
                Log.d("SdkHemaSecureBridge_Init", "手机绑定完成");
                SdkHemaSecureBridge_WebViewHelper.dismiss();
                SdkHemaSecureBridge_Init.getInstance().onBindPhoneDone();
            });
        }

        @JavascriptInterface
        public void onLoginSuccess(String data) {
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    Gson gson = new Gson();
                    // A payload with no token does nothing: no save, no callback and no close. A
                    // parse error is only logged.
                    SdkHemaSecureBridge_UserData userData = gson.fromJson(data, SdkHemaSecureBridge_UserData.class);
                    if (userData != null && userData.token != null) {
                        SdkHemaSecureBridge_Init sdk = SdkHemaSecureBridge_Init.getInstance();
                        // Order: API token, stored token and account id are set before the game
                        // callback sees code 0, then the dialog closes and the flow continues.
                        sdk.getApiClient().setToken(userData.token);
                        sdk.getTokenManager().saveToken(userData.token, userData.accountId, userData.expireAt, userData.playerName);
                        sdk.setAccountId(userData.accountId);

                        SdkHemaSecureBridge_Callback cb = sdk.getCallback();
                        if (cb != null) {
                            cb.onLoginFinished(0, "登录成功", userData);
                        }
                        Log.d("SdkHemaSecureBridge_Init", "H5登录成功 accountId=" + userData.accountId);
                        SdkHemaSecureBridge_WebViewHelper.dismiss();
                        SdkHemaSecureBridge_Init.getInstance().onLoginComplete();
                    }
                } catch (Exception e) {
                    Log.e("SdkHemaSecureBridge_Init", "登录回调解析失败: " + e.getMessage());
                }
            });
        }

        @JavascriptInterface
        public void onPayResult(String result) {
            new Handler(Looper.getMainLooper()).post(() -> {
                Log.d("SdkHemaSecureBridge_Init", "支付结果: " + result);
                // The sheet closes before parsing, so even an unreadable result closes it.
                SdkHemaSecureBridge_WebViewHelper.dismissBottomSheet();
                try {
                    JsonObject obj = new Gson().fromJson(result, JsonObject.class);
                    // A missing "code" becomes -1; a null or malformed result throws and is only
                    // logged, so no callback is made.
                    int code = obj.has("code") ? obj.get("code").getAsInt() : -1;
                    if (SdkHemaSecureBridge_Init.getInstance().getCallback() != null) {
                        // The message is always "支付完成" and the data is null, whatever the code is.
                        SdkHemaSecureBridge_Init.getInstance().getCallback().onPayFinished(code, "支付完成", null);
                    }
                } catch (Exception e) {
                    Log.e("SdkHemaSecureBridge_Init", "解析支付结果失败: " + e.getMessage());
                }
            });
        }

        @JavascriptInterface
        public void setTitleVisible(boolean visible) {
            new Handler(Looper.getMainLooper()).post(() -> {
                // Acts only on the sheet's title bar; the center dialog's title is not affected.
                if (SdkHemaSecureBridge_WebViewHelper.bottomSheetTitleBar != null) {
                    SdkHemaSecureBridge_WebViewHelper.bottomSheetTitleBar.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            });
        }

        @JavascriptInterface
        public void onPopupReady(boolean hasContent) {
            new Handler(Looper.getMainLooper()).post(() -> {
                // true reveals the hidden dialog and false destroys it; both do nothing once the
                // slot has been cleared.
                if (hasContent) {
                    revealDeferredPopup();
                } else {
                    Log.d("SdkHemaSecureBridge_Init", "公告弹窗：H5 确认没有内容 → 不显示（没配公告 / 公会或游戏对不上）");
                    abortDeferredPopup();
                }
            });
        }

        @JavascriptInterface
        public void onSubSelected(String subData) {
            new Handler(Looper.getMainLooper()).post(() -> {
                Log.d("SdkHemaSecureBridge_Init", "小号选择完成 data=" + subData);
                try {
                    SdkHemaSecureBridge_Init sdk = SdkHemaSecureBridge_Init.getInstance();
                    if (subData != null && !subData.isEmpty()) {
                        JsonObject obj = new Gson().fromJson(subData, JsonObject.class);
                        // Missing fields default to empty strings; getAsString throws on a JSON
                        // null value, which is caught below.
                        String subToken = obj.has("sub_token") ? obj.get("sub_token").getAsString() : "";
                        String subId = obj.has("sub_account_id") ? obj.get("sub_account_id").getAsString() : "";
                        String subName = obj.has("sub_name") ? obj.get("sub_name").getAsString() : "";
                        // Only a non-empty sub_token replaces the saved sub token and the API
                        // client token.
                        if (!subToken.isEmpty()) {
                            sdk.setSubToken(subToken);
                            sdk.getApiClient().setToken(subToken);
                            Log.d("SdkHemaSecureBridge_Init", "子token已缓存: subId=" + subId + " subName=" + subName);
                        }
                    }
                } catch (Exception e) {
                    Log.e("SdkHemaSecureBridge_Init", "小号数据解析失败: " + e.getMessage());
                }
                // Runs whether parsing worked or not, so the dialog always closes and the flow
                // goes on.
                SdkHemaSecureBridge_WebViewHelper.dismiss();
                SdkHemaSecureBridge_Init.getInstance().onFlowComplete();
            });
        }

        /**
         * H5 把图片 dataURL 交给 SDK，SDK 侧负责写相册。
         * 结果通过 window.onSaveImageResult(boolean) 回传 H5。
         */
        @JavascriptInterface
        public void saveImageToAlbum(String dataUrl) {
            // The application context is taken so the worker thread holds no dialog-bound context.
            Context ctx = webView.getContext().getApplicationContext();
            // Decoding and writing run on a new thread, keeping that work off both the UI and
            // bridge threads.
            new Thread(() -> {
                boolean ok = SdkHemaSecureBridge_ImageSaver.saveDataUrl(ctx, dataUrl);
                Log.d("SdkHemaSecureBridge_Init", "saveImageToAlbum ok=" + ok);
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        // evaluateJavascript must run on the main thread; the && guard skips pages
                        // without the handler, and ok is inserted as a true or false literal.
                        webView.evaluateJavascript(
                                "window.onSaveImageResult&&window.onSaveImageResult(" + ok + ")", null);
                    } catch (Exception ignored) {
                    }
                });
            }).start();
        }
    }

    // ==================== 工具方法 ====================

    private static int dp(Context context, int dp) {
        // Converts dp to pixels and truncates. Example: 16 dp at density 2.625 gives 42 px.
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }
}
