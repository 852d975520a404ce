/*
 * Gson-mapped model of the SDK configuration: the @SerializedName annotations map snake_case JSON
 * keys onto camelCase fields. Keys missing from the JSON leave Java defaults of 0, false or null,
 * so readers must handle null strings and objects.
 */
package com.valbebex.core.hema.protect;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * SDK配置模型
 */
public class SdkHemaSecureBridge_Config {

    @SerializedName("game_id")
    public int gameId;

    @SerializedName("game_name")
    public String gameName;

    @SerializedName("game_logo")
    public String gameLogo;

    @SerializedName("platform_name")
    public String platformName;

    @SerializedName("platform_logo")
    public String platformLogo;

    @SerializedName("agreement_url")
    public String agreementUrl;

    @SerializedName("privacy_url")
    public String privacyUrl;

    @SerializedName("h5_base")
    public String h5Base;

    @SerializedName("enable_recharge")
    public boolean enableRecharge;

    @SerializedName("enable_customer_service")
    public boolean enableCustomerService;

    @SerializedName("require_realname")
    public boolean requireRealname;

    @SerializedName("notice_url")
    public String noticeUrl;  // 公告链接

    @SerializedName("heng_splash_url")
    public String hengSplashUrl;  // 横屏闪屏图

    @SerializedName("shu_splash_url")
    public String shuSplashUrl;   // 竖屏闪屏图

    @SerializedName("theme_color")
    public String themeColor;

    @SerializedName("login_mode")
    public String loginMode;

    @SerializedName("orientation")
    public String orientation;

    @SerializedName("float_button")
    public FloatConfig floatButton;

    public static class FloatConfig {
        public boolean enabled;
        public String icon;
        public String color;
        public String position;
        public int size;
        /**
         * Null when the key is absent, not an empty list.
         */
        public List<FloatMenuItem> menuItems;
    }

    public static class FloatMenuItem {
        public String id;
        public String title;
        public String icon;
        public String type;
        public String url;
        public boolean enabled;
    }
}
