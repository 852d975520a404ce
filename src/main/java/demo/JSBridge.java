/*
 * Connects a JavaScript game page to native Android code. Page script calls the
 * @JavascriptInterface methods with a JSON string, and replies go back through
 * MainActivity.callBackJs, which takes a callback name and a JSONObject. Login, logout, recharge
 * and role reports are posted to the main-thread Handler because WebView runs these calls on a
 * background thread. HTTP fetches run asynchronously through OkHttp and report back the same way.
 * mMainActivity must be set before the page calls in, since most methods dereference it.
 */
package demo;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.valbebex.SdkHemaSecureProxy;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_PayOrder;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_RoleData;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSBridge {
    /**
     * Sent to the page as "appid" by callCdnUrl.
     */
    static final int appId = 1005;
    /**
     * Bound to the main looper, so each posted Runnable runs on the UI thread after the JavaScript
     * call has already returned.
     */
    public Handler m_Handler = new Handler(Looper.getMainLooper());
    /**
     * Stays null until the activity assigns it; any bridge method that uses it throws
     * NullPointerException before then.
     */
    public MainActivity mMainActivity = null;

    public void callCopy(final String json) {

    }

    public void ChangeFocusShow(final String json) {

    }

    /**
     * Not annotated, so only native code can call it; it wraps the flag as {"show": show}, e.g. 1
     * becomes {"show":1}, and delivers it to the page's ChangeFocusShow callback.
     */
    public void callFocusShow(int show) {
        JSONObject json = new JSONObject();
        try {
            json.put("show", show);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.mMainActivity.callBackJs("ChangeFocusShow", json);
    }

    @JavascriptInterface
    public void hideSplash(final String json) {
        // The splash dialog is static and may be null if it was never shown, so the null check
        // guards the dismiss; enterGameView runs either way, on the calling thread rather than
        // through the Handler.
        if (MainActivity.mSplashDialog != null) {
            MainActivity.mSplashDialog.dismissSplash();
        }
        this.mMainActivity.enterGameView();
    }


    public void loading(final double progress) {

    }

    public void setTips(final JSONArray json) {

    }

    /**
     * The test methods ignore their input except testBool, which inverts it, e.g. true returns
     * false.
     */
    public double testNumber(double msg) {
        return 512;
    }

    public boolean testBool(boolean msg) {
        return !msg;
    }

    public String testString(final String msg) {
        return "LayaBox";
    }

    public void showTextInfo(final boolean msg) {
    }

    public void setFontColor(final String msg) {
    }

    public void bgColor(final String msg) {
    }

    @JavascriptInterface
    public void checkLogin(final String json) {
        // Ignores the argument and replies with whatever loginInfo the activity currently holds.
        this.mMainActivity.callBackJs("checkLogin", this.mMainActivity.loginInfo);
    }

    @JavascriptInterface
    public void showLogin(final String msg) {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                // The outcome of the login is not reported from here; the JavaScript call has
                // already returned when this runs.
                SdkHemaSecureProxy.login();
            }
        });
    }

    @JavascriptInterface
    public void callLogout(final String msg) {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                SdkHemaSecureProxy.logout();
            }
        });
    }

    @JavascriptInterface
    public void SdkLogoutBack(final String msg) {

    }

    @JavascriptInterface
    public void callPay(final String json) {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any key below that is absent or of the wrong type makes get* throw
                    // JSONException, which is only logged, so no order is created and the page
                    // receives no reply.
                    JSONObject jsonObject = new JSONObject(json);
                    // 从JSON对象中解析数据并进行处理
                    int gameMoney = jsonObject.getInt("money");
                    String productName = jsonObject.getString("productName");
                    String productDesc = jsonObject.getString("desc");
                    String gameAreaName = jsonObject.getString("srvName");
                    // Integer ids are turned into strings by concatenation, e.g. srvId 12 becomes
                    // "12".
                    String gameAreaId = "" + jsonObject.getInt("srvId");
                    String gameRoleName = jsonObject.getString("roleName");
                    String gameRoleId = "" + jsonObject.getInt("roleId");
                    int gameRoleLevel = jsonObject.getInt("roleLv");
                    int buyId = jsonObject.getInt("buyId");

                    String gameDeliverInfo = jsonObject.getString("param"); // 透传参数

                    SdkHemaSecureBridge_PayOrder order = new SdkHemaSecureBridge_PayOrder();
                    // The product id is built from buyId, e.g. buyId 7 becomes "coin_7".
                    order.productId = "coin_" + buyId;
                    order.productName = productName;

                    // money is read as an integer, so the price always ends in ".00", e.g. 30
                    // becomes "30.00".
                    order.productPrice = gameMoney + ".00";

                    order.serverId = gameAreaId;
                    order.serverName = gameAreaName;

                    order.roleId = gameRoleId;
                    order.roleName = gameRoleName;

                    order.extInfo = gameDeliverInfo;       // 透传参数
                    //-------------

                    SdkHemaSecureProxy.createRecharge(order);
                    return;


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void callLogInfo(final String json) {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // 从JSON对象中解析数据并进行处理
                    int postType = jsonObject.optInt("type");// 上报类型
                    String gameRoleId = "" + jsonObject.getInt("roleId"); //游戏角色id
                    String gameAreaName = jsonObject.getString("srvName");//服务器名
                    String gameAreaId = "" + jsonObject.getInt("srvId");  //服务器id

                    String gameRoleName = jsonObject.getString("roleName");   //游戏角色名称
                    String gameRoleLevel = "" + jsonObject.getInt("roleLv");//游戏角色等级
                    String gameRolePower = "" + jsonObject.getInt("power");//游戏角色战力

                    int gameRoleJob = jsonObject.getInt("job");// 职业
                    int gameRoleGender = jsonObject.getInt("sex"); // (性别: 0 男 1 女)

                    //------
                    SdkHemaSecureBridge_RoleData roleData = new SdkHemaSecureBridge_RoleData();
                    // Only 3 (create), 4 (online) and 5 (levelUp) select a specific event; 0 to 2
                    // and every other value report other.
                    switch (postType) {
                        case 0:
                        {
                            roleData.uploadType = SdkHemaSecureBridge_RoleData.Event.other;
                            break;
                        }
                        case 1:
                        {
                            roleData.uploadType = SdkHemaSecureBridge_RoleData.Event.other;

                            break;
                        }
                        case 2:
                        {
                            roleData.uploadType = SdkHemaSecureBridge_RoleData.Event.other;

                            break;
                        }
                        case 3: // 3：创建角色
                        {
                            roleData.uploadType = SdkHemaSecureBridge_RoleData.Event.create;

                            break;
                        }
                        case 4: // 4：角色登录
                        {
                            roleData.uploadType = SdkHemaSecureBridge_RoleData.Event.online;

                            break;
                        }
                        case 5: // 5：角色升级
                        {
                            roleData.uploadType = SdkHemaSecureBridge_RoleData.Event.levelUp;
                            break;
                        }
                        default: {
                            // 默认处理逻辑
                            roleData.uploadType = SdkHemaSecureBridge_RoleData.Event.other;
                            break;
                        }
                    }
                    //游戏角色职业	如：法师
                    switch (gameRoleJob) {
                        case 1: {
                            roleData.profession = "战士";
                            break;
                        }
                        case 2: {
                            roleData.profession = "法师";

                            break;
                        }
                        case 3: {
                            roleData.profession = "道士";

                            break;
                        }
                    }

                    roleData.roleId = gameRoleId;               //游戏角色id
                    roleData.roleName = gameRoleName;  //游戏角色名称
                    roleData.roleLevel = gameRoleLevel;              //游戏角色等级
                    roleData.serverId = gameAreaId;             //游戏区服id
                    roleData.serverName = gameAreaName;          //游戏区服名称
                    roleData.fightingCapacity = gameRolePower;    //游戏角色战斗力
                    // The VIP level is fixed at "1" whatever the page sends.
                    roleData.roleVip = "1";                    //游戏角色VIP等级
                    // Only 0 gives male; every other value, e.g. 2, gives female.
                    roleData.gender = gameRoleGender == 0 ? SdkHemaSecureBridge_RoleData.Gender.male : SdkHemaSecureBridge_RoleData.Gender.female;                             //游戏角色性别          0: 男   其他: 女
                    //-------------
                    SdkHemaSecureProxy.onUpRole(roleData);
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void callCdnUrl(final String json) {
        // Builds the page's startup configuration: the CDN from the activity, fixed server-list
        // and login-check endpoints, the channel tag, appId 1005 and release flag 1, returned
        // under callCdnUrl.
        JSONObject data = new JSONObject();
        try {
            data.put("cdn", this.mMainActivity.gameCdnUrl);
			data.put("serverListUrl", "http://api.game.example/game/serverList/yws");
			data.put("loginVerifyUrl", "http://api.game.example/sdk/checkLogin/yws?");
			data.put("channal_choose", "sjtl_fmj");
			data.put("appid", appId);
			data.put("release", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.mMainActivity.callBackJs("callCdnUrl", data);
    }

    @JavascriptInterface
    public void nativeRequestHttpUrl(final String json) {
        try {
            JSONObject args = new JSONObject(json);
            // A missing "url" throws JSONException before any request is made, and the page gets
            // no reply.
            String url = args.getString("url");

            // A new client is created per call, and the request is a plain GET to the
            // page-supplied URL.
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();

            Call call = client.newCall(request);
            // enqueue returns at once; the callbacks run on an OkHttp worker thread, so callBackJs
            // is invoked from there rather than from the main thread.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Failures are only logged, so the page never hears about them.
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Non-2xx responses send nothing back and just close the response.
                    if (response.isSuccessful()) {
                        // string() reads the whole body and closes it, which is why the early
                        // return below can skip response.close().
                        String result = response.body().string();
                        try {
                            JSONObject object = new JSONObject();
                            // The final request URL is echoed back so the page can tell which of
                            // several in-flight requests this reply belongs to.
                            object.put("url", response.request().url().url());
                            object.put("result", result);
                            mMainActivity.callBackJs("nativeRequestHttpUrl", object);
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    response.close();
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void openUrlInDialog(final String json) {
        // Forwards the raw JSON string unchanged; parsing happens in the activity.
        this.mMainActivity.openUrlInDialog(json);
    }
}
