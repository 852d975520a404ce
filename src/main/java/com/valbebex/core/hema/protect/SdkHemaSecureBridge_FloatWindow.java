/*
 * Draws a round floating button onto the game Activity's own decor view when the server's
 * float_button settings enable it. Tapping it lists the enabled menu items in a dialog, and
 * choosing one opens that item's URL through the SDK singleton's web view. The floatButton
 * settings object is fetched once, at construction. The single button reference records whether a
 * button is attached, and show and hide switch it on and off.
 */
package com.valbebex.core.hema.protect;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 悬浮球：加在游戏 Activity 自己的窗口上（无需悬浮窗权限），点击弹出菜单
 */
public class SdkHemaSecureBridge_FloatWindow {

    private final Activity activity;
    private final SdkHemaSecureBridge_Config.FloatConfig floatConfig;
    private ImageView button;

    public SdkHemaSecureBridge_FloatWindow(Activity activity, SdkHemaSecureBridge_Config config) {
        this.activity = activity;
        // A null config leaves floatConfig null, which turns show into a no-op.
        this.floatConfig = config != null ? config.floatButton : null;
    }

    /** 服务端下发 float_button 且 enabled 时才显示 */
    public void show() {
        // The button != null check means repeated show calls attach only one button.
        if (floatConfig == null || !floatConfig.enabled || button != null) return;
        // Size is in dp and defaults to 48 when zero or negative; for example, 48 at density 2.0
        // gives 96 px.
        int size = dp(floatConfig.size > 0 ? floatConfig.size : 48);

        button = new ImageView(activity);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(parseColor(floatConfig.color));
        button.setBackground(bg);
        button.setScaleType(ImageView.ScaleType.CENTER_CROP);
        button.setClipToOutline(true);
        // The logo is used only if it was already cached when show runs; otherwise the button is a
        // plain colored circle.
        if (SdkHemaSecureBridge_Init.sCachedLogoBitmap != null) {
            button.setImageBitmap(SdkHemaSecureBridge_Init.sCachedLogoBitmap);
        }
        button.setOnClickListener(v -> showMenu());

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        // Only the exact string left pins the button to the left edge; null or any other value
        // puts it on the right.
        lp.gravity = ("left".equals(floatConfig.position) ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL;
        ((ViewGroup) activity.getWindow().getDecorView()).addView(button, lp);
    }

    public void hide() {
        if (button == null) return;
        ViewGroup parent = (ViewGroup) button.getParent();
        if (parent != null) parent.removeView(button);
        // Clearing the reference lets a later show attach a new button.
        button = null;
    }

    /** 菜单：列出 enabled 的菜单项，有 url 的打开对应页面 */
    private void showMenu() {
        List<SdkHemaSecureBridge_Config.FloatMenuItem> items = new ArrayList<>();
        // Items are filtered again on each tap, skipping null and disabled entries; if none are
        // left, no dialog appears.
        if (floatConfig.menuItems != null) {
            for (SdkHemaSecureBridge_Config.FloatMenuItem item : floatConfig.menuItems) {
                if (item != null && item.enabled) items.add(item);
            }
        }
        if (items.isEmpty()) return;
        String[] titles = new String[items.size()];
        for (int i = 0; i < titles.length; i++) titles[i] = items.get(i).title;
        new AlertDialog.Builder(activity)
                .setItems(titles, (d, which) -> {
                    SdkHemaSecureBridge_Config.FloatMenuItem item = items.get(which);
                    // An item without a URL just closes the menu.
                    if (item.url != null && !item.url.isEmpty()) {
                        SdkHemaSecureBridge_Init.getInstance().openWebView(item.url, item.title);
                    }
                })
                .show();
    }

    private static int parseColor(String color) {
        try {
            return Color.parseColor(color);
        } catch (Exception e) {
            // Any color string that fails to parse, null included, falls back to a fixed opaque
            // color.
            return Color.argb(255, 59, 130, 246);
        }
    }

    private int dp(int v) {
        return (int) (v * activity.getResources().getDisplayMetrics().density);
    }
}
