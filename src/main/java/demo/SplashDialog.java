/*
 * Full-screen dialog that the back key cannot close, showing loading text on a dark background
 * over the game until dismissSplash is called.
 */
package demo;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 游戏启动遮罩：全屏纯色 + 加载文字，游戏调 hideSplash 后关闭
 */
public class SplashDialog extends Dialog {

    public SplashDialog(Context context) {
        super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        TextView text = new TextView(context);
        text.setText("游戏加载中…");
        text.setTextSize(16);
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        text.setBackgroundColor(Color.rgb(30, 41, 59));
        setContentView(text);
        setCancelable(false);
    }

    public void dismissSplash() {
        // The isShowing check makes repeated calls harmless.
        if (isShowing()) dismiss();
    }
}
