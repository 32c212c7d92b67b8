package com.melnezo.repeaterservice;

/**
 * These constants set no explicit codes, so any ordinal() value shifts if entries are inserted or
 * reordered. NULL is ordinal 0, and SetModuleFrqByConfig must stay last to keep the others'
 * ordinals.
 */
enum EnumOpType {
    NULL,
    InstallRepeater_SetModuleNetID,
    InstallRepeater_SetModuleFrq,
    CheckRepeaterFrqByNetID,
    /*获取摄像表命令*/
    GetCamDataWakeUp,
    GetCamDataCam,
    GetCamDataReturnImagePackage,
    GetCamDataGetLostPackage,

    /*读取摄像表设置命令*/
    GetCamParamWakeUp,
    GetCamParam,

    /*设置摄像表设置命令*/
    SetCamParamWakeUp,
    SetCamParam,

    /*获取数字表命令*/
    GetHolDataWakeUp,// 获取数字表信息,唤醒
    GetHolData,// 获取数字表信息

    /*控制阀门命令*/
    HolValveControlWakeUp,// 数字表控制唤醒
    HolValveControl,// 数字表控制

    /*冻结水命令*/
    FrozenCamWakeUp,// 摄像表冻结唤醒
    FrozenCamStart,// 摄像表开始冻结
    FrozenCamWakeUpSaveData,// 摄像表保存冻结唤醒
    GetCamDataReturnImageFrozen,// 获取摄像表冻结信息
    GetCamDataGetLostPackageFrozen,// 获取摄像表冻结丢失包信息

    /*批量查询数字表命令*/
    BatchHolWakeUp,// 批量查询数字表唤醒
    BatchHolStart,// 批量查询数字表开始

    /*带中继器查询数字表命令*/
    GetHolDataWakeUpBridge,
    GetHolDataByBridge,

    /*带中继器控制数字表命令*/
    HolValveControlWakeUpBridge,
    HolValveControlByBridge,

    /*带中继器获取摄像表命令*/
    GetCamDataWakeUpBridge,
    GetCamDataReturnImagePackageByBridge,

    /*带中继器批量获取数据表命令*/
    BatchHolWakeUpBridge,
    BatchHolStartBridge,

    /*带中继器冻结水命令*/
    FrozenCamWakeUpSaveDataByBridge,
    GetCamDataReturnImageFrozenByBridge,

    /*按配置设置模块频率命令*/
    SetModuleFrqByConfig
}
