/*
 * Host-side receiver for SDK results: most methods carry a result code and message, and
 * MainActivity treats code 0 as success; login and pay also pass the user or order involved.
 */
package com.valbebex.core.hema.protect;

/**
 * SDK 回调接口 - 宿主实现，SDK 通过它上报各流程结果
 */
public interface SdkHemaSecureBridge_Callback {

    void onProtocolEnd(boolean agreed);

    void onInitFinished(int code, String msg);

    void onLoginFinished(int code, String msg, SdkHemaSecureBridge_UserData user);

    void onLogoutFinished(int code, String msg);

    void onUpRoleFinished(int code, String msg);

    void onPayFinished(int code, String msg, SdkHemaSecureBridge_PayOrder order);

    void onFlowComplete();
}
