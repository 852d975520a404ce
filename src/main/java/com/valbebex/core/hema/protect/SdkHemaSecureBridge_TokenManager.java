/*
 * Keeps the login session and the privacy-consent flag in the private SharedPreferences file
 * starsdk_prefs. saveToken and clear write or remove the four session keys in one edit, and the
 * getters read them back with null or 0 defaults. isLoggedIn derives the login state from the
 * token and its expiry. The consent flag has its own key, and clear leaves it in place.
 */
package com.valbebex.core.hema.protect;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Token 本地管理
 *  存储字段：token / account_id / expire_at / player_name
 */
public class SdkHemaSecureBridge_TokenManager {

    private static final String PREF_NAME = "starsdk_prefs";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_ACCOUNT_ID = "account_id";
    private static final String KEY_EXPIRE_AT = "expire_at";
    private static final String KEY_PLAYER_NAME = "player_name";

    private final SharedPreferences prefs;

    public SdkHemaSecureBridge_TokenManager(Context context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 保存 Token（commit 同步写盘）
     */
    public void saveToken(String token, String accountId, long expireAt, String playerName) {
        // commit writes to disk before returning, so the saved token survives even if the process
        // ends right after. SharedPreferences treats a null string value as removal of that key.
        prefs.edit()
                .putString(KEY_TOKEN, token)
                .putString(KEY_ACCOUNT_ID, accountId)
                .putLong(KEY_EXPIRE_AT, expireAt)
                .putString(KEY_PLAYER_NAME, playerName)
                .commit();
    }

    /**
     * 清除 Token（apply 异步写盘）
     */
    public void clear() {
        // apply updates the in-memory values at once and writes to disk later, so reads right
        // after this call already see the keys gone.
        prefs.edit()
                .remove(KEY_TOKEN)
                .remove(KEY_ACCOUNT_ID)
                .remove(KEY_EXPIRE_AT)
                .remove(KEY_PLAYER_NAME)
                .apply();
    }

    /**
     * 是否已登录（检查token是否存在且未过期）
     */
    public boolean isLoggedIn() {
        String token = getToken();
        if (token == null || token.isEmpty()) return false;
        long expire = getExpireAt();
        // expire_at is in seconds while currentTimeMillis is in milliseconds, hence the division;
        // 0 or a negative value means no expiry. Example: expire_at 1000 with the clock at 2000 s
        // gives false.
        if (expire > 0 && expire < System.currentTimeMillis() / 1000) return false;
        return true;
    }

    /**
     * 获取 Token
     */
    public String getToken() {
        return prefs.getString(KEY_TOKEN, null);
    }

    /**
     * 获取账号 ID
     */
    public String getAccountId() {
        return prefs.getString(KEY_ACCOUNT_ID, null);
    }

    /**
     * 获取 Token 过期时间（时间戳）
     */
    public long getExpireAt() {
        // Returns 0 when no expiry was saved, which isLoggedIn reads as no expiry.
        return prefs.getLong(KEY_EXPIRE_AT, 0);
    }

    /**
     * 获取游戏角色名
     */
    public String getPlayerName() {
        return prefs.getString(KEY_PLAYER_NAME, null);
    }

    /**
     * 标记用户已同意隐私政策（commit 同步写盘）
     */
    public void setPrivacyAgreed() {
        prefs.edit().putBoolean("privacy_agreed", true).commit();
    }

    /**
     * 检查用户是否已同意隐私政策
     */
    public boolean hasAgreedPrivacy() {
        return prefs.getBoolean("privacy_agreed", false);
    }

}
