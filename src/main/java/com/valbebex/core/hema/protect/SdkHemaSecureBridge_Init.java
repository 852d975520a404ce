/*
 * Runs a game SDK's startup and account flow as one process-wide object. init stores the app
 * credentials, builds the API client and token store, and tracks the resumed activity; start then
 * chains config fetch, splash, privacy consent and the init request, while login, phone binding,
 * realname and sub-account steps alternate between H5 web pages and server calls. Server answers
 * fill cached fields (server URL, orientation, typed config, guild ids) that later requests and
 * page URLs read. Guild, promote and hume ids are also read from an assets JSON file or from
 * id-value pairs in the APK signing block before any request is sent. setCallback must be called
 * before start, because start does nothing without a callback.
 */
package com.valbebex.core.hema.protect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * SDK主入口类，单例模式，管理整个SDK生命周期和API调用
 */
public class SdkHemaSecureBridge_Init {

    /**
     * Lazily created by getInstance and shared by the whole process, since the constructor is
     * private.
     */
    private static SdkHemaSecureBridge_Init instance;

    /**
     * Both stay null until the five-argument init runs; methods that start activities, show toasts
     * or gather device data need init to have run first.
     */
    private Application app;
    private Context ctx;
    private String appId;
    private String appKey;
    /**
     * Overwritten by init with the assets value or the caller's value, then sent with init, login,
     * role upload and every H5 page URL.
     */
    private int channelId = 0;
    /**
     * First base URL of the API client; after a successful config fetch serverUrl replaces it, and
     * getBaseUrl falls back to it while serverUrl is still null.
     */
    private String bootstrapUrl;
    private String serverUrl;
    /**
     * Set true only after /api/sdk/init answers code 0; nothing in this class sets it back to
     * false.
     */
    private boolean initialized = false;

    /**
     * Carries the request base URL and the token given to setToken; the token is set on login or a
     * stored-token check and set to null on logout.
     */
    private SdkHemaSecureBridge_ApiClient api;
    /**
     * Stored session (token, account id, player name, expiry) and privacy consent; getToken,
     * getAccountId and getPlayerName read through it.
     */
    private SdkHemaSecureBridge_TokenManager tokenMgr;
    private SdkHemaSecureBridge_Callback callback;
    /**
     * Typed copy of the /api/sdk/init data; while it is null, page URLs use serverUrl, and game
     * ids become 0 (or 1 for role uploads).
     */
    private SdkHemaSecureBridge_Config config;
    /**
     * Kept by the lifecycle listener registered in init and used as the host for dialogs, the
     * float window, tips and web pages.
     */
    private Activity currentActivity;
    private Gson gson = new Gson();

    // Cached from /api/sdk/config response
    private String flowGameName;
    private String flowLogoUrl;
    /**
     * Portrait and landscape splash images; showSplash picks one by orientation and uses the other
     * when the preferred one is empty.
     */
    private String flowShuSplashUrl;
    private String flowHengSplashUrl;
    /**
     * Floating-window logo path, possibly relative; preloadFloatLogo completes and downloads it,
     * getPlatformLogo returns it unchanged.
     */
    private String flowPlatformLogo;
    /**
     * Only "landscape" and "portrait" force a side; any other value, including the empty default,
     * follows the resumed activity's configuration.
     */
    private String orientation = ""; // 横竖屏配置，服务端下发，默认自适应
    /**
     * Takes precedence over the stored account id in getAccountId; cleared on logout, on
     * logout-and-relogin and on a cancelled auto-login.
     */
    private String currentAccountId;
    private String flowSubToken; // 子账号登录后的独立token，和游戏token隔离
    /**
     * Both start at 0, are overwritten from the signing block or assets during init, and are
     * replaced by the init response only when it sends a positive value.
     */
    private int guildId = 0;
    private int promoteOrgId = 0;
    /**
     * Filled from the signing-block pair keyed by HUME_CHANNEL_BLOCK_ID and sent with the init
     * request; stays empty when that pair is absent.
     */
    private String humeChannelId = "";
    /**
     * Used when the assets channel file is missing, unreadable or has no non-null bootstrap_url.
     */
    private static final String DEFAULT_BOOTSTRAP_URL = "https://bootstrap.example";
    private static final int DEFAULT_CHANNEL_ID = 0; // 默认渠道ID
    /**
     * Created once after the flow completes and set to null on logout, so the next completed flow
     * builds a fresh window.
     */
    private SdkHemaSecureBridge_FloatWindow mFloatWindow;

    // 缓存预加载的 Logo Bitmap
    public static volatile Bitmap sCachedLogoBitmap;

    // 公会分包配置：APK Signature Block ID
    private static final int GUILD_BLOCK_ID = 0x48454D41;
    /**
     * Sixteen bytes compared with the sixteen bytes just before the central directory to confirm
     * that an APK signing block is present.
     */
    private static final byte[] APK_SIG_BLOCK_MAGIC = "APK Sig Block 42".getBytes(StandardCharsets.UTF_8);
    /**
     * The readers mask pair ids to unsigned longs before using them as map keys, so this constant
     * is masked the same way at lookup.
     */
    private static final int HUME_CHANNEL_BLOCK_ID = 0x99666666;

    /**
     * Sent as sdk_version with init, login and role-upload requests.
     */
    public static final String VERSION = "1.0.0";
    public static final int VERSION_CODE = 1;

    /**
     * Private so that getInstance is the only source of an instance.
     */
    private SdkHemaSecureBridge_Init() {
    }

    /** Get singleton instance */
    public static SdkHemaSecureBridge_Init getInstance() {
        // The outer check skips the lock once the instance exists; the inner check stops two
        // threads that both saw null from creating two instances.
        if (instance == null) {
            synchronized (SdkHemaSecureBridge_Init.class) {
                if (instance == null) instance = new SdkHemaSecureBridge_Init();
            }
        }
        return instance;
    }

    /**
     * 初始化SDK，建议在Application.attachBaseContext()或onCreate()中调用一次
     * 启动地址和渠道ID从 assets/sdk_sec_bridge_channel.json 自动读取
     * @param app Application实例
     */
    public void init(Application app, String appId, String appKey) {
        // 从assets自动读取基础配置
        String baseUrl = DEFAULT_BOOTSTRAP_URL;
        int channelId = DEFAULT_CHANNEL_ID;
        try {
            // The buffer is sized by available() and filled by one read call before decoding as
            // UTF-8.
            java.io.InputStream is = app.getAssets().open("sdk_sec_bridge_channel.json");
            byte[] data = new byte[is.available()];
            is.read(data);
            is.close();
            String json = new String(data, "UTF-8");
            // An empty file makes gson return null, so the has call throws and the catch keeps the
            // defaults.
            JsonObject cfg = gson.fromJson(json, JsonObject.class);
            // Each key is applied only when present and not JSON null; if channel_id fails to
            // parse after bootstrap_url was read, the new URL stays and the channel keeps its
            // default.
            if (cfg.has("bootstrap_url") && !cfg.get("bootstrap_url").isJsonNull())
                baseUrl = cfg.get("bootstrap_url").getAsString();
            if (cfg.has("channel_id") && !cfg.get("channel_id").isJsonNull())
                channelId = cfg.get("channel_id").getAsInt();
            Log.d("SdkHemaSecureBridge_Init", "channel_id: " + channelId);
        } catch (Exception e) {
            Log.d("SdkHemaSecureBridge_Init", "sdk_sec_bridge_channel.json 读取失败，使用默认值: " + e.getMessage());
        }

        // Guild, promote and hume ids are resolved here, before the client exists, so they are set
        // before any request is built.
        readGuildConfig(app);

        init(app, baseUrl, appId, appKey, channelId);
    }

