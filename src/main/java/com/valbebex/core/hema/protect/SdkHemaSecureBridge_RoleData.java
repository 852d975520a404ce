/*
 * Mutable role record for reporting: server and role identity, level, power, VIP and profession as
 * strings, plus the event type and gender enums.
 */
package com.valbebex.core.hema.protect;

/**
 * 角色上报模型
 */
public class SdkHemaSecureBridge_RoleData {

    /** 上报类型，name() 作为 upload_type 发送 */
    public enum Event { create, online, levelUp, other }

    public enum Gender { male, female }

    public String serverId;
    public String serverName;
    public String roleId;
    public String roleName;
    public String roleLevel;
    public String fightingCapacity;
    public String roleVip;
    public String profession;
    public Event uploadType;
    public Gender gender;
}
