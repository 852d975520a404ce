/*
 * Hosts the game in a full-screen WebView with a JSBridge interface and covers it with a splash
 * dialog. It then initializes and starts the SDK with a callback that logs every result. A
 * successful login is copied into loginInfo and pushed to the page's checkLogin function, and
 * logout empties it. The bridge gets this activity through mMainActivity to reach callBackJs,
 * enterGameView and openUrlInDialog.
 */
package demo;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.valbebex.SdkHemaSecureProxy;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_Callback;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_PayOrder;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_UserData;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_WebViewHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏壳：游戏 WebView + JSBridge，启动时初始化 SDK
 */
public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";
    static final String appKey = "hema_demo_key_1005";

    /**
     * Static so that the bridge and the tests can reach the splash without an activity reference;
     * each onCreate replaces it.
     */
    public static SplashDialog mSplashDialog;
    public JSONObject loginInfo = new JSONObject();
    /** 游戏地址（游戏自己的服务器） */
    public String gameCdnUrl = "http://cdn.game.example/yws/index.html";
    private WebView gameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gameView = new WebView(this);
        gameView.getSettings().setJavaScriptEnabled(true);
        JSBridge bridge = new JSBridge();
        bridge.mMainActivity = this;
        gameView.addJavascriptInterface(bridge, "JSBridge");
        // The game stays hidden behind the splash until enterGameView makes it visible.
        gameView.setVisibility(View.INVISIBLE);
        setContentView(gameView);
        gameView.loadUrl(gameCdnUrl);

        mSplashDialog = new SplashDialog(this);
        mSplashDialog.show();

        SdkHemaSecureProxy.init(this, String.valueOf(JSBridge.appId), appKey);
        // The callback is registered before start so that results of the start flow reach it; the
        // tests read these log lines by prefix.
        SdkHemaSecureProxy.setCallback(new SdkHemaSecureBridge_Callback() {
            @Override public void onProtocolEnd(boolean agreed) { Log.d(TAG, "onProtocolEnd " + agreed); }
            @Override public void onInitFinished(int code, String msg) { Log.d(TAG, "onInitFinished " + code + " " + msg); }
            @Override public void onLoginFinished(int code, String msg, SdkHemaSecureBridge_UserData user) {
                Log.d(TAG, "onLoginFinished " + code + " " + msg);
                // A failed login leaves loginInfo as it was and sends nothing to the game.
                if (code != 0 || user == null) return;
                try {
                    loginInfo.put("userId", user.accountId);
                    loginInfo.put("token", user.token);
                    loginInfo.put("username", user.playerName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callBackJs("checkLogin", loginInfo);
            }
            @Override public void onLogoutFinished(int code, String msg) {
                Log.d(TAG, "onLogoutFinished " + code + " " + msg);
                // Replaced whatever the code, so loginInfo is empty after every logout.
                loginInfo = new JSONObject();
            }
            @Override public void onUpRoleFinished(int code, String msg) { Log.d(TAG, "onUpRoleFinished " + code + " " + msg); }
            @Override public void onPayFinished(int code, String msg, SdkHemaSecureBridge_PayOrder order) {
                Log.d(TAG, "onPayFinished " + code + " " + msg + (order != null ? " payResult=" + order.payResult : ""));
            }
            @Override public void onFlowComplete() { Log.d(TAG, "onFlowComplete"); }
        });
        SdkHemaSecureProxy.start();
    }

    /** 调用游戏 JS：window.name(data) */
    public void callBackJs(String name, JSONObject data) {
        // The window.name&&… guard skips the call when the page has not defined that function;
        // data is inlined through JSONObject.toString, which escapes slashes as \/.
        runOnUiThread(() -> gameView.evaluateJavascript(
                "window." + name + "&&window." + name + "(" + data + ")", null));
    }

    public void enterGameView() {
        runOnUiThread(() -> gameView.setVisibility(View.VISIBLE));
    }

    public void openUrlInDialog(String json) {
        try {
            JSONObject args = new JSONObject(json);
            // A missing url throws JSONException, which is only printed, so nothing opens; title
            // defaults to empty.
            String url = args.getString("url");
            String title = args.optString("title", "");
            runOnUiThread(() -> SdkHemaSecureBridge_WebViewHelper.show(this, url, title));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
