/*
 * Mutable field bag for a payment order, handed back to the host in onPayFinished, where
 * MainActivity logs its payResult.
 */
package com.valbebex.core.hema.protect;

/**
 * 充值订单模型
 */
public class SdkHemaSecureBridge_PayOrder {
    public String productId;
    public String productName;
    /** 金额，如 "6.00" */
    public String productPrice;
    public String serverId;
    public String serverName;
    public String roleId;
    public String roleName;
    public String extInfo;
    public String orderNo;
    public int payResult;
}
