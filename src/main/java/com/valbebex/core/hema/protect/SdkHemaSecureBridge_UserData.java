/*
 * Login result that Gson fills from snake_case keys; MainActivity copies token, accountId and
 * playerName into the game's login JSON.
 */
package com.valbebex.core.hema.protect;

import com.google.gson.annotations.SerializedName;

/**
 * 登录结果模型：服务端 data 与 H5 onLoginSuccess 的 JSON
 */
public class SdkHemaSecureBridge_UserData {

    @SerializedName("token")
    public String token;

    @SerializedName("account_id")
    public String accountId;

    @SerializedName("player_name")
    public String playerName;

    /** 过期时间（秒） */
    @SerializedName("expire_at")
    public long expireAt;
}
