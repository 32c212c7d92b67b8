package com.melnezo.repeaterservice;

/**
 * Frame templates and reply marks, as hex text.
 * LoRa module (never encrypted): "AFAF0000AF80" + command byte + length byte + data + checksum +
 * "0D0A", the checksum being the low byte of the sum of the bytes before it. The module answers
 * "AFAF0000AF00" + the same command byte + length + data (from char 16) + checksum + "0D0A".
 * Handset (through the module, not encrypted): "BFBF0000" + command byte + data + "0D0A".
 * Meters and bridges: the addressee NNNN, then the command; SendToClientBridge encrypts all but
 * NNNN. Their replies are one decrypted block: the sender's address, the reply mark, the data.
 */
class CmdClass {
    /*模块设置, 参数固定, 只填校验和CS*/
    static final String SetModuleCenter = "AFAF0000AF80120101CS0D0A";
    static final String SetModuleRFFactor = "AFAF0000AF800E010BCS0D0A";
    static final String SetModuleRFBW = "AFAF0000AF80100107CS0D0A";
    static final String SetModuleSleepTime = "AFAF0000AF801A0100CS0D0A";
    static final String SetModuleBreathTime = "AFAF0000AF801C0100CS0D0A";
    /*模块网络编号NN与频率FRQFRQ*/
    static final String SetModuleNetID = "AFAF0000AF801601NNCS0D0A";
    static final String SetModuleFrq = "AFAF0000AF800B03FRQFRQCS0D0A";
    static final String GetModuleStrength = "AFAF0000AF800C01009A0D0A";

    /*模块应答*/
    static final String GetModuleStrengthMark = "AFAF0000AF000C";
    static final String SetModuleFrqMark = "AFAF0000AF000B";
    // 参数查询(AFAF0000AF800A020000990D0A)的应答: 网络编号或频率
    static final String GetModuleNetIDMark = "AFAF0000AF000A01";
    static final String GetModuleFrqMark = "AFAF0000AF000A03";

    /*手持机: 安装帧为 标记 + 集中器编号(4) + 00 + 网络编号(2) + 小区名称(40) + 0D0A*/
    static final String HSCheckStrength = "BFBF0000C2000D0A";
    static final String HSInstallRepeaterMark = "BFBF0000C1";
    static final String SendStrengthToHS = "BFBF0000C3RR0D0A";
    static final String SendFrqSuccessToHS = "BFBF0000C4000D0A";

    /*摄像表*/
    static final String SerialWakeUpCam = "NNNNA1";
    static final String SerialWakeUpCamMark = "A15A";
    static final String SerialCam = "NNNNA2";
    static final String SerialCamMark = "A25A";
    static final String SerialGetImagePackage = "NNNNA3PP";
    static final String SerialGetCamParam = "NNNNA4";
    static final String SerialGetCamParamMark = "A45A";
    static final String SerialSetCamParam = "NNNNA5HHLL";
    static final String SerialSetCamParamMark = "A55A";

    /*数字表*/
    static final String SerialWakeUpHol = "NNNND1";
    static final String SerialWakeUpHolMark = "D15A";
    static final String SerialGetHolData = "NNNND2";
    static final String SerialGetHolDataMark = "D25A";
    static final String SerialHolValveControl = "NNNND3CC";
    static final String SerialHolValveControlMark = "D35A";

    /*中继器: NNNN为中继器, CCCC为其下的采集器*/
    static final String SerialWakeUpBridge = "NNNNB1";
    static final String SerialWakeUpBridgeMark = "B15A";
    static final String SerialGetHolDataByBridge = "NNNNB2CCCC";
    static final String SerialGetHolDataByBridgeMark = "B2CCCC";
    static final String SerialHolValveControlByBridge = "NNNNB3CCCCD3CC";
    static final String SerialHolValveControlByBridgeMark = "B3CCCC";
    static final String SerialGetImagePackageByBridge = "NNNNB4CCCC";

    /*至服务器的进度帧*/
    static final String SendCamProgress = "FAFA0000RRRRRR96PP0F0F";
    static final String SendBatchHolProgress = "FAFA0000RRRRRR75PP0F0F";
    static final String SendFrozenCamProgress = "FAFA0000RRRRRR95PP0F0F";
}
