/*
 * Gives the host app a static entry point to the SDK: each init overload fetches the bridge from
 * SdkHemaSecureBridge_Init.getInstance(), stores it in sBridge and initializes it with the
 * activity's Application. Every other method forwards to that stored bridge and does nothing, or
 * returns null, until an init call with a non-null activity has run. So init must come first, and
 * calls made earlier are silently dropped. The nested interfaces declare the result callbacks the
 * host can implement.
 */
package com.valbebex;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.valbebex.core.hema.protect.SdkHemaSecureBridge_ApiClient;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_Callback;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_Init;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_PayOrder;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_RoleData;

/**
 * SDK 代理类 - 供宿主App调用
 */
public class SdkHemaSecureProxy {

    /**
     * Null until an init overload succeeds, and every delegate checks it, so calls made too early
     * are ignored instead of throwing.
     */
    private static SdkHemaSecureBridge_Init sBridge;

    /**
     * 初始化SDK
     */
    public static void init(Activity activity, String appId, String appKey) {
        if (activity == null) return;
        // A null activity returns before this line and leaves any earlier bridge in place;
        // otherwise the bridge is given the Application context, not the activity itself.
        sBridge = SdkHemaSecureBridge_Init.getInstance();
        sBridge.init(activity.getApplication(), appId, appKey);
    }

    /**
     * 初始化SDK (带参数)
     */
    public static void init(Activity activity, String appId, String appKey,
                           String packageApp, int groupId) {
        if (activity == null) return;
        sBridge = SdkHemaSecureBridge_Init.getInstance();
        // The argument order differs from the three-argument overload: packageApp is passed before
        // appId and appKey, and groupId comes last.
        sBridge.init(activity.getApplication(), packageApp, appId, appKey, groupId);
    }

    /**
     * 获取Bridge实例
     */
    public static SdkHemaSecureBridge_Init getBridge() {
        // Returns null before init, so callers must check it before use.
        return sBridge;
    }

    /**
     * 获取SDK版本
     */
    public static String getSdkVersion() {
        return SdkHemaSecureBridge_Init.VERSION;
    }

    public static int getSdkVersionCode() {
        return SdkHemaSecureBridge_Init.VERSION_CODE;
    }

    // ========== 委托方法 ==========

    public static void login() {
        if (sBridge != null) sBridge.login();
    }

    public static void logout() {
        if (sBridge != null) sBridge.logout();
    }

    public static void exit() {
        if (sBridge != null) sBridge.exit();
    }

    public static void showFloat(boolean show) {
        if (sBridge != null) sBridge.showFloat(show);
    }

    public static void getUserInfo() {
        // The result is only written to the debug log with its code, msg and data; nothing is
        // handed back to the caller of this method.
        if (sBridge != null) sBridge.getUserInfo(new SdkHemaSecureBridge_ApiClient.Callback() {
            @Override
            public void onSuccess(int code, String msg, String data) {
                Log.d("SdkHemaSecureProxy", "getUserInfo code=" + code + " msg=" + msg + " data=" + data);
            }
            @Override
            public void onFail(int code, String msg) {
                Log.d("SdkHemaSecureProxy", "getUserInfo code=" + code + " msg=" + msg);
            }
        });
    }

    public static void createRecharge(SdkHemaSecureBridge_PayOrder order) {
        if (sBridge != null) sBridge.createRecharge(order);
    }

    public static void onUpRole(SdkHemaSecureBridge_RoleData roleData) {
        if (sBridge != null) sBridge.onUpRole(roleData);
    }

    public static void setCallback(SdkHemaSecureBridge_Callback callback) {
        if (sBridge != null) sBridge.setCallback(callback);
    }

    public static void start() {
        if (sBridge != null) sBridge.start();
    }

    public static void loginPassword(String username, String password) {
        if (sBridge != null) sBridge.loginPassword(username, password);
    }

    public static void sendSmsCode(String phone) {
        // The purpose argument is fixed to "login", so this proxy only requests login codes.
        if (sBridge != null) sBridge.sendSmsCode(phone, "login");
    }

    public static void loginSms(String phone, String code) {
        if (sBridge != null) sBridge.loginSms(phone, code);
    }

    public static void showCustomerService() {
        if (sBridge != null) sBridge.showCustomerService();
    }

    public static void payReport(double amount) {
        if (sBridge != null) sBridge.payReport(amount);
    }

    public static Context getContext() {
        // Null before init; otherwise whatever the bridge reports.
        return sBridge != null ? sBridge.getContext() : null;
    }

    public static Activity getCurrentActivity() {
        // Null before init, like getContext.
        return sBridge != null ? sBridge.getCurrentActivity() : null;
    }

    // ========== 回调接口 ==========

    public interface InitCallback {
        void onSuccess();
        void onFailed(String error);
    }

    public interface LoginCallback {
        void onSuccess(String userId, String token, String username);
        void onFailed(String error);
    }

    public interface SdkPayCallback {
        void onPaySuccess(String orderId);
        void onPayFailed(String error);
    }

    public interface RoleReportCallback {
        void onSuccess();
        void onFailed(String error);
    }

    public interface LogoutCallback {
        void onFinished();
    }

    public interface ExitCallback {
        void onConfirm();
    }
}
