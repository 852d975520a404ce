/*
 * Shows a small translucent welcome bar near the top of the screen after an automatic login. It is
 * dismissed either by a 3-second timer, which reports onAutoLoginConfirmed to the
 * SdkHemaSecureBridge_Init instance, or by the "切换账号" button, which cancels the timer and reports
 * onAutoLoginCancelled. The timer and the button cover each other, so only one of the two reports
 * is made.
 */
package com.valbebex.core.hema.protect;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SdkHemaSecureBridge_AutoLoginTip {

    public static void show(Context ctx, String userId, String username) {
        // The username wins if it is non-empty; otherwise the userId is used, and "玩家" when both
        // are null or empty.
        String displayName = (username != null && !username.isEmpty()) ? username : ((userId != null && !userId.isEmpty()) ? userId : "玩家");
        String showText = "欢迎回来：" + displayName;

        Dialog dialog = new Dialog(ctx, android.R.style.Theme_Translucent_NoTitleBar);
        Window win = dialog.getWindow();
        if (win != null) {
            int screenWidth = ctx.getResources().getDisplayMetrics().widthPixels;
            // For example, a 1080 px wide screen gives a dialog 594 px wide.
            int dialogWidth = (int) (screenWidth * 0.55);

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(win.getAttributes());
            lp.width = dialogWidth;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // Offset from the top edge: at density 3 with a 72 px status bar, this is 180 + 72 =
            // 252 px.
            lp.y = dp(ctx, 60) + getStatusBarHeight(ctx);  // 向下移动北边距60dp + 状态栏高度
            win.setAttributes(lp);
            win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            win.setDimAmount(0f);
        }

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setPadding(dp(ctx, 16), dp(ctx, 12), dp(ctx, 16), dp(ctx, 12));

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.argb(180, 0, 0, 0));
        bg.setCornerRadius(dp(ctx, 22));
        root.setBackground(bg);

        TextView tv = new TextView(ctx);
        tv.setText(showText);
        tv.setTextSize(14);
        tv.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams tvLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        root.addView(tv, tvLp);

        TextView btn = new TextView(ctx);
        btn.setText("切换账号");
        btn.setTextSize(13);
        btn.setTextColor(Color.argb(255, 147, 197, 253));
        btn.setPadding(dp(ctx, 10), dp(ctx, 4), dp(ctx, 10), dp(ctx, 4));
        root.addView(btn);

        dialog.setContentView(root);
        // Not cancelable, so the back key cannot close it; only the timer or the button ends it.
        dialog.setCancelable(false);

        Handler handler = new Handler(Looper.getMainLooper());
        // Confirms even when the dialog has already been dismissed some other way; isShowing only
        // guards the dismiss call.
        Runnable autoDismiss = () -> {
            if (dialog.isShowing()) dialog.dismiss();
            SdkHemaSecureBridge_Init.getInstance().onAutoLoginConfirmed();
        };

        btn.setOnClickListener(v -> {
            // Removing the pending timer first keeps onAutoLoginConfirmed from also firing after
            // the cancel.
            handler.removeCallbacks(autoDismiss);
            dialog.dismiss();
            SdkHemaSecureBridge_Init.getInstance().onAutoLoginCancelled();
        });

        dialog.show();
        handler.postDelayed(autoDismiss, 3000);
    }

    private static int dp(Context ctx, int v) {
        // Truncates instead of rounding: 22 dp at density 2.75 is 60.5, which becomes 60 px.
        return (int) (v * ctx.getResources().getDisplayMetrics().density);
    }

    private static int getStatusBarHeight(Context ctx) {
        int resourceId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return ctx.getResources().getDimensionPixelSize(resourceId);
        }
        // Falls back to 24 dp when the system dimension is not found.
        return dp(ctx, 24);
    }
}
