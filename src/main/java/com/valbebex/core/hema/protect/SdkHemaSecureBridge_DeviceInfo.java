/*
 * Reads device details from the Android platform and turns every missing value or read failure
 * into an empty string, so callers can send or join them without null checks. MAC, IMEI and OAID
 * always come back empty, and the advertising ID is the same value as the Android ID.
 */
package com.valbebex.core.hema.protect;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 设备信息：系统给出的值，系统不给时返回 ""（不返回 null，不抛异常）
 */
public class SdkHemaSecureBridge_DeviceInfo {

    public static String getDeviceModel() {
        return Build.MODEL != null ? Build.MODEL : "";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "";
    }

    /** Android ID */
    public static String getDeviceId(Context ctx) {
        // The settings lookup can throw, for example on a null Context, and the catch keeps the
        // empty-string contract.
        try {
            String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id != null ? id : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** 广告标识：使用同一个 Android ID */
    public static String getAdid(Context ctx) {
        return getDeviceId(ctx);
    }

    /** 第一个非回环的 IPv4 地址 */
    public static String getLocalIp() {
        try {
            // Interfaces and addresses are walked in the order the system lists them, so with
            // Wi-Fi and mobile both up the result depends on that order; loopback and IPv6
            // addresses are skipped.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /** Android 6.0 起系统不再向应用提供 MAC 地址 */
    public static String getMac(Context ctx) {
        return "";
    }

    /** IMEI 需要系统特权权限，普通应用拿不到 */
    public static String getImei(Context ctx) {
        return "";
    }

    /** OAID 只有手机厂商的服务能给出 */
    public static String getOaid(Context ctx) {
        return "";
    }
}