    /**
     * 初始化SDK
     */
    public void init(Application app, String bootstrapUrl, String appId, String appKey, int channelId) {
        // Calling this overload directly skips the assets file and readGuildConfig, so guild,
        // promote and hume ids keep their defaults. Each call builds a new API client and token
        // manager, so a token set on the earlier client is not carried over.
        this.app = app;
        this.ctx = app.getApplicationContext();
        this.bootstrapUrl = bootstrapUrl;
        this.appId = appId;
        this.appKey = appKey;
        this.channelId = channelId;

        // The client starts on the bootstrap URL; fetchConfig later switches it to server_url.
        this.api = new SdkHemaSecureBridge_ApiClient(bootstrapUrl);
        this.tokenMgr = new SdkHemaSecureBridge_TokenManager(ctx);

        // Each init call registers another listener; the listener sets currentActivity on every
        // resume.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle s) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) { currentActivity = a; }
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle o) {}
            @Override public void onActivityDestroyed(Activity a) {
                // The identity check keeps a newer resumed activity from being cleared when an
                // older one is destroyed after it.
                if (currentActivity == a) currentActivity = null;
            }
        });
    }

    // ==================== 内部辅助方法 ====================

    public String getOrientation() {
        // Reduces the decision to the two literal values sent as _orient in H5 URLs; an empty or
        // unknown orientation never reaches a URL.
        return isLandscapeOrientation() ? "landscape" : "portrait";
    }

    /**
     * The server value wins; otherwise the resumed activity's current configuration decides, and
     * with no activity the answer is portrait.
     */
    private boolean isLandscapeOrientation() {
        if ("landscape".equals(orientation)) return true;
        if ("portrait".equals(orientation)) return false;
        if (currentActivity != null) {
            return currentActivity.getResources().getConfiguration().orientation
                    == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        }
        return false;
    }

    /**
     * Appends the fixed parameters in this order, then token and account_id only when non-empty.
     * Example: path "/p", app "a1", channel 3, guild 0, promote 0, portrait, token "t" and no
     * account id give
     * "/p?app_id=a1&channel_id=3&guild_id=0&promote_org_id=0&_orient=portrait&token=t"; callers
     * append further parameters with "&".
     */
    private String buildH5Url(String path, String appId) {
        // The stored game token is used here, not getSubToken.
        String token = getToken();
        String accountId = getAccountId();
        StringBuilder url = new StringBuilder(path);
        url.append("?app_id=").append(appId)
           .append("&channel_id=").append(channelId)
           .append("&guild_id=").append(guildId)
           .append("&promote_org_id=").append(promoteOrgId)
           .append("&_orient=").append(getOrientation());
        if (token != null && !token.isEmpty()) {
            url.append("&token=").append(token);
        }
        if (accountId != null && !accountId.isEmpty()) {
            url.append("&account_id=").append(accountId);
        }
        return url.toString();
    }

    // ==================== 流程编排方法 ====================

    /**
     * 启动SDK流程：拉取配置 → 启动页 → 隐私协议 → 初始化
     */
    public void start() {
        // Returns silently without a registered callback, so setCallback has to come first.
        if (callback == null) return;
        fetchConfig();
    }

    /** 启动页结束 -> 弹出隐私协议 */
    public void onSplashEnd() {
        // Continues with the privacy step, which goes straight to doInit when consent is already
        // stored.
        showPrivacy();
    }

    /**
     * Reports the choice first; on agreement consent is stored so later starts skip the privacy
     * page, then the init request runs. On refusal init finishes with -1 and no request is sent.
     */
    public void onPrivacyResult(boolean agreed) {
        if (callback != null) callback.onProtocolEnd(agreed);
        if (agreed) {
            tokenMgr.setPrivacyAgreed();
            doInit();
        } else {
            if (callback != null) callback.onInitFinished(-1, "用户拒绝隐私协议");
        }
    }

    /**
     * Login is followed by phone binding, then realname, then sub-account; the page-done handlers
     * below continue that chain.
     */
    public void onLoginComplete() {
        checkPhoneBind();
    }

    /** Phone binding done - move to realname check */
    public void onBindPhoneDone() {
        // The realname step requests user info again to decide whether its page is needed.
        showRealname();
    }

    /** Realname done - move to sub-account check */
    public void onRealnameDone() {
        // Goes straight to the sub-account page without rechecking realname status.
        showSubAccount();
    }

    /**
     * Confirming the auto-login tip runs the same binding, realname and sub-account chain as a
     * fresh login.
     */
    public void onAutoLoginConfirmed() {
        onLoginComplete();
    }

    /**
     * Clears the client token, stored session, account id and sub-token before the login page
     * opens, so the old session is not reused.
     */
    public void onAutoLoginCancelled() {
        api.setToken(null);
        tokenMgr.clear();
        currentAccountId = null;
        flowSubToken = null;
        openLoginPage();
    }

    public void onFlowComplete() {
        // The greeting reads the stored player name.
        Toast.makeText(ctx, "欢迎回来，" + getPlayerName(), Toast.LENGTH_SHORT).show();
        // The window is built only when none exists and init config is present; the main-thread
        // post checks again because the activity may finish, or another post may create the
        // window, before it runs.
        if (mFloatWindow == null && currentActivity != null && config != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (mFloatWindow == null && currentActivity != null && !currentActivity.isFinishing()) {
                    mFloatWindow = new SdkHemaSecureBridge_FloatWindow(currentActivity, config);
                    mFloatWindow.show();
                }
            });
        }
        if (callback != null) {
            callback.onFlowComplete();
        }
        // The announcement popup opens with auto=1, after the host callback has run.
        showGamePopup();
    }

    /**
     * Unlike logout, clears the session locally without calling the server, reports logout code 0
     * at once and opens the login page.
     */
    public void onLogoutAndRelogin() {
        if (mFloatWindow != null) { mFloatWindow.hide(); mFloatWindow = null; }
        api.setToken(null);
        tokenMgr.clear();
        currentAccountId = null;
        flowSubToken = null;
        if (callback != null) {
            callback.onLogoutFinished(0, "已退出");
        }
        showLoginPage();
    }

    public void onUpRole(SdkHemaSecureBridge_RoleData data) {
        HashMap<String, Object> params = new HashMap<>();
        // Game id falls back to 1 when init config is missing or has no positive id, whereas
        // createRecharge and getUserInfo send 0 in that case.
        int resolvedGameId = (config != null && config.gameId > 0) ? config.gameId : 1;
        Log.d("SdkHemaSecureBridge_Init", "onUpRole type=" + data.uploadType + " gameId=" + resolvedGameId + " roleName=" + data.roleName);
        params.put("game_id", resolvedGameId);
        params.put("server_id", data.serverId);
        params.put("server_name", data.serverName);
        params.put("role_id", data.roleId);
        params.put("role_name", data.roleName);
        params.put("level", data.roleLevel);
        params.put("combat_power", data.fightingCapacity);
        params.put("vip_level", data.roleVip);
        params.put("device_model", SdkHemaSecureBridge_DeviceInfo.getDeviceModel());
        params.put("os_version", SdkHemaSecureBridge_DeviceInfo.getOsVersion());
        params.put("device_id", SdkHemaSecureBridge_DeviceInfo.getDeviceId(ctx));
        params.put("sdk_version", VERSION);
        params.put("channel_id", channelId);
        params.put("login_ip", SdkHemaSecureBridge_DeviceInfo.getLocalIp());
        params.put("device_mac", SdkHemaSecureBridge_DeviceInfo.getMac(ctx));
        params.put("device_adid", SdkHemaSecureBridge_DeviceInfo.getAdid(ctx));
        params.put("device_imei", SdkHemaSecureBridge_DeviceInfo.getImei(ctx));
        params.put("device_oaid", SdkHemaSecureBridge_DeviceInfo.getOaid(ctx));
        params.put("guild_id", guildId);
        params.put("promote_org_id", promoteOrgId);
        // upload_type is sent as the enum constant's name.
        params.put("upload_type", data.uploadType.name());
        api.post("/api/sdk/push_character", params, new SdkHemaSecureBridge_ApiClient.Callback() {
            @Override
            public void onSuccess(int code, String msg, String dataJson) {
                // Success and failure both pass the code and message unchanged to
                // onUpRoleFinished.
                if (callback != null) callback.onUpRoleFinished(code, msg);
            }
            @Override
            public void onFail(int code, String msg) {
                if (callback != null) callback.onUpRoleFinished(code, msg);
            }
        });
    }

    public void payReport(double amount) {
        Log.i("SdkHemaBridge", "payReport stub: " + amount);
    }

    // 打开隐私协议页面
    public void showPrivacyPage() {
        // Needs init to have set the context; the application context starts the page, which is
        // why NEW_TASK is added.
        if (ctx == null) return;
        Intent i = new Intent(ctx, SdkHemaSecureBridge_PrivacyActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }

    public void showGamePopupPage() {
        // Opens the announcement with auto=0, unlike the automatic open after the flow completes.
        showGamePopup(false);
    }

    public void exit() {
        // 退出确认弹窗，确认后登出并回到登录页
        Activity activity = currentActivity;
        // With a live resumed activity the user confirms first; without one, logout and the login
        // page follow at once.
        if (activity != null && !activity.isFinishing()) {
            // The dialog is built on the activity's UI thread, as Android requires for views.
            activity.runOnUiThread(() -> {
                new AlertDialog.Builder(activity)
                        .setTitle("退出游戏")
                        .setMessage("确定要退出游戏吗？")
                        .setPositiveButton("确定退出", (d, w) -> {
                            // Posting runs the logout after the click handler has returned.
                            new Handler(Looper.getMainLooper()).post(this::onLogoutAndRelogin);
                        })
                        .setNegativeButton("取消", null)
                        .show();
            });
        } else {
            onLogoutAndRelogin();
        }
    }

    public void showCustomerService() {
        // The H5 base comes from init config when present, else from server_url; the same choice
        // repeats for each H5 page below.
        String baseUrl = (config != null && config.h5Base != null) ? config.h5Base : serverUrl;
        openWebView(buildH5Url(baseUrl + "/sdk-h5/customer-service", appId), "客服中心");
    }

    public void showFloat(boolean show) {
        // Does nothing until onFlowComplete has created the window, or after a logout has removed
        // it.
        if (mFloatWindow == null) return;
        if (show) mFloatWindow.show(); else mFloatWindow.hide();
    }

    // ==================== 内部流程方法 ====================

    /** 拉取配置 -> 获取背景图 -> 显示启动页 */
    private void fetchConfig() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("app_id", appId);
        // Passes false as the extra argument, as the init, password-login, SMS-login and sms_code
        // requests do; the other requests use the overload without it.
        api.post("/api/sdk/config", params, false, new SdkHemaSecureBridge_ApiClient.Callback() {
            @Override
            public void onSuccess(int code, String msg, String data) {
                // Only code 0 continues to the splash; any other code or a transport failure ends
                // startup through onInitFinished.
                if (code == 0) {
                    try {
                        JsonObject resp = gson.fromJson(data, JsonObject.class);
                        // Each missing key falls back: server_url to bootstrapUrl, text fields to
                        // empty. A key present with JSON null makes getAsString throw, which is
                        // reported as a parse failure.
                        serverUrl = resp.has("server_url") ? resp.get("server_url").getAsString() : bootstrapUrl;
                        flowGameName = resp.has("game_name") ? resp.get("game_name").getAsString() : "";
                        flowLogoUrl = resp.has("game_logo") ? resp.get("game_logo").getAsString() : "";
                        flowShuSplashUrl = resp.has("shu_splash_url") ? resp.get("shu_splash_url").getAsString() : "";
                        flowHengSplashUrl = resp.has("heng_splash_url") ? resp.get("heng_splash_url").getAsString() : "";
                        flowPlatformLogo = resp.has("platform_logo") ? resp.get("platform_logo").getAsString() : "";
                        // Only orientation is checked for JSON null; when it is absent or null,
                        // the earlier value stays.
                        if (resp.has("orientation") && !resp.get("orientation").isJsonNull()) {
                            orientation = resp.get("orientation").getAsString();
                        }

                        // 预加载浮窗 logo
                        preloadFloatLogo();

                        // serverUrl was assigned above, so the preload's getBaseUrl already
                        // resolves relative paths against it even though the client switches only
                        // here.
                        api.setBaseUrl(serverUrl);
                        Log.d("SdkHemaSecureBridge_Init", "配置获取成功 server_url=" + serverUrl);
                        showSplash();
                    } catch (Exception e) {
                        if (callback != null)
                            callback.onInitFinished(-1, "配置解析失败");
                    }
                } else {
                    if (callback != null)
                        callback.onInitFinished(code, msg);
                }
            }
            @Override
            public void onFail(int code, String msg) {
                if (callback != null)
                    callback.onInitFinished(code, msg);
            }
        });
    }

    /**
     * 预加载浮窗 logo 到内存缓存。
     * 在拉取配置获取到 platform_logo 后调用。
     */
    private void preloadFloatLogo() {
        // 使用 flowPlatformLogo（浮窗专用字段），而非 flowLogoUrl（启动页 logo）
        String logoUrl = flowPlatformLogo;
        // An empty or missing logo means no download and no cached bitmap.
        if (logoUrl == null || logoUrl.isEmpty()) return;

        // 补全 URL
        if (!logoUrl.startsWith("http://") && !logoUrl.startsWith("https://")) {
            // Relative paths are joined with exactly one slash: "img/a.png" and "/img/a.png" on
            // base B both become B + "/img/a.png". Without a base the path is used as it is.
            String baseUrl = getBaseUrl();
            if (baseUrl != null && !baseUrl.isEmpty()) {
                logoUrl = baseUrl + (logoUrl.startsWith("/") ? "" : "/") + logoUrl;
            }
        }

        final String finalUrl = logoUrl;
        // The download runs on a separate thread because Android forbids network access on the
        // main thread; a failed or undecodable download leaves sCachedLogoBitmap unchanged.
        new Thread(() -> {
            try {
                java.io.InputStream is = new java.net.URL(finalUrl).openStream();
                Bitmap bmp = BitmapFactory.decodeStream(is);
                is.close();
                if (bmp != null) {
                    sCachedLogoBitmap = bmp;
                }
            } catch (Exception e) {
                // 预加载失败不影响启动
            }
        }).start();
    }

    private void showSplash() {
        // The same orientation decision is passed to the splash activity as is_landscape.
        boolean isLandscape = isLandscapeOrientation();
        String splashUrl;
        // Example: landscape with an empty heng URL uses the shu URL; if both are empty, an empty
        // string is sent.
        if (isLandscape) {
            // 横屏优先用heng，没有fallback到shu
            splashUrl = (flowHengSplashUrl != null && !flowHengSplashUrl.isEmpty())
                    ? flowHengSplashUrl : flowShuSplashUrl;
        } else {
            // 竖屏优先用shu，没有fallback到heng
            splashUrl = (flowShuSplashUrl != null && !flowShuSplashUrl.isEmpty())
                    ? flowShuSplashUrl : flowHengSplashUrl;
        }
        Intent i = new Intent(ctx, SdkHemaSecureBridge_SplashActivity.class);
        i.putExtra("splash_url", splashUrl);
        i.putExtra("is_landscape", isLandscape);
        i.putExtra("logo_url", flowLogoUrl);
        i.putExtra("game_name", flowGameName);
        // NEW_TASK is required because the application context, not an activity, starts the
        // splash.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }


    // 隐私协议：已同意则直接进入流程，否则弹出协议页面
    private void showPrivacy() {
        // Stored consent skips the page but still reports onProtocolEnd(true) before doInit, so
        // the host sees the same callback order either way.
        if (tokenMgr.hasAgreedPrivacy()) {
            if (callback != null) callback.onProtocolEnd(true);
            doInit();
        } else {
            Intent i = new Intent(ctx, SdkHemaSecureBridge_PrivacyActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        }
    }

    /** 协议同意后执行真正的初始化请求 */
    private void doInit() {
        // Sends app credentials, device data and the guild, promote and hume ids resolved during
        // init.
        HashMap<String, Object> params = new HashMap<>();
        params.put("app_id", appId);
        params.put("app_key", appKey);
        params.put("platform", "android");
        params.put("sdk_version", VERSION);
        params.put("device_model", SdkHemaSecureBridge_DeviceInfo.getDeviceModel());
        params.put("os_version", SdkHemaSecureBridge_DeviceInfo.getOsVersion());
        params.put("device_id", SdkHemaSecureBridge_DeviceInfo.getDeviceId(ctx));
        params.put("package_name", ctx.getPackageName());
        params.put("channel_id", channelId);
        params.put("guild_id", guildId);
        params.put("promote_org_id", promoteOrgId);
        // A null hume id is sent as an empty string.
        params.put("hume_channel_id", humeChannelId != null ? humeChannelId : "");

        api.post("/api/sdk/init", params, false, new SdkHemaSecureBridge_ApiClient.Callback() {
            @Override
            public void onSuccess(int code, String msg, String data) {
                if (code == 0) {
                    // Update guild/promote from server response
                    try {
                        // Ids from the server replace local ones only when positive, so 0 or a
                        // missing key keeps the packaged ids; parse errors here are ignored so the
                        // typed config still loads.
                        JsonObject g = gson.fromJson(data, JsonObject.class);
                        if (g.has("guild_id") && !g.get("guild_id").isJsonNull()) {
                            int serverGuildId = g.get("guild_id").getAsInt();
                            if (serverGuildId > 0) guildId = serverGuildId;
                        }
                        if (g.has("promote_org_id") && !g.get("promote_org_id").isJsonNull()) {
                            int serverPromoteOrgId = g.get("promote_org_id").getAsInt();
                            if (serverPromoteOrgId > 0) promoteOrgId = serverPromoteOrgId;
                        }
                    } catch (Exception ignored) {}
                    // The same data is parsed a second time into the typed config used for page
                    // bases, game ids, titles and the float window.
                    config = gson.fromJson(data, SdkHemaSecureBridge_Config.class);
                    // Update orientation from init config
                    if (config != null && config.orientation != null && !config.orientation.isEmpty()) {
                        orientation = config.orientation;
                    }
                    // initialized turns true before the host hears success; error codes and
                    // failures leave it unchanged.
                    initialized = true;
                    if (callback != null)
                        callback.onInitFinished(0, msg);
                } else {
                    if (callback != null)
                        callback.onInitFinished(code, msg);
                }
            }
            @Override
            public void onFail(int code, String msg) {
                if (callback != null)
                    callback.onInitFinished(code, msg);
            }
        });
    }

    private void doLogin() {
        // A stored token is checked with the server first; code 0 reports the stored user and
        // shows the auto-login tip, anything else opens the login page.
        String token = tokenMgr.getToken();
        Log.d("SdkHemaSecureBridge_Init", "doLogin token=" + (token != null ? "***" : "null"));
        if (token != null && !token.isEmpty()) {
            api.setToken(token);
            HashMap<String, Object> params = new HashMap<>();
            params.put("app_id", appId);
            api.post("/api/sdk/check_token", params, new SdkHemaSecureBridge_ApiClient.Callback() {
                @Override
                public void onSuccess(int code, String msg, String data) {
                    if (code == 0) {
                        // The reported user is built from storage, not from the check_token
                        // response body.
                        SdkHemaSecureBridge_UserData user = new SdkHemaSecureBridge_UserData();
                        user.accountId = tokenMgr.getAccountId();
                        currentAccountId = user.accountId;
                        user.playerName = tokenMgr.getPlayerName();
                        user.token = tokenMgr.getToken();
                        user.expireAt = tokenMgr.getExpireAt();
                        if (callback != null)
                            callback.onLoginFinished(0, msg, user);
                        // onLoginFinished fires before the tip; the flow then waits for
                        // onAutoLoginConfirmed or onAutoLoginCancelled.
                        showAutoLoginPage(user.playerName);
                    } else {
                        openLoginPage();
                    }
                }
                @Override
                public void onFail(int code, String msg) {
                    openLoginPage();
                }
            });
        } else {
            openLoginPage();
        }
    }

    /** 自动登录提示 */
    private void showAutoLoginPage(String playerName) {
        // The account id is captured now, while the tip appears 500 ms later on the main thread,
        // and only if a live activity is still resumed then.
        String accountId = getAccountId();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (currentActivity == null || currentActivity.isFinishing()) return;
            // 顶部显示当前登录账号信息
            SdkHemaSecureBridge_AutoLoginTip.show(currentActivity, accountId, playerName);
        }, 500);
    }

    /** 检查手机绑定，未绑定则打开绑定手机页 */
    private void checkPhoneBind() {
        // Any failure to read or parse user info skips binding and moves on to realname.
        getUserInfo(new SdkHemaSecureBridge_ApiClient.Callback() {
            @Override public void onSuccess(int code, String msg, String data) {
                try {
                    JsonObject info = gson.fromJson(data, JsonObject.class);
                    String phone = info.has("phone") ? info.get("phone").getAsString() : "";
                    // An empty phone or one containing the "****" mask counts as unbound and opens
                    // the bind page; for example "12****34" opens it, "1234" does not.
                    if (phone.isEmpty() || phone.contains("****")) {
                        String baseUrl = (config != null && config.h5Base != null) ? config.h5Base : serverUrl;
                        openWebView(buildH5Url(baseUrl + "/sdk-h5/bind-phone", appId), "绑定手机");
                    } else {
                        showRealname();
                    }
                } catch (Exception e) {
                    showRealname();
                }
            }
            @Override public void onFail(int code, String msg) {
                showRealname();
            }
        });
    }

    private void showRealname() {
        getUserInfo(new SdkHemaSecureBridge_ApiClient.Callback() {
            @Override public void onSuccess(int code, String msg, String data) {
                // Only is_realname exactly 1 skips the page; a missing key, any other number or
                // unparsable data opens realname, while a failed request skips straight to
                // sub-account.
                int isReal;
                try {
                    JsonObject info = gson.fromJson(data, JsonObject.class);
                    isReal = info.has("is_realname") ? info.get("is_realname").getAsInt() : 0;
                } catch (Exception e) {
                    isReal = 0;
                }
                if (isReal == 1) {
                    showSubAccount();
                } else {
                    String baseUrl = (config != null && config.h5Base != null) ? config.h5Base : serverUrl;
                    openWebView(buildH5Url(baseUrl + "/sdk-h5/realname", appId), "实名认证");
                }
            }
            @Override public void onFail(int code, String msg) {
                showSubAccount();
            }
        });
    }

    /** 子账户选择页 */
    private void showSubAccount() {
        // Opened unconditionally as the last page of the chain.
        String baseUrl = (config != null && config.h5Base != null) ? config.h5Base : serverUrl;
        openWebView(buildH5Url(baseUrl + "/sdk-h5/sub-account", appId), "选择角色");
    }

    /**
     * Opens the same page as openLoginPage; used after logout-and-relogin.
     */
    private void showLoginPage() {
        String baseUrl = (config != null && config.h5Base != null) ? config.h5Base : serverUrl;
        openWebView(buildH5Url(baseUrl + "/sdk-h5/login", appId), "账号登录");
    }

    /** Open H5 login page */
    private void openLoginPage() {
        // Used when no valid stored token exists, the token check fails, or auto-login is
        // cancelled.
        String baseUrl = (config != null && config.h5Base != null) ? config.h5Base : serverUrl;
        openWebView(buildH5Url(baseUrl + "/sdk-h5/login", appId), "账号登录");
    }

    private void showGamePopup() {
        showGamePopup(true);
    }

    /** 打开游戏公告弹窗 */
    private void showGamePopup(boolean autoOnce) {
        // Errors are only logged, so a popup failure does not stop onFlowComplete, which calls
        // this last.
        try {
            // Without a live resumed activity no popup is shown.
            if (currentActivity == null || currentActivity.isFinishing()) return;
            // Unlike the other pages, an empty h5Base also falls back to serverUrl.
            String baseUrl = (config != null && config.h5Base != null && !config.h5Base.isEmpty()) ? config.h5Base : serverUrl;
            // Game id is 0 while init config is missing.
            int gameId = config != null ? config.gameId : 0;
            String url = buildH5Url(baseUrl + "/sdk-h5/game-popup", appId)
                    + "&game_id=" + gameId + (autoOnce ? "&auto=1" : "&auto=0");
            Log.d("SdkHemaSecureBridge_Init", "公告弹窗 game_id=" + gameId);
            SdkHemaSecureBridge_WebViewHelper.showDeferred(currentActivity, url, "公告");
        } catch (Exception e) {
            Log.e("SdkHemaSecureBridge_Init", "showGamePopup failed:" + e.getMessage());
        }
    }

    // ── Callback ──
    public void setCallback(SdkHemaSecureBridge_Callback callback) {
        // Replaces any earlier callback; steps read this field when they report, so a change
        // applies from the next report on.
        this.callback = callback;
    }

    /** Check if SDK has been initialized */
    public boolean isInitialized() {
        return initialized;
    }

    /** Logout: clear token and local storage */
    public void logout() {
        // The local token, account id and sub-token are cleared whatever the server answers, and
        // the server's code is passed through.
        if (mFloatWindow != null) { mFloatWindow.hide(); mFloatWindow = null; }
        // The request still carries the old token, because the client token is cleared only in the
        // callbacks below.
        HashMap<String, Object> params = new HashMap<>();
        params.put("app_id", appId);
        api.post("/api/sdk/logout", params, new SdkHemaSecureBridge_ApiClient.Callback() {
            @Override
            public void onSuccess(int code, String msg, String data) {
                api.setToken(null);
                tokenMgr.clear();
                currentAccountId = null;
                flowSubToken = null;
                if (callback != null)
                    callback.onLogoutFinished(code, msg);
            }
            @Override
            public void onFail(int code, String msg) {
                api.setToken(null);
                tokenMgr.clear();
                currentAccountId = null;
                flowSubToken = null;
                if (callback != null)
                    callback.onLogoutFinished(code, msg);
            }
        });
    }

    // ==================== 登录相关 ====================

    /** Login with server-driven flow (auto/H5 login page) */
    public void login() {
        // Same path as start's later steps take: stored-token check first, then the H5 login page
        // if needed.
        doLogin();
    }

    /** Password login */
    public void loginPassword(String account, String password) {
        // Code 0 goes through handleLoginSuccess; any other code or a failure reports
        // onLoginFinished with a null user. The binding and realname chain is not started here.
        HashMap<String, Object> params = new HashMap<>();
        params.put("app_id", appId);
        params.put("account", account);
        params.put("password", password);
        params.put("channel_id", channelId);
        params.put("guild_id", guildId);
        params.put("promote_org_id", promoteOrgId);
        params.put("device_model", SdkHemaSecureBridge_DeviceInfo.getDeviceModel());
        params.put("os_version", SdkHemaSecureBridge_DeviceInfo.getOsVersion());
        params.put("device_id", SdkHemaSecureBridge_DeviceInfo.getDeviceId(ctx));
        params.put("sdk_version", VERSION);
        api.post("/api/sdk/login_password", params, false, new SdkHemaSecureBridge_ApiClient.Callback() {
            @Override
            public void onSuccess(int code, String msg, String data) {
                if (code == 0) {
                    handleLoginSuccess(data, msg);
                } else {
                    if (callback != null)
                        callback.onLoginFinished(code, msg, null);
                }
            }
            @Override
            public void onFail(int code, String msg) {
                if (callback != null)
                    callback.onLoginFinished(code, msg, null);
            }
        });
    }

    /**
     * The caller's callback receives the server answer directly; no field of this class changes.
     */
    public void realnameAuth(String realName, String idCard, SdkHemaSecureBridge_ApiClient.Callback cb) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("app_id", appId);
        params.put("real_name", realName);
        params.put("id_card", idCard);
        api.post("/api/sdk/realname_auth", params, cb);
    }

    /** 发送短信 */
    public void sendSmsCode(String phone, String scene) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("app_id", appId);
        params.put("phone", phone);
        // A null scene is sent as "login".
        params.put("scene", scene != null ? scene : "login");
        api.post("/api/sdk/sms_code", params, false, new SdkHemaSecureBridge_ApiClient.Callback() {
            @Override
            public void onSuccess(int code, String msg, String data) {
                // A reply with a nonzero code shows the server's message; code 0 shows nothing.
                if (code != 0) Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onFail(int code, String msg) {
                Toast.makeText(ctx, "验证码发送失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** SMS login */
    public void loginSms(String phone, String code) {
        // Same fields and outcome handling as loginPassword, with phone and code in place of
        // account and password.
        HashMap<String, Object> params = new HashMap<>();
        params.put("app_id", appId);
        params.put("phone", phone);
        params.put("code", code);
        params.put("channel_id", channelId);
        params.put("guild_id", guildId);
        params.put("promote_org_id", promoteOrgId);
        params.put("device_model", SdkHemaSecureBridge_DeviceInfo.getDeviceModel());
        params.put("os_version", SdkHemaSecureBridge_DeviceInfo.getOsVersion());
        params.put("device_id", SdkHemaSecureBridge_DeviceInfo.getDeviceId(ctx));
        params.put("sdk_version", VERSION);
        api.post("/api/sdk/login_sms", params, false, new SdkHemaSecureBridge_ApiClient.Callback() {
            @Override
            public void onSuccess(int code, String msg, String data) {
                if (code == 0) {
                    handleLoginSuccess(data, msg);
                } else {
                    if (callback != null)
                        callback.onLoginFinished(code, msg, null);
                }
            }
            @Override
            public void onFail(int code, String msg) {
                if (callback != null)
                    callback.onLoginFinished(code, msg, null);
            }
        });
    }

    /** Get player name */
    public String getPlayerName() {
        return tokenMgr.getPlayerName();
    }

    /** Check if user is logged in */
    public boolean isLoggedIn() {
        return tokenMgr.isLoggedIn();
    }

    // ==================== 充值支付接口 ====================

    /** 创建充值订单，成功后打开支付页 */
    public void createRecharge(SdkHemaSecureBridge_PayOrder pay) {
        // Code 0 stores the returned order_no on the order and opens the pay sheet; other codes
        // and failures set payResult to 3 and report through onPayFinished.
        HashMap<String, Object> params = new HashMap<>();
        params.put("app_id", appId);
        params.put("game_id", config != null ? config.gameId : 0);
        params.put("server_id", pay.serverId);
        params.put("role_id", pay.roleId);
        params.put("role_name", pay.roleName);
        params.put("server_name", pay.serverName);
        params.put("product_id", pay.productId);
        params.put("product_name", pay.productName);
        params.put("amount", pay.productPrice);
        params.put("pay_method", "web");
        // A missing ext_info is sent as an empty JSON object string.
        params.put("ext_info", pay.extInfo != null ? pay.extInfo : "{}");
        params.put("platform", "android");
        params.put("login_ip", SdkHemaSecureBridge_DeviceInfo.getLocalIp());
        params.put("device_mac", SdkHemaSecureBridge_DeviceInfo.getMac(ctx));
        params.put("device_adid", SdkHemaSecureBridge_DeviceInfo.getAdid(ctx));
        params.put("device_imei", SdkHemaSecureBridge_DeviceInfo.getImei(ctx));
        params.put("device_oaid", SdkHemaSecureBridge_DeviceInfo.getOaid(ctx));
        params.put("device_model", SdkHemaSecureBridge_DeviceInfo.getDeviceModel());
        api.post("/api/sdk/recharge_create", params, new SdkHemaSecureBridge_ApiClient.Callback() {
            @Override
            public void onSuccess(int code, String msg, String data) {
                if (code == 0) {
                    try {
                        JsonObject info = gson.fromJson(data, JsonObject.class);
                        // A missing order_no becomes empty, a parse error leaves orderNo as it
                        // was, and the pay page opens either way.
                        pay.orderNo = info.has("order_no") ? info.get("order_no").getAsString() : "";
                    } catch (Exception ignored) {}
                    openPayPage(pay);
                } else {
                    if (callback != null) {
                        pay.payResult = 3;
                        callback.onPayFinished(code, msg, pay);
                    }
                }
            }
            @Override
            public void onFail(int code, String msg) {
                pay.payResult = 3;
                if (callback != null)
                    callback.onPayFinished(code, msg, pay);
            }
        });
    }

    /** 打开支付底部弹窗 */
    private void openPayPage(SdkHemaSecureBridge_PayOrder pay) {
        try {
            String baseUrl = (config != null && config.h5Base != null) ? config.h5Base : serverUrl;
            String url = buildH5Url(baseUrl + "/sdk-h5/pay", appId);
            StringBuilder sb = new StringBuilder(url);
            // Values are URL-encoded as UTF-8; a null order number or name becomes empty and a
            // null price becomes "0".
            sb.append("&order_no=").append(URLEncoder.encode(pay.orderNo != null ? pay.orderNo : "", "UTF-8"));
            sb.append("&product_name=").append(URLEncoder.encode(pay.productName != null ? pay.productName : "", "UTF-8"));
            sb.append("&amount=").append(URLEncoder.encode(pay.productPrice != null ? pay.productPrice : "0", "UTF-8"));
            sb.append("&game_id=").append(config != null ? config.gameId : 0);
            Log.d("SdkHemaSecureBridge_Init", "openPayPage order_no=" + pay.orderNo);
            // The live activity is preferred as host; otherwise the application context is passed.
            Context openPayCtx = (currentActivity != null && !currentActivity.isFinishing()) ? currentActivity : ctx;
            // A server platform name, when set, replaces the default title.
            String openPayTitle = (config != null && config.platformName != null && !config.platformName.isEmpty())
                    ? config.platformName : "确认支付";
            SdkHemaSecureBridge_WebViewHelper.showBottomSheet(openPayCtx, sb.toString(), openPayTitle);
        } catch (Exception e) {
            Log.e("SdkHemaSecureBridge_Init", "openPayPage error: " + e.getMessage());
        }
    }

    /** 校验充值结果并回调 */
    public void verifyRecharge(String orderNo, String receipt, String transactionId, String payMethod) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("app_id", appId);
        params.put("order_no", orderNo);
        params.put("receipt", receipt);
        params.put("transaction_id", transactionId);
        params.put("pay_method", payMethod);
        // Both outcomes reach onPayFinished with a null order; the order number appears only in
        // the request.
        api.post("/api/sdk/recharge_verify", params, new SdkHemaSecureBridge_ApiClient.Callback() {
            @Override
            public void onSuccess(int code, String msg, String data) {
                if (callback != null)
                    callback.onPayFinished(code, msg, null);
            }
            @Override
            public void onFail(int code, String msg) {
                if (callback != null)
                    callback.onPayFinished(code, msg, null);
            }
        });
    }

    /** 获取用户信息 */
    public void getUserInfo(SdkHemaSecureBridge_ApiClient.Callback cb) {
        // Shared by checkPhoneBind and showRealname; game_id is 0 until init config exists.
        HashMap<String, Object> params = new HashMap<>();
        params.put("app_id", appId);
        params.put("game_id", config != null ? config.gameId : 0);
        api.post("/api/sdk/user_info", params, cb);
    }

    /** 保存登录结果并回调 */
    private void handleLoginSuccess(String jsonData, String msg) {
        // The session is saved only when the response carries a token, but onLoginFinished still
        // reports 0 with the parsed user, which is null when the data is empty.
        SdkHemaSecureBridge_UserData user = gson.fromJson(jsonData, SdkHemaSecureBridge_UserData.class);
        if (user != null && user.token != null) {
            api.setToken(user.token);
            // The client token is set before saving, so requests made from the host callback
            // already carry it.
            tokenMgr.saveToken(user.token, user.accountId, user.expireAt, user.playerName);
            currentAccountId = user.accountId;
        }
        if (callback != null)
            callback.onLoginFinished(0, msg, user);
    }

    // Read guild package config (Signing Block first, then assets)
    private void readGuildConfig(Application app) {
        // The signing block wins, and assets are read only when it yields no guild entry; the hume
        // channel is read afterwards whatever either returned.
        if (readGuildFromSigningBlock(app)) {
            Log.d("SdkHemaSecureBridge_Init", "公会配置来源: Signing Block");
        } else if (readGuildFromAssets(app)) {
            Log.d("SdkHemaSecureBridge_Init", "公会配置来源: assets");
        } else {
            Log.d("SdkHemaSecureBridge_Init", "无公会分包配置，使用默认值");
        }
        readHumeChannelFromSigningBlock(app);
    }

    /** assets方式读取公会配置 */
    private boolean readGuildFromAssets(Application app) {
        // Returns true whenever the file parses to an object, even with neither key; each present,
        // non-null key overwrites its field.
        try {
            java.io.InputStream is = app.getAssets().open("sdk_sec_bridge_guild.json");
            byte[] data = new byte[is.available()];
            is.read(data);
            is.close();
            String json = new String(data, "UTF-8");
            JsonObject obj = gson.fromJson(json, JsonObject.class);
            if (obj.has("promote_org_id") && !obj.get("promote_org_id").isJsonNull())
                promoteOrgId = obj.get("promote_org_id").getAsInt();
            if (obj.has("guild_id") && !obj.get("guild_id").isJsonNull())
                guildId = obj.get("guild_id").getAsInt();
            Log.d("SdkHemaSecureBridge_Init", "公会配置(assets): promoteOrgId=" + promoteOrgId + " guildId=" + guildId);
            return true;
        } catch (Exception e) {
            Log.d("SdkHemaSecureBridge_Init", "No guild config in assets: " + e.getMessage());
            return false;
        }
    }

    /** 从 APK Signature Block 读取公会配置 */
    private boolean readGuildFromSigningBlock(Application app) {
        try {
            // sourceDir is the installed APK's path on disk.
            String apkPath = app.getPackageManager().getApplicationInfo(
                    app.getPackageName(), 0).sourceDir;
            RandomAccessFile raf = new RandomAccessFile(apkPath, "r");
            long fileSize = raf.length();

            // Find EOCD (Central Directory signature)
            long eocdOffset = findEocd(raf, fileSize);
            // Without an end-of-central-directory record there is no block to read.
            if (eocdOffset < 0) { raf.close(); return false; }

            // Read CD offset from EOCD
            raf.seek(eocdOffset + 16);
            // In the ZIP format, bytes 16 to 19 of that record hold the central directory's start
            // offset.
            long cdOffset = readU32LE(raf);

            // Verify magic at cdOffset - 16
            raf.seek(cdOffset - 16);
            // A signing block ends right before the central directory with an 8-byte size and then
            // the 16-byte magic, so the magic sits at cdOffset - 16.
            byte[] magic = new byte[16];
            raf.readFully(magic);
            if (!Arrays.equals(magic, APK_SIG_BLOCK_MAGIC)) {
                raf.close(); return false;
            }

            // Read block size (trailing size field, 8 bytes before magic)
            raf.seek(cdOffset - 16 - 8);
            // This trailing size field holds the same value as the block's leading size field.
            long blockSize = readU64LE(raf);

            // Example: cdOffset 5000 and blockSize 1000 give 3976, and sigDataLen below is 5000 -
            // 16 - 3976 = 1008 bytes, ending right at the magic.
            long sigBlockStart = cdOffset - 16 - 8 - blockSize;
            raf.seek(sigBlockStart);

            int sigDataLen = (int)(cdOffset - 16 - sigBlockStart);
            byte[] sigData = new byte[sigDataLen];
            raf.readFully(sigData);

            // Locate the leading size field (equal to blockSize)
            for (int pos = 0; pos <= sigDataLen - 8; pos++) {
                // The first eight bytes equal to blockSize move sigBlockStart to that spot; in the
                // example a size field at 3992 is found at pos 16. With no match, sigBlockStart
                // stays where it was.
                long value = (sigData[pos] & 0xFFL)
                        | ((sigData[pos + 1] & 0xFFL) << 8)
                        | ((sigData[pos + 2] & 0xFFL) << 16)
                        | ((sigData[pos + 3] & 0xFFL) << 24)
                        | ((sigData[pos + 4] & 0xFFL) << 32)
                        | ((sigData[pos + 5] & 0xFFL) << 40)
                        | ((sigData[pos + 6] & 0xFFL) << 48)
                        | ((sigData[pos + 7] & 0xFFL) << 56);
                if (value == blockSize) {
                    sigBlockStart += pos;
                    break;
                }
            }

            // Scan pairs after the size field: U64 entry_size, U32 id, data[entry_size-4]
            raf.seek(sigBlockStart + 8);
            // Each pair is a 64-bit length, then a 32-bit id and length-minus-4 value bytes; the
            // walk ends at cdOffset - 28, before the trailing size and magic.
            while (raf.getFilePointer() < cdOffset - 28) {
                long entrySize = readU64LE(raf);
                int entryId = readU32LE(raf);
                int dataLen = (int)(entrySize - 4);
                // A negative length or one over 65536 ends the scan, so later pairs are not
                // visited.
                if (dataLen < 0 || dataLen > 65536) break;
                // Only the guild pair's value is read and parsed; other pairs are skipped by
                // seeking past their values.
                if (entryId == GUILD_BLOCK_ID) {
                    byte[] payload = new byte[dataLen];
                    raf.readFully(payload);
                    String json = new String(payload, "UTF-8");
                    JsonObject obj = gson.fromJson(json, JsonObject.class);
                    if (obj.has("promote_org_id") && !obj.get("promote_org_id").isJsonNull())
                        promoteOrgId = obj.get("promote_org_id").getAsInt();
                    if (obj.has("guild_id") && !obj.get("guild_id").isJsonNull())
                        guildId = obj.get("guild_id").getAsInt();
                    raf.close();
                    Log.d("SdkHemaSecureBridge_Init", "公会配置(SigningBlock): promoteOrgId=" + promoteOrgId + " guildId=" + guildId);
                    return true;
                }
                raf.seek(raf.getFilePointer() + dataLen);
            }
            raf.close();
        } catch (Exception e) {
            // Any I/O or parse error returns false, so readGuildConfig tries the assets file next.
            Log.d("SdkHemaSecureBridge_Init", "SigningBlock scan failed: " + e.getMessage());
        }
        return false;
    }

    /**
     * Uses the collected pair map rather than its own scan; a missing pair or parse error keeps
     * humeChannelId as it was, and the result is true only for a non-empty id.
     */
    private boolean readHumeChannelFromSigningBlock(Application app) {
        Map<Long, byte[]> pairs = readSigningBlockPairs(app);
        // The mask turns the negative int constant into the same unsigned long that
        // readSigningBlockPairs stores as the key.
        byte[] payload = pairs.get(HUME_CHANNEL_BLOCK_ID & 0xFFFFFFFFL);
        if (payload == null) return false;
        try {
            String json = new String(payload, "UTF-8");
            JsonObject obj = gson.fromJson(json, JsonObject.class);
            if (obj.has("hume_channel_id") && !obj.get("hume_channel_id").isJsonNull())
                humeChannelId = obj.get("hume_channel_id").getAsString();
            if (humeChannelId == null) humeChannelId = "";
            Log.d("SdkHemaSecureBridge_Init", "巨量渠道号(SigningBlock): humeChannelId=" + humeChannelId);
            return !humeChannelId.isEmpty();
        } catch (Exception e) {
            Log.d("SdkHemaSecureBridge_Init", "巨量渠道号解析失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * Walks the block the same way as readGuildFromSigningBlock but stores every pair in a map
     * keyed by the unsigned id, so a repeated id keeps its last value. An error returns the pairs
     * collected so far.
     */
    private Map<Long, byte[]> readSigningBlockPairs(Application app) {
        Map<Long, byte[]> result = new HashMap<>();
        try {
            String apkPath = app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).sourceDir;
            RandomAccessFile raf = new RandomAccessFile(apkPath, "r");
            long eocdOffset = findEocd(raf, raf.length());
            if (eocdOffset < 0) { raf.close(); return result; }
            raf.seek(eocdOffset + 16);
            long cdOffset = readU32LE(raf);
            raf.seek(cdOffset - 16);
            byte[] magic = new byte[16];
            raf.readFully(magic);
            if (!Arrays.equals(magic, APK_SIG_BLOCK_MAGIC)) { raf.close(); return result; }
            raf.seek(cdOffset - 16 - 8);
            long blockSize = readU64LE(raf);
            long sigBlockStart = cdOffset - 16 - 8 - blockSize;
            raf.seek(sigBlockStart);
            int sigDataLen = (int)(cdOffset - 16 - sigBlockStart);
            byte[] sigData = new byte[sigDataLen];
            raf.readFully(sigData);
            // Locate the leading size field (equal to blockSize)
            for (int pos = 0; pos <= sigDataLen - 8; pos++) {
                long value = (sigData[pos] & 0xFFL)
                        | ((sigData[pos + 1] & 0xFFL) << 8)
                        | ((sigData[pos + 2] & 0xFFL) << 16)
                        | ((sigData[pos + 3] & 0xFFL) << 24)
                        | ((sigData[pos + 4] & 0xFFL) << 32)
                        | ((sigData[pos + 5] & 0xFFL) << 40)
                        | ((sigData[pos + 6] & 0xFFL) << 48)
                        | ((sigData[pos + 7] & 0xFFL) << 56);
                if (value == blockSize) {
                    sigBlockStart += pos;
                    break;
                }
            }
            raf.seek(sigBlockStart + 8);
            while (raf.getFilePointer() < cdOffset - 28) {
                long entrySize = readU64LE(raf);
                int entryId = readU32LE(raf);
                int dataLen = (int)(entrySize - 4);
                if (dataLen < 0 || dataLen > 65536) break;
                byte[] payload = new byte[dataLen];
                raf.readFully(payload);
                // Masking keeps ids with the top bit set positive, matching the masked lookup
                // keys.
                result.put(entryId & 0xFFFFFFFFL, payload);
            }
            raf.close();
        } catch (Exception e) {
            Log.d("SdkHemaSecureBridge_Init", "SigningBlock scan: " + e.getMessage());
        }
        return result;
    }

    // ==================== APK Signature Block 读写辅助 ====================

    private static long findEocd(RandomAccessFile raf, long fileSize) throws IOException {
        // An end-of-central-directory record is 22 bytes plus a comment of at most 65535 bytes, so
        // the last 65557 bytes always contain it. Example: a 100-byte file reads all 100 bytes and
        // checks start positions 78 down to 0.
        long maxSearch = Math.min(fileSize, 65557);
        long start = fileSize - maxSearch;
        raf.seek(start);
        byte[] buf = new byte[(int)(fileSize - start)];
        raf.readFully(buf);
        for (int i = buf.length - 22; i >= 0; i--) {
            // Matches the record's four-byte signature; searching backwards returns the match
            // nearest the end of the file.
            if (buf[i] == 0x50 && buf[i+1] == 0x4B && buf[i+2] == 0x05 && buf[i+3] == 0x06) {
                return start + i;
            }
        }
        return -1;
    }

    private static int readU32LE(RandomAccessFile raf) throws IOException {
        // Builds an int from four bytes, lowest first, masking each to stop sign extension; bytes
        // 01 02 00 00 give 513, and a set top bit in the last byte gives a negative int.
        return (raf.readByte() & 0xFF)
             | ((raf.readByte() & 0xFF) << 8)
             | ((raf.readByte() & 0xFF) << 16)
             | ((raf.readByte() & 0xFF) << 24);
    }

    private static long readU64LE(RandomAccessFile raf) throws IOException {
        // Same for eight bytes into a long; the 0xFFL masks keep each byte unsigned before
        // shifting, so 08 followed by seven zero bytes gives 8.
        return (raf.readByte() & 0xFFL)
             | ((raf.readByte() & 0xFFL) << 8)
             | ((raf.readByte() & 0xFFL) << 16)
             | ((raf.readByte() & 0xFFL) << 24)
             | ((raf.readByte() & 0xFFL) << 32)
             | ((raf.readByte() & 0xFFL) << 40)
             | ((raf.readByte() & 0xFFL) << 48)
             | ((raf.readByte() & 0xFFL) << 56);
    }

    /** Get app ID */
    public String getAppId() {
        return appId;
    }

    /** Get base URL */
    public String getBaseUrl() {
        // Returns server_url once the config has been fetched, otherwise the bootstrap URL.
        return serverUrl != null ? serverUrl : bootstrapUrl;
    }

    /** Get callback */
    public SdkHemaSecureBridge_Callback getCallback() {
        return callback;
    }

    /** Get current config */
    public SdkHemaSecureBridge_Config getConfig() {
        return config;
    }

    /** Get context */
    public Context getContext() {
        return ctx;
    }

    /** Get current activity */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** Get Gson instance */
    public Gson getGson() {
        return gson;
    }

    /**
     * Returns the raw server value, possibly relative, not the completed URL used for preloading.
     */
    public String getPlatformLogo() {
        return flowPlatformLogo;
    }

    /** Get API client */
    public SdkHemaSecureBridge_ApiClient getApiClient() {
        return api;
    }

    /** Get token */
    public String getToken() {
        // Returns the stored game token, never the sub-token.
        return tokenMgr.getToken();
    }

    /** Get TokenManager */
    public SdkHemaSecureBridge_TokenManager getTokenManager() {
        return tokenMgr;
    }

    /** 打开自定义WebView页面 */
    public void openWebView(String url, String title) {
        // A live resumed activity hosts the page; otherwise the application context is used.
        Context displayCtx = currentActivity != null && !currentActivity.isFinishing()
                ? currentActivity : ctx;
        // 优先使用 SDK Config 的 platform_name（服务端配置）
        String displayTitle = (config != null && config.platformName != null && !config.platformName.isEmpty())
                ? config.platformName : title;
        Log.d("SdkHemaSecureBridge_Init", "openWebView title=" + displayTitle + " config.platformName=" + (config != null ? config.platformName : "null"));
        SdkHemaSecureBridge_WebViewHelper.show(displayCtx, url, displayTitle);
    }

    /** 优先返回子账号token，否则返回游戏token */
    public String getSubToken() {
        // An empty sub-token counts as unset.
        return (flowSubToken != null && !flowSubToken.isEmpty()) ? flowSubToken : tokenMgr.getToken();
    }

    // ==================== 账号/Token 管理 ====================

    /** 返回当前账号ID，未设置时取已保存的账号ID */
    public String getAccountId() {
        return currentAccountId != null ? currentAccountId : tokenMgr.getAccountId();
    }

    /** 设置当前账号ID */
    public void setAccountId(String accountId) {
        // Kept in memory only; logout, logout-and-relogin and a cancelled auto-login set it back
        // to null.
        this.currentAccountId = accountId;
    }

    /** Set sub-token */
    public void setSubToken(String token) {
        // Kept in memory only and cleared by the same three paths as the account id; getSubToken
        // prefers it over the stored token.
        this.flowSubToken = token;
    }

}
