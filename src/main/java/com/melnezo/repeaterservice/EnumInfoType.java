/*
 * Names the configuration items passed to CommonUtility.ReadConfig. Each item carries a fixed int
 * code, and valueOf(int) maps a code back to its constant.
 */
package com.melnezo.repeaterservice;

public enum EnumInfoType {
    RepeaterID(0),
    CommunityName(1),
    NetID(2),
    HolCount(3),
    CamCount(4),
    BridgeCount(5),
    IsTest(6);
    private int value = 0;

    private EnumInfoType(int value) {
        this.value = value;
    }

    public static EnumInfoType valueOf(int value) {    //    手写的从int到enum的转换函数
        switch (value) {
            case 0:
                return RepeaterID;
            case 1:
                return CommunityName;
            case 2:
                return NetID;
            case 3:
                return HolCount;
            case 4:
                return CamCount;
            case 5:
                return BridgeCount;
            case 6:
                return IsTest;
            default:
                // Any code outside 0 to 6 yields null, so callers must check the result before
                // using it.
                return null;
        }
    }

    public int value() {
        return this.value;
    }
}
