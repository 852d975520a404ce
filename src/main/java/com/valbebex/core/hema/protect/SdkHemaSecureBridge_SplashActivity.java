/*
 * Shows a full-screen splash image, then calls SdkHemaSecureBridge_Init.onSplashEnd and finishes.
 * onCreate reads the orientation and image URLs from intent extras and shows a centered progress
 * bar with text. If a URL is present, it downloads the image on a background thread. The result is
 * posted to the main-looper handler, where onImageLoaded swaps in the image or keeps the
 * placeholder and then starts the 3-second countdown; without a URL the countdown starts at once.
 */
package com.valbebex.core.hema.protect;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 启动页 Activity
 * 3 秒倒计时后自动关闭，回调 SdkHemaSecureBridge_Init.onSplashEnd()。
 */
public class SdkHemaSecureBridge_SplashActivity extends Activity {

    /**
     * Bound to the main looper so the download thread can post its result back to the UI thread,
     * and so the countdown callback runs there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ImageView splashView;
    private LinearLayout loadingView;

    /** dp → px 快捷换算 */
    private int dp(int value) {
        // Scales by the screen density and truncates toward zero; at density 2.75, dp(12) is 33
        // px.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /**
     * Runs on the main thread through handler.post; a null bitmap means the download or the decode
     * failed.
     */
    private void onImageLoaded(Bitmap bitmap) {
        if (bitmap != null) {
            loadingView.setVisibility(View.GONE);
            splashView.setImageBitmap(bitmap);
            splashView.setVisibility(View.VISIBLE);
        } else {
            // 加载失败时保留文字占位
            TextView text = (TextView) loadingView.getChildAt(1);
            if (text != null) text.setText("加载中…");
        }
        // The countdown starts only after the download succeeds, fails or times out. The splash
        // therefore lasts the download time plus 3 s.
        startCountdown();
    }

    private void startCountdown() {
        // The handler runs on the main looper, so onSplashEnd and finish run on the UI thread.
        // Each branch of onCreate starts the countdown exactly once. An instance that was
        // recreated (its orientation set) leaves onSplashEnd to the new instance.
        handler.postDelayed(() -> {
            if (isChangingConfigurations()) return;
            SdkHemaSecureBridge_Init.getInstance().onSplashEnd();
            finish();
        }, 3000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 仅当未固定方向时，按 is_landscape 参数设置方向
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            // A missing extra defaults to false, so the splash is portrait unless the caller asks
            // for landscape.
            boolean isLandscape = getIntent().getBooleanExtra("is_landscape", false);
            setRequestedOrientation(isLandscape
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Hides the status bar while the splash is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        String splashUrl = getIntent().getStringExtra("splash_url");
        String logoUrl = getIntent().getStringExtra("logo_url");

        // 根布局（MATCH_PARENT）
        android.widget.FrameLayout root = new android.widget.FrameLayout(this);
        root.setLayoutParams(new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
        root.setBackgroundColor(Color.WHITE);

        // loading 容器（ProgressBar + 文字，加载完成后隐藏）
        loadingView = new LinearLayout(this);
        loadingView.setOrientation(LinearLayout.VERTICAL);
        loadingView.setGravity(android.view.Gravity.CENTER);
        android.widget.FrameLayout.LayoutParams loadingLp =
                new android.widget.FrameLayout.LayoutParams(
                        android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                        android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);
        loadingLp.gravity = android.view.Gravity.CENTER;
        loadingView.setLayoutParams(loadingLp);

        ProgressBar progressBar = new ProgressBar(this);
        // The 48 by 48 size is in pixels, since it is not passed through dp.
        LinearLayout.LayoutParams pbLp = new LinearLayout.LayoutParams(48, 48);
        progressBar.setLayoutParams(pbLp);
        loadingView.addView(progressBar);

        TextView loadingText = new TextView(this);
        loadingText.setText("加载中…");
        loadingText.setTextSize(14);
        loadingText.setTextColor(Color.parseColor("#999999"));
        loadingText.setGravity(android.view.Gravity.CENTER);
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        textLp.topMargin = dp(12);
        loadingText.setLayoutParams(textLp);
        loadingView.addView(loadingText);

        root.addView(loadingView);

        // 图片视图（加载完成后显示）。FIT_CENTER 等比完整显示，空白处为白色
        splashView = new ImageView(this);
        splashView.setLayoutParams(new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
        splashView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        splashView.setBackgroundColor(Color.WHITE);
        splashView.setVisibility(View.GONE);
        root.addView(splashView);

        setContentView(root);

        // 加载图片：优先 splash_url，否则用 logo_url。均为空 → 无图纯白 + 3s 倒计时
        String imageUrl = (splashUrl != null && !splashUrl.isEmpty()) ? splashUrl : logoUrl;
        if (imageUrl != null && !imageUrl.isEmpty()) {
            // Android does not allow network access on the main thread, so the download runs on
            // its own thread and touches no views.
            new Thread(() -> {
                Bitmap bitmap = null;
                try {
                    // 连接、读取各限 5 秒，网络卡住时不会一直停在启动页
                    URLConnection conn = new URL(imageUrl).openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    InputStream in = conn.getInputStream();
                    // decodeStream returns null for data it cannot decode, which onImageLoaded
                    // handles the same way as a failed download.
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) {
                    // 加载失败时 bitmap 保持 null
                }
                final Bitmap finalBitmap = bitmap;
                // Views may only be changed on the UI thread, so the result goes back through the
                // main-looper handler.
                handler.post(() -> onImageLoaded(finalBitmap));
            }).start();
        } else {
            // 无图直接显示纯白 + 3s 倒计时
            startCountdown();
        }
    }
}
