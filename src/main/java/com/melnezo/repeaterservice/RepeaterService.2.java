package com.melnezo.repeaterservice;
import android.app.Service;
import android.media.SoundPool;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Android Service that runs multi-step exchanges with nodes over the serial module, directly or
 * through a bridge, and reports results to the server with CommonUtility.SendTcpCmd. Only one
 * operation is tracked at a time, in OpType, and its completion is signalled by clearing
 * needReceiveSerialData and the repeater busy flag.
 */
public class RepeaterService extends Service {

    /**
     * Set when lost-package chunks arrive during a frozen transfer.
     */
    boolean GetLostPackageFrozenSuccess;
    /**
     * Set when lost-package chunks arrive during a direct transfer.
     */
    boolean GetLostPackageSuccess;
    /**
     * Each handle lets the reply branch interrupt the retry loop of the stage that reply ends. The
     * handle is set to null once interrupted.
     */
    Thread SerialCamThread;
    Thread SerialGetCamParamThread;
    Thread SerialGetHolDataByBridgeThread;
    Thread SerialGetHolDataThread;
    Thread SerialGetImagePackageByBridgeThread;
    Thread SerialGetImagePackageThread;
    Thread SerialHolValveControlByBridgeThread;
    Thread SerialHolValveControlThread;
    Thread SerialSetCamParamThread;
    Thread SerialWakeUpBridgeThread_BatchHol;
    Thread SerialWakeUpBridgeThread_Cam;
    Thread SerialWakeUpBridgeThread_FrozenCam;
    Thread SerialWakeUpBridgeThread_Hol;
    Thread SerialWakeUpBridgeThread_HolValve;
    Thread SerialWakeUpCamThread;
    Thread SerialWakeUpHolThread;
    /**
     * Watcher threads that wait for an end frame or a timeout before the buffered image is
     * processed.
     */
    Thread StartProcessImageDataByBridgeThread;
    Thread StartProcessImageDataFrozenByBridgeThread;
    Thread StartProcessImageDataFrozenThread;
    Thread StartProcessImageDataThread;
    /**
     * bridgeID, nodeID and month are hex text that is parsed with radix 16 wherever it is shown in
     * logs or stored.
     */
    String bridgeID;
    String month;
    String nodeID;
    /**
     * Time of the last chunk that counts toward the image timeout. Watchers compare it with the
     * current time against timeOutSerial.
     */
    Date recPackageTime;
    private SoundPool soundPoolCompleted;
    private SoundPool soundPoolConnected;
    String strCamHeight;
    /**
     * strRssi and strVolt are two hex characters each and are placed directly into result frames.
     */
    String strRssi;
    String strVolt;
    /**
     * Passed as the delay argument to every send in this class.
     */
    int sleepTime = 200;
    /**
     * Holds an EnumOpType name and is compared with equals. The NULL name means no operation is
     * waiting for a reply.
     */
    private String OpType = EnumOpType.NULL.name();
    /**
     * Gates the OpType dispatch. Set to false when an operation completes or fails, together with
     * releasing busy.
     */
    private boolean needReceiveSerialData = false;
    /**
     * Collects image chunks for the current transfer. It is replaced at the start of each
     * transfer, and watchers read it on every pass.
     */
    StringBuilder sbCamImageData = new StringBuilder();
    /**
     * End frame of a direct image transfer: FA48, then any run of characters with no FA in it,
     * then FB. "FA4801FB" matches. "FA48FA01FB" does not, because the FA right after FA48 stops
     * the run.
     */
    Pattern patternEnd = Pattern.compile("FA48(((?!FA).)*)FB");
    /**
     * End frame of a bridged image transfer: FE48, then a run with no FA in it, then FD.
     */
    Pattern patternEndByBridge = Pattern.compile("FE48(((?!FA).)*)FD");
    /**
     * Wake-up try budget, reset to 3 before the batch moves to its next node.
     */
    int wakeUpTryCount = 3;
    /**
     * Delays are in milliseconds and apply between retries: 10 s for direct nodes, 20 s for
     * bridged reads, 30 s for bridged valve control, and 120 s for bridged image requests.
     */
    int wakeUpClientDelay = 10000;
    int wakeUpBridgeDelayForGetHol = 20000;
    int wakeUpBridgeDelayForHolValveControl = 30000;
    int wakeUpBridgeDelayForGetCamDataReturnImagePackage = 120000;
    /**
     * An image transfer is treated as finished when no counted chunk has arrived for this many
     * milliseconds.
     */
    int timeOutSerial = 10000;
    /**
     * True while a watcher is running for the current transfer.
     */
    boolean timeOutSerialThreadIsRun = false;
    /**
     * Put into the CC slot of valve commands.
     */
    String valveControlKey = "";
    /**
     * Retry budgets, reset to 3 when a stage starts and decremented once per send. Direct hol and
     * camera stages share holCmdIsExecTryCount and camCmdIsExecTryCount.
     */
    int holCmdIsExecTryCount = 3;
    int holBridgeCmdIsExecTryCount = 3;
    int camCmdIsExecTryCount = 3;
    int camBridgeCmdIsExecTryCount = 3;

/**
 * Handles one chunk of serial text. First a marker chain handles module and HS commands. Then,
 * while an operation is waiting for data, the chunk is dispatched on OpType; that check follows
 * the chain rather than replacing it, so one chunk can be handled by both. Each stage reacts to
 * its reply the same way: it interrupts the stage's retry thread, moves OpType to the next stage,
 * resets the try counter, and starts the next retry thread. Errors inside a branch are logged and
 * never rethrown.
 */
private void parseSerialReceive(String receiveData){
    try{
        if (receiveData.contains(CmdClass.HSCheckStrength)) {
            try{
                boolean repeaterIsBusy;
                synchronized(CommonUtility.lockRepeaterIsBusy)
                {
                    repeaterIsBusy = CommonUtility.RepeaterIsBusy;
                }
                // Busy is read under lockRepeaterIsBusy and then set. While the repeater is busy,
                // a strength request is dropped with no reply. The flag set here is cleared in the
                // GetModuleStrengthMark branch.
                if (!repeaterIsBusy) {
                    CommonUtility.SetRepeaterIsBusy(true);
                    // SoundPool.play with sound id 1, full left and right volume, priority 0, no
                    // loop and normal rate.
                    soundPoolConnected.play(1, 1, 1, 0, 0, 1);
                    CommonUtility.UpdateActivity("LoraReceive:强度检测" + CmdClass.HSCheckStrength);
                    SendToModule(CmdClass.GetModuleStrength,sleepTime);
                }
            }
            catch (Exception ex)
            {
                CommonUtility.SetLog("HSCheckStrength " + ex.getMessage());
            }
        }
        else if (receiveData.contains(CmdClass.GetModuleStrengthMark)) {
            try {
                String strength = "00";
                // Strength is the two hex characters at 16-18. A reply shorter than 18 characters
                // reports "00".
                if (receiveData.length() < 18) {
                    strength = "00";
                } else {
                    strength = receiveData.substring(16, 18);
                }

                CommonUtility.UpdateActivity("LoraSend:强度检测" + CmdClass.SendStrengthToHS.replace("RR", strength));
                SendToHS(CmdClass.SendStrengthToHS.replace("RR", strength));
                // Busy stays set while an operation is still waiting for serial data, so a
                // strength check can't release that operation's flag.
                if(!needReceiveSerialData) {
                    CommonUtility.SetRepeaterIsBusy(false);
                }
            }
            catch (Exception ex)
            {
                CommonUtility.SetLog("GetModuleStrengthMark " + ex.getMessage());
            }
        }
        else if (receiveData.contains(CmdClass.SetModuleFrqMark)) {
            // A frequency reply only acts on the OpType that asked for it. With any other OpType
            // it changes nothing.
            if (OpType.equals(EnumOpType.CheckRepeaterFrqByNetID.name())) {
                OpType = EnumOpType.NULL.name();
            }
            else if (OpType.equals(EnumOpType.InstallRepeater_SetModuleFrq.name())) {
                try
                {
                    SendToHS(CmdClass.SendFrqSuccessToHS);
                    soundPoolCompleted.play(1, 1, 1, 0, 0, 1);
                    CommonUtility.UpdateActivity("Result:成功");
                    OpType = EnumOpType.NULL.name();
                }
                catch (Exception ex)
                {
                    CommonUtility.SetLog("InstallRepeater_SetModuleFrq " + ex.getMessage());
                }
            }
            else if (OpType.equals(EnumOpType.SetModuleFrqByConfig.name())) {
                soundPoolCompleted.play(1, 1, 1, 0, 0, 1);
                OpType = EnumOpType.NULL.name();
            }

        }
        else if (receiveData.contains(CmdClass.HSInstallRepeaterMark)) {
            try
            {
                // The four hex digits at 10-14 become a five-digit, zero-padded decimal: "0064"
                // becomes 100 and then "00100". The largest value, FFFF = 65535, still fits.
                String RepeaterID = String.format("%05d", Integer.valueOf(receiveData.substring(10, 14), 16));
                CommonUtility.UpdateActivity("RepeaterID:" + RepeaterID);
                CommonUtility.WriteConfig(EnumInfoType.RepeaterID, RepeaterID);
            }
            catch (Exception ex)
            {
                CommonUtility.SetLog("WriteConfig_RepeaterID " + ex.getMessage());
            }
            try
            {
                CommonUtility.UpdateActivity("CamCount:0");
                CommonUtility.WriteConfig(EnumInfoType.CamCount, "0");
            }
            catch (Exception ex)
            {
                CommonUtility.SetLog("WriteConfig_CamCount " + ex.getMessage());
            }
            try
            {
                CommonUtility.UpdateActivity("HolCount:0");
                CommonUtility.WriteConfig(EnumInfoType.HolCount, "0");
            }
            catch (Exception ex)
            {
                CommonUtility.SetLog("WriteConfig_HolCount " + ex.getMessage());
            }
            try
            {
                CommonUtility.UpdateActivity("BridgeCount:0");
                CommonUtility.WriteConfig(EnumInfoType.BridgeCount, "0");
            }
            catch (Exception ex)
            {
                CommonUtility.SetLog("WriteConfig_BridgeCount " + ex.getMessage());
            }
            try {
                String NetID = receiveData.substring(16, 18);
                // The NetID command checksum is NetID + 676, kept to one byte. NetID "01" gives
                // 677 % 256 = 165, sent as "A5".
                int cs = Integer.valueOf(NetID, 16) + 676;
                cs = cs % 256;
                String cmd = CmdClass.SetModuleNetID.replace("NN", NetID).replace("CS", Integer.toHexString(cs).toUpperCase());
                // Later in this same branch the frequency step replaces this with
                // InstallRepeater_SetModuleFrq, as long as that step gets far enough.
                OpType = EnumOpType.InstallRepeater_SetModuleNetID.name();
                SendToModule(cmd,sleepTime);
            }
            catch (Exception ex)
            {
                CommonUtility.SetLog("WriteConfig_SetModuleNetID " + ex.getMessage());
            }
            try
            {
                // Characters 18 to 58 (40 characters) hold the encoded community name. A shorter
                // chunk throws, and only this step is logged.
                String CommunityName = CommonUtility.DecodeUnicode(receiveData.substring(18, 58));
                CommonUtility.UpdateActivity("CommunityName:" + CommunityName);
                CommonUtility.WriteConfig(EnumInfoType.CommunityName, CommunityName);
            }
            catch (Exception ex)
            {
                CommonUtility.SetLog("WriteConfig_CommunityName " + ex.getMessage());
            }
            int intNetID = 0;
            try
            {
                // The NetID is stored in decimal: "0A" is written as "10". The same two characters
                // drive the frequency computed below.
                intNetID = Integer.valueOf(receiveData.substring(16, 18), 16);
                CommonUtility.UpdateActivity("NetID:" + intNetID);
                CommonUtility.WriteConfig(EnumInfoType.NetID, intNetID + "");
            }
            catch (Exception ex)
            {
                CommonUtility.SetLog("WriteConfig_NetID " + ex.getMessage());
            }
            try
            {
                intNetID = Integer.valueOf(receiveData.substring(16, 18), 16);
                // Module frequency register: (420 + NetID) MHz in steps of 61.035 Hz, as three hex bytes
                double frqValue = (intNetID + 420) * 1000000;
                frqValue = frqValue / 61.035;
                String frqStr = Integer.toHexString((int)Math.round(frqValue)).toUpperCase();
                // For NetIDs 00 to FF the rounded value runs from 0x690012 to 0xA8C01C, so the hex
                // string is already six digits and this padding leaves it unchanged. The three
                // slices below take characters 0-2, 2-4 and 4-6, so they need exactly six digits.
                if (frqStr.length() % 2 > 0) {
                    frqStr = "0" + frqStr;
                }

                String frq1 = frqStr.substring(0, 2);
                String frq2 = frqStr.substring(2, 4);
                String frq3 = frqStr.substring(4, 6);
                // The checksum is 667 plus the three frequency bytes, kept to one byte. For
                // 0x694012 that is 105 + 667 + 64 + 18 = 854, and 854 % 256 = 86, sent as "56".
                int cs = Integer.valueOf(frq1, 16) + 667 + Integer.valueOf(frq2, 16) + Integer.valueOf(frq3, 16);
                int cs1 = cs % 256;
                // The hex text put in place of FRQFRQ and CS has no letter S or R, so replacing
                // FRQFRQ first can't disturb the CS slot.
                String cmd = CmdClass.SetModuleFrq.replace("FRQFRQ", frqStr).replace("CS", Integer.toHexString(cs1).toUpperCase());
                OpType = EnumOpType.InstallRepeater_SetModuleFrq.name();
                SendToModule(cmd,sleepTime);
            }
            catch (Exception ex)
            {
                CommonUtility.SetLog("WriteConfig_SetModuleFrq " + ex.getMessage());
            }

        }
        else if (receiveData.contains(CmdClass.GetModuleNetIDMark)) {
            CommonUtility.UpdateActivity("HolCount:" + receiveData.substring(16, 18));
        }
        else if (receiveData.contains(CmdClass.GetModuleFrqMark)) {
            CommonUtility.UpdateActivity("BridgeCount:" + receiveData.substring(16, 22));
        }
            // Replies to a running operation are dispatched by the current OpType
            if (needReceiveSerialData) {
                if (OpType.equals(EnumOpType.GetCamDataWakeUp.name())) {
                    if (receiveData.contains(CmdClass.SerialWakeUpCamMark)) {
                        try
                        {
                            if (SerialWakeUpCamThread != null)
                            {
                                SerialWakeUpCamThread.interrupt();
                                SerialWakeUpCamThread = null;
                            }
                            // The volt value is the two characters at 8-10. A reply shorter than
                            // 12 characters reports "00".
                            if(receiveData.length() < 12){
                                strVolt = "00";
                            }
                            else {
                                strVolt = receiveData.substring(8, 10);
                            }
                            // OpType moves on before the retry thread starts, so the next reply is
                            // matched against the photo stage.
                            OpType = EnumOpType.GetCamDataCam.name();
                            // camCmdIsExecTryCount is shared by all direct camera stages, so each
                            // stage resets it to 3 before starting its thread.
                            camCmdIsExecTryCount = 3;
                            // Retry loop used by every stage: decrement the counter, send, then
                            // wait wakeUpClientDelay (10000 ms). That allows up to 3 sends over
                            // about 30 s. The reply branch interrupts the thread to stop the
                            // retries. If the counter has reached zero when the loop exits, the
                            // failure report below runs.
                            SerialCamThread = new Thread(new Runnable() {
                                public void run() {
                                    while (!Thread.interrupted()) {
                                        if(camCmdIsExecTryCount <= 0)
                                        {
                                            break;
                                        }
                                        camCmdIsExecTryCount--;
                                        // nodeID is hex text; logs show it in decimal, so "00FF"
                                        // appears as 255.
                                        CommonUtility.UpdateActivity("LoraSend:启动采集器" + Integer.valueOf(nodeID, 16) + "拍照");
                                        SendToClientBridge(CmdClass.SerialCam.replace("NNNN", nodeID),sleepTime);
                                        try {
                                            Thread.sleep(wakeUpClientDelay);
                                        } catch (InterruptedException e) {
                                            break;
                                        }
                                    }
                                    // Failure frame, all as hex text: FAFA0000, HexRepeaterID, 92,
                                    // nodeID, cc, month, strVolt, 0F0F. Clearing
                                    // needReceiveSerialData and busy ends the operation.
                                    if(camCmdIsExecTryCount<=0){
                                        String cc = "02";
                                        String errorMsg = CommonUtility.RepeaterID + " " + Integer.valueOf(nodeID, 16) + " 92 " + cc;
                                        CommonUtility.WriteError(errorMsg);
                                        String data = "FAFA0000" + CommonUtility.HexRepeaterID + "92" + nodeID + cc + month + strVolt + "0F0F";
                                        CommonUtility.SendTcpCmd(data);
                                        needReceiveSerialData = false;
                                        CommonUtility.SetRepeaterIsBusy(false);
                                    }
                                }
                            });
                            SerialCamThread.start();
                        }
                        catch (Exception ex)
                        {
                            CommonUtility.SetLog("SerialWakeUpCamMark_SerialCam " + ex.getMessage());
                        }
                    }
                }
                else if (OpType.equals(EnumOpType.GetCamDataCam.name()))
                {
                    if (receiveData.contains(CmdClass.SerialCamMark)) {
                        try
                        {
                            if (SerialCamThread != null)
                            {
                                SerialCamThread.interrupt();
                                SerialCamThread = null;
                            }
                            CommonUtility.UpdateActivity("LoraReceive:采集器" + Integer.valueOf(nodeID, 16) + "拍照成功");
                            OpType = EnumOpType.GetCamDataReturnImagePackage.name();
                            camCmdIsExecTryCount = 3;
                            // A fresh buffer for each transfer keeps chunks from an earlier image
                            // out of this one.
                            sbCamImageData = new StringBuilder();
                            SerialGetImagePackageThread = new Thread(new Runnable() {
                                public void run() {
                                    while (!Thread.interrupted()) {
                                        if(camCmdIsExecTryCount <= 0)
                                        {
                                            break;
                                        }
                                        camCmdIsExecTryCount--;
                                        CommonUtility.UpdateActivity("LoraSend:开始获取采集器" + Integer.valueOf(nodeID, 16) + "图片");
                                        SendToClientBridge(CmdClass.SerialGetImagePackage.replace("NNNN", nodeID).replace("PP", "AA"),sleepTime);
                                        try {
                                            Thread.sleep(wakeUpClientDelay);
                                        } catch (InterruptedException e) {
                                            break;
                                        }
                                    }
                                    if(camCmdIsExecTryCount<=0){
                                        String cc = "02";
                                        String data = "FAFA0000" + CommonUtility.HexRepeaterID + "92" + nodeID + cc + month + strVolt + "0F0F";
                                        CommonUtility.SendTcpCmd(data);
                                        needReceiveSerialData = false;
                                        CommonUtility.SetRepeaterIsBusy(false);
                                    }
                                }
                            });
                            SerialGetImagePackageThread.start();
                        }
                        catch (Exception ex)
                        {
                            CommonUtility.SetLog("GetCamDataCam_SerialGetImagePackage " + ex.getMessage());
                        }
                    }
                }
                else if (OpType.equals(EnumOpType.GetCamDataReturnImagePackage.name()))
                {
                    try
                    {
                        // In this state any chunk counts as the image reply and stops the request
                        // retries.
                        if (SerialGetImagePackageThread != null)
                        {
                            SerialGetImagePackageThread.interrupt();
                            SerialGetImagePackageThread = null;
                        }
                        // Every chunk is buffered, with or without a marker, so the watcher sees
                        // the whole stream and the end frame can span chunks.
                        sbCamImageData.append(receiveData);
                        // This must be set before the watcher starts, because the watcher reads
                        // recPackageTime on its first pass. Every chunk moves the 10 s timeout
                        // forward.
                        recPackageTime = new Date();
                        int ind = receiveData.indexOf("FA");
                        if (ind > -1)
                        {
                            // When a marker is followed by a second FA ("FAFA...") no progress is
                            // sent. Otherwise the two characters after FA are the progress, so
                            // "FA32" reports "32". If the marker sits within the last three
                            // characters, substring throws, the catch below logs it, and this
                            // chunk starts no watcher.
                            String strTest = receiveData.substring(ind + 2, ind + 4);
                            if(!strTest.equals("FA")) {
                                CommonUtility.CamProgress = receiveData.substring(ind + 2, ind + 4);
                                // A progress of "00" is sent to the server as "FF".
                                if(CommonUtility.CamProgress.equals("00"))
                                {
                                    CommonUtility.CamProgress = "FF";
                                }
                                String percentCmd = CmdClass.SendCamProgress.replace("RRRRRR", CommonUtility.HexRepeaterID).replace("PP", CommonUtility.CamProgress);
                                CommonUtility.UpdateActivity("LoraReceive:从采集器 " + Integer.valueOf(nodeID, 16) + " " + percentCmd);
                                CommonUtility.SendTcpCmd(percentCmd);
                                CommonUtility.UpdateActivity("TcpSend:至服务器 " + percentCmd);
                            }
                        }
                        // One watcher per transfer: once the flag is set, later chunks of the same
                        // transfer don't start another.
                        if (!timeOutSerialThreadIsRun)
                        {
                            timeOutSerialThreadIsRun = true;
                            // Watcher for a direct transfer. Every 1000 ms it looks for the end
                            // frame in the buffer. It also stops after timeOutSerial (10000 ms)
                            // with no new chunk. Either way it hands the buffer to
                            // processImageData once and the thread ends.
                            StartProcessImageDataThread = new Thread(new Runnable() {
                                public void run() {
                                    while (true) {
                                        String packageStr = sbCamImageData.toString();
                                        Matcher matcher = patternEnd.matcher(packageStr);
                                        if(matcher.find())
                                        {
                                            processImageData(packageStr);
                                            break;
                                        }

                                        Date dtNow = new Date();
                                        long diffTime = dtNow.getTime() - recPackageTime.getTime();
                                        if (diffTime > timeOutSerial)
                                        {
                                            processImageData(packageStr);
                                            break;
                                        }
                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                            break;
                                        }
                                    }
                                }
                            });
                            StartProcessImageDataThread.start();
                        }
                    }
                    catch (Exception ex)
                    {
                        CommonUtility.SetLog("SendCamProgress_StartProcessImageDataThread " + ex.getMessage());
                    }
                }
                else if (OpType.equals(EnumOpType.GetCamDataGetLostPackage.name()))
                {
                    try
                    {
                        // Marks that lost-package data arrived. The chunk is appended to the same
                        // buffer the first pass filled.
                        GetLostPackageSuccess = true;
                        sbCamImageData.append(receiveData);
                        if (receiveData.contains("FA"))
                        {
                            // The package number is characters 2-4 of the chunk, read as hex, so
                            // "FA0C..." is logged as package 12.
                            String packageNum = Integer.valueOf(receiveData.substring(2, 4), 16).toString();
                            CommonUtility.UpdateActivity("LoraReceive:收到采集器" + Integer.valueOf(nodeID, 16) + "图像包" + packageNum);
                        }
                    }
                    catch (Exception ex)
                    {
                        CommonUtility.SetLog("GetCamDataGetLostPackage " + ex.getMessage());
                    }
                }
                else if (OpType.equals(EnumOpType.GetCamDataWakeUpBridge.name()))
                {
                    if (receiveData.contains(CmdClass.SerialWakeUpBridgeMark)) {
                        try
                        {
                            if (SerialWakeUpBridgeThread_Cam != null)
                            {
                                SerialWakeUpBridgeThread_Cam.interrupt();
                                SerialWakeUpBridgeThread_Cam = null;
                            }
                            // In the bridge wake-up reply the volt value sits at 10-12.
                            strVolt = receiveData.substring(10, 12);
                            CommonUtility.UpdateActivity("LoraReceive:中继器" + Integer.valueOf(bridgeID, 16) + "唤醒成功");
                            OpType = EnumOpType.GetCamDataReturnImagePackageByBridge.name();
                            camCmdIsExecTryCount = 3;
                            sbCamImageData = new StringBuilder();
                            // The bridged image request is resent every 120000 ms, so three tries
                            // take about 6 minutes before the failure frame goes out.
                            SerialGetImagePackageByBridgeThread = new Thread(new Runnable() {
                                public void run() {
                                    while (!Thread.interrupted()) {
                                        if(camCmdIsExecTryCount <= 0)
                                        {
                                            break;
                                        }
                                        camCmdIsExecTryCount--;
                                        CommonUtility.UpdateActivity("LoraSend:开始通过中继器" + Integer.valueOf(bridgeID, 16) + "获取采集器" + Integer.valueOf(nodeID, 16) + "的图片");
                                        SendToClientBridge(CmdClass.SerialGetImagePackageByBridge.replace("NNNN", bridgeID).replace("CCCC", nodeID),sleepTime);
                                        try {
                                            Thread.sleep(wakeUpBridgeDelayForGetCamDataReturnImagePackage);
                                        } catch (InterruptedException e) {
                                            break;
                                        }
                                    }
                                    if(camCmdIsExecTryCount<=0){
                                        String cc = "02";
                                        String data = "FAFA0000" + CommonUtility.HexRepeaterID + "92" + nodeID + cc + month + strVolt + "0F0F";
                                        CommonUtility.SendTcpCmd(data);
                                        needReceiveSerialData = false;
                                        CommonUtility.SetRepeaterIsBusy(false);
                                    }
                                }
                            });
                            SerialGetImagePackageByBridgeThread.start();
                        }
                        catch (Exception ex)
                        {
                            CommonUtility.SetLog("SerialGetImagePackageByBridge " + ex.getMessage());
                        }
                    }
                }
                else if (OpType.equals(EnumOpType.GetCamDataReturnImagePackageByBridge.name()))
                {
                    try
                    {
                        if (SerialGetImagePackageByBridgeThread != null)
                        {
                            SerialGetImagePackageByBridgeThread.interrupt();
                            SerialGetImagePackageByBridgeThread = null;
                        }
                        sbCamImageData.append(receiveData);
                        // In bridged transfers only chunks that contain FE refresh recPackageTime
                        // and send progress. Chunks without FE are buffered but don't push the
                        // timeout back.
                        int ind = receiveData.indexOf("FE");
                        if (ind > -1)
                        {
                            // This is set before the watcher below starts, because the watcher
                            // reads it on its first pass.
                            recPackageTime = new Date();
                            CommonUtility.CamProgress = receiveData.substring(ind + 2, ind + 4);
                            if(CommonUtility.CamProgress.equals("00"))
                            {
                                CommonUtility.CamProgress = "FF";
                            }
                            String percentCmd = CmdClass.SendCamProgress.replace("RRRRRR", CommonUtility.HexRepeaterID).replace("PP", CommonUtility.CamProgress);
                            CommonUtility.UpdateActivity("LoraReceive:从采集器 " + Integer.valueOf(nodeID, 16) + " " + percentCmd);
                            CommonUtility.SendTcpCmd(percentCmd);
                            CommonUtility.UpdateActivity("TcpSend:至服务器 " + percentCmd);
                            if (!timeOutSerialThreadIsRun)
                            {
                                timeOutSerialThreadIsRun = true;
                                // Same watcher as the direct one, but it waits for
                                // patternEndByBridge and ends with processImageDataByBridge().
                                StartProcessImageDataByBridgeThread = new Thread(new Runnable() {
                                    public void run() {
                                        while (true) {
                                            String packageStr = sbCamImageData.toString();
                                            Matcher matcher = patternEndByBridge.matcher(packageStr);
                                            if(matcher.find())
                                            {
                                                processImageDataByBridge();
                                                break;
                                            }

                                            Date dtNow = new Date();
                                            long diffTime = dtNow.getTime() - recPackageTime.getTime();
                                            if (diffTime > timeOutSerial)
                                            {
                                                processImageDataByBridge();
                                                break;
                                            }

                                            try {
                                                Thread.sleep(1000);
                                            } catch (InterruptedException e) {
                                                break;
                                            }
                                        }
                                    }
                                });
                                StartProcessImageDataByBridgeThread.start();
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        CommonUtility.SetLog("SendCamProgress " + ex.getMessage());
                    }
                }
                else if (OpType.equals(EnumOpType.GetHolDataWakeUp.name()))
                {
                    try
                    {
                        if (receiveData.contains(CmdClass.SerialWakeUpHolMark)) {
                            if (SerialWakeUpHolThread != null)
                            {
                                SerialWakeUpHolThread.interrupt();
                                SerialWakeUpHolThread = null;
                            }
                            OpType = EnumOpType.GetHolData.name();
                            CommonUtility.UpdateActivity("LoraReceive:采集器" + Integer.valueOf(nodeID, 16) + "唤醒成功");
                            holCmdIsExecTryCount = 3;
                            // The read command is resent every 10000 ms, up to 3 times. After that
                            // a failure frame with a zero reading is sent and the operation is
                            // released.
                            SerialGetHolDataThread = new Thread(new Runnable() {
                                public void run() {
                                    while (!Thread.interrupted()) {
                                        if(holCmdIsExecTryCount <= 0)
                                        {
                                            break;
                                        }
                                        holCmdIsExecTryCount--;

                                        CommonUtility.UpdateActivity("LoraSend:启动采集器" + Integer.valueOf(nodeID, 16) + "获取数值");
                                        SendToClientBridge(CmdClass.SerialGetHolData.replace("NNNN", nodeID),sleepTime);
                                        try {
                                            Thread.sleep(wakeUpClientDelay);
                                        } catch (InterruptedException e) {
                                            break;
                                        }

                                    }
                                    if(holCmdIsExecTryCount<=0){
                                        CommonUtility.UpdateActivity("TcpSend:采集器唤醒失败");
                                        String cc = "01";
                                        String errorMsg = CommonUtility.RepeaterID + " " + Integer.valueOf(nodeID, 16) + " 72 " + cc;
                                        CommonUtility.WriteError(errorMsg);
                                        // Failure frame: 72, cc, eight zeros in place of the
                                        // reading, month, nodeID, then 0F0F.
                                        String data = "FAFA0000" + CommonUtility.HexRepeaterID + "72" + cc + "00000000" + month + nodeID + "0F0F";
                                        CommonUtility.SendTcpCmd(data);
                                        needReceiveSerialData = false;
                                        CommonUtility.SetRepeaterIsBusy(false);
                                        CommonUtility.UpdateActivity("Result:获取采集器模块地址为" + Integer.valueOf(nodeID, 16) + "的数据失败");
                                    }
                                }
                            });
                            SerialGetHolDataThread.start();
                        }
                    }
                    catch (Exception ex)
                    {
                        CommonUtility.SetLog("SerialWakeUpHolMark " + ex.getMessage());
                    }
                }
                else if (OpType.equals(EnumOpType.GetHolData.name()))
                {
                    if (receiveData.contains(CmdClass.SerialGetHolDataMark)) {
                        try
                        {
                            if (SerialGetHolDataThread != null)
                            {
                                SerialGetHolDataThread.interrupt();
                                SerialGetHolDataThread = null;
                            }
                            CommonUtility.UpdateActivity("LoraReceive:接收采集器" + Integer.valueOf(nodeID, 16) + "数据");

                            CommonUtility.UpdateActivity("TcpSend:发送数据到服务器");
                            String holData ="00000000";
                            // The reading is the eight hex characters at 14-22. A shorter reply is
                            // reported as "00000000".
                            if(receiveData.length() < 22){
                                holData = "00000000";
                            }
                            else{
                                holData = receiveData.substring(14, 22);
                            }
                            // Saved under the decimal node and month: nodeID "000A" and month "0C"
                            // are stored as "10" and "12".
                            CommonUtility.SaveFrozenData(Integer.valueOf(nodeID, 16).toString(), Integer.valueOf(month, 16).toString(), holData);
                            CommonUtility.UpdateActivity("Result:获取数字表模块地址为" + Integer.valueOf(nodeID, 16) + "  " + Integer.valueOf(month, 16) + "月 数据成功");
                            // Success frame: 7200, the eight-digit reading, month, nodeID, 0F0F.
                            String data = "FAFA0000" + CommonUtility.HexRepeaterID + "7200" + holData + month + nodeID + "0F0F";
                            CommonUtility.SendTcpCmd(data);
                            needReceiveSerialData = false;
                            CommonUtility.SetRepeaterIsBusy(false);
                        }
                        catch (Exception ex)
                        {
                            CommonUtility.SetLog("SerialGetHolDataMark " + ex.getMessage());
                        }
                    }
                }
                else if (OpType.equals(EnumOpType.GetHolDataWakeUpBridge.name()))
                {
                    try
                    {
                        if (receiveData.contains(CmdClass.SerialWakeUpBridgeMark)) {
                            OpType = EnumOpType.GetHolDataByBridge.name();
                            if (SerialWakeUpBridgeThread_Hol!=null)
                            {
                                SerialWakeUpBridgeThread_Hol.interrupt();
                                SerialWakeUpBridgeThread_Hol = null;
                            }
                            CommonUtility.UpdateActivity("LoraReceive:中继器" + Integer.valueOf(bridgeID, 16) + "唤醒成功");
                            holCmdIsExecTryCount = 3;
                            // Bridged reads wait wakeUpBridgeDelayForGetHol (20000 ms) between
                            // sends, about 60 s for three tries.
                            SerialGetHolDataByBridgeThread = new Thread(new Runnable() {
                                public void run() {
                                    while (!Thread.interrupted()) {
                                        if(holCmdIsExecTryCount <= 0)
                                        {
                                            break;
                                        }
                                        holCmdIsExecTryCount--;

                                        CommonUtility.UpdateActivity("LoraSend:启动采集器" + Integer.valueOf(nodeID, 16) + "获取数值");
                                        SendToClientBridge(CmdClass.SerialGetHolDataByBridge.replace("NNNN", bridgeID).replace("CCCC", nodeID),sleepTime);
                                        try {
                                            Thread.sleep(wakeUpBridgeDelayForGetHol);
                                        } catch (InterruptedException e) {
                                            break;
                                        }
                                    }
                                    if(holCmdIsExecTryCount <= 0){
                                        CommonUtility.UpdateActivity("Result:中继器" + Integer.valueOf(bridgeID, 16) + "获取数据失败");
                                        String data = "FAFA0000" + CommonUtility.HexRepeaterID + "720000000000" + month + nodeID + "0F0F";
                                        CommonUtility.SendTcpCmd(data);
                                        needReceiveSerialData = false;
                                        CommonUtility.SetRepeaterIsBusy(false);
                                    }
                                }
                            });
                            SerialGetHolDataByBridgeThread.start();
                        }
                    }
                    catch (Exception ex)
                    {
                        CommonUtility.SetLog("SerialGetHolDataByBridge " + ex.getMessage());
                    }
                }
                else if (OpType.equals(EnumOpType.GetHolDataByBridge.name()))
                {
                    try
                    {
                        // CCCC in the mark is replaced with nodeID, so only a reply for this node
                        // ends the stage.
                        if (receiveData.contains(CmdClass.SerialGetHolDataByBridgeMark.replace("CCCC", nodeID))) {
                            if (SerialGetHolDataByBridgeThread!=null)
                            {
                                SerialGetHolDataByBridgeThread.interrupt();
                                SerialGetHolDataByBridgeThread = null;
                            }
                            CommonUtility.UpdateActivity("LoraReceive:接收中继器" + Integer.valueOf(bridgeID, 16) + "中转采集器" + Integer.valueOf(nodeID, 16) + "的数据");

                            CommonUtility.UpdateActivity("TcpSend:发送数据到服务器");
                            String holData="00000000";
                            if(receiveData.length() < 22) {
                                holData = "00000000";
                            }
                            else if(receiveData.substring(10, 12).equals("AA"))
                            {
                                holData = receiveData.substring(14, 22);
                            }else{
                                holData = "00000000";
                            }
                            CommonUtility.SaveFrozenData(Integer.valueOf(nodeID, 16).toString(), Integer.valueOf(month, 16).toString(), holData);
                            CommonUtility.UpdateActivity("Result:获取数字表模块地址为" + Integer.valueOf(nodeID, 16) + "  " + Integer.valueOf(month, 16) + "月 数据成功");
                            String data = "FAFA0000" + CommonUtility.HexRepeaterID + "7200" + holData + month + nodeID + "0F0F";
                            CommonUtility.SendTcpCmd(data);
                            needReceiveSerialData = false;
                            CommonUtility.SetRepeaterIsBusy(false);
                        }
                    }
                    catch (Exception ex)
                    {
                        CommonUtility.SetLog("SerialGetHolDataByBridgeMark_SaveFrozenData " + ex.getMessage());
                    }
                }
                else if (OpType.equals(EnumOpType.HolValveControlWakeUp.name()))
                {
                    try
                    {
                        if (receiveData.contains(CmdClass.SerialWakeUpHolMark)) {
                            if (SerialWakeUpHolThread != null)
                            {
                                SerialWakeUpHolThread.interrupt();
                                SerialWakeUpHolThread = null;
                            }
                            // strRssi is "00" either way. Only the volt value at 8-10 comes from
                            // the reply, and only when the reply is at least 36 characters long.
                            if(receiveData.length() < 36){
                                strVolt = "00";
                                strRssi = "00";
                            }
                            else{
                                strVolt = receiveData.substring(8, 10);
                                strRssi = "00";
                            }
                            CommonUtility.UpdateActivity("LoraReceive:采集器" + Integer.valueOf(nodeID, 16) + "唤醒成功");
                            OpType = EnumOpType.HolValveControl.name();
                            holCmdIsExecTryCount = 3;
                            // The valve command carries valveControlKey in the CC slot and is
                            // resent every 10000 ms, up to 3 times.
                            SerialHolValveControlThread = new Thread(new Runnable() {
                                public void run() {
                                    while (!Thread.interrupted()) {
                                        if(holCmdIsExecTryCount <= 0)
                                        {
                                            break;
                                        }
                                        holCmdIsExecTryCount--;

                                        CommonUtility.UpdateActivity("LoraSend:向采集器" + Integer.valueOf(nodeID, 16) + "发送阀控指令");
                                        SendToClientBridge(CmdClass.SerialHolValveControl.replace("NNNN", nodeID).replace("CC", valveControlKey),sleepTime);
                                        try {
                                            Thread.sleep(wakeUpClientDelay);
                                        } catch (InterruptedException e) {
                                            break;
                                        }
                                    }
                                    if(holCmdIsExecTryCount <= 0){
                                        String cc = "01";
                                        String errorMsg = CommonUtility.RepeaterID + " " + Integer.valueOf(nodeID, 16) + " 71 " + cc;
                                        CommonUtility.WriteError(errorMsg);
                                        CommonUtility.UpdateActivity("TcpSend:采集器唤醒失败");
                                        String data = "FAFA0000" + CommonUtility.HexRepeaterID + "71CC0000" + Integer.valueOf(nodeID, 16) + "0F0F";
                                        CommonUtility.SendTcpCmd(data);
                                        needReceiveSerialData = false;
                                        CommonUtility.SetRepeaterIsBusy(false);
                                        CommonUtility.UpdateActivity("Result:采集器" + Integer.valueOf(nodeID, 16) + "阀控失败");
                                    }
                                }
                            });
                            SerialHolValveControlThread.start();
                        }
                    }
                    catch (Exception ex)
                    {
                        CommonUtility.SetLog("SerialHolValveControl " + ex.getMessage());
                    }
                }
                else if (OpType.equals(EnumOpType.HolValveControl.name()))
                {
                    try
                    {
                        if (receiveData.contains(CmdClass.SerialHolValveControlMark)) {
                            if (SerialHolValveControlThread!=null)
                            {
                                SerialHolValveControlThread.interrupt();
                                SerialHolValveControlThread = null;
                            }
                            String OpenOrClose="00";
                            if(receiveData.length() < 10){
                                OpenOrClose = "00";
                            }
                            else {
                                // The valve state is the two characters at 8-10. Shorter replies
                                // report "00".
                                OpenOrClose = receiveData.substring(8, 10);
                            }
                            CommonUtility.UpdateActivity("LoraReceive:接收采集器" + Integer.valueOf(nodeID, 16) + "阀控状态");
                            CommonUtility.UpdateActivity("Result:采集器" + Integer.valueOf(nodeID, 16) + "阀控指令执行成功");
                            // Success frame: 7100, valve state, strRssi, strVolt, nodeID, 0F0F.
                            String data2Sql = "FAFA0000" + CommonUtility.HexRepeaterID + "7100" + OpenOrClose + strRssi + strVolt + nodeID + "0F0F";
                            CommonUtility.SendTcpCmd(data2Sql);
                            CommonUtility.UpdateActivity("TcpSend:采集器" + Integer.valueOf(nodeID, 16) + "阀控指令执行成功");
                            // Reset so that a later operation doesn't report this node's values.
                            strVolt = "00";
                            strRssi = "00";
                            CommonUtility.SetRepeaterIsBusy(false);
                            needReceiveSerialData = false;
                            CommonUtility.SetRepeaterIsBusy(false);
                        }
                    }
                    catch (Exception ex)
                    {
                        CommonUtility.SetLog("SerialHolValveControlMark " + ex.getMessage());
                    }
                }
                else if (OpType.equals(EnumOpType.HolValveControlWakeUpBridge.name()))
                {
                    try
                    {
                        if (receiveData.contains(CmdClass.SerialWakeUpBridgeMark)) {
                            if (SerialWakeUpBridgeThread_HolValve!=null)
                            {
                                SerialWakeUpBridgeThread_HolValve.interrupt();
                                SerialWakeUpBridgeThread_HolValve = null;
                            }
                            CommonUtility.UpdateActivity("LoraReceive:采集器" + Integer.valueOf(nodeID, 16) + "对应的中继器" +  Integer.valueOf(bridgeID, 16) + "唤醒成功");
                            OpType = EnumOpType.HolValveControlByBridge.name();
                            holCmdIsExecTryCount = 3;
                            // Bridged valve commands wait 30000 ms between sends, about 90 s for
                            // three tries.
                            SerialHolValveControlByBridgeThread = new Thread(new Runnable() {
                                public void run() {
                                    while (!Thread.interrupted()) {
                                        if(holCmdIsExecTryCount <= 0)
                                        {
                                            break;
                                        }
                                        holCmdIsExecTryCount--;

                                        CommonUtility.UpdateActivity("LoraSend:向采集器" + Integer.valueOf(nodeID, 16) + "发送阀控指令");
                                        // CCCC has to be replaced before CC. Otherwise the
                                        // two-letter valveControlKey would be written into the
                                        // first half of the four-letter node slot.
                                        SendToClientBridge(CmdClass.SerialHolValveControlByBridge.replace("NNNN", bridgeID).replace("CCCC", nodeID).replace("CC", valveControlKey),sleepTime);
                                        try {
                                            Thread.sleep(wakeUpBridgeDelayForHolValveControl);
                                        } catch (InterruptedException e) {
                                            break;
                                        }
                                    }
                                    if(holCmdIsExecTryCount <= 0) {
                                        CommonUtility.UpdateActivity("Result:中继器" + Integer.valueOf(bridgeID, 16) +"唤醒失败");
                                        String data = "FAFA0000" + CommonUtility.HexRepeaterID + "710000000000" + month + nodeID + "0F0F";
                                        CommonUtility.SendTcpCmd(data);
                                        needReceiveSerialData = false;
                                        CommonUtility.SetRepeaterIsBusy(false);
                                    }
                                }
                            });
                            SerialHolValveControlByBridgeThread.start();
                        }
                    }
                    catch (Exception ex)
                    {
                        CommonUtility.SetLog("SerialHolValveControlByBridgeThread " + ex.getMessage());
                    }
                }
                else if (OpType.equals(EnumOpType.HolValveControlByBridge.name()))
                {
                    try
                    {
                        if (receiveData.contains(CmdClass.SerialHolValveControlByBridgeMark.replace("CCCC", nodeID))) {
                            if (SerialHolValveControlByBridgeThread!=null)
                            {
                                SerialHolValveControlByBridgeThread.interrupt();
                                SerialHolValveControlByBridgeThread = null;
                            }
                            String OpenOrClose="00";
                            if(receiveData.length() < 10){
                                OpenOrClose = "00";
                            }
                            else{
                                // Through a bridge the valve state is at 12-14 and the volt value
                                // at 14-16.
                                OpenOrClose = receiveData.substring(12, 14);
                            }
                            strRssi = "00";
                            strVolt = receiveData.substring(14, 16);
                            CommonUtility.UpdateActivity("LoraReceive:接收采集器" + Integer.valueOf(nodeID, 16) + "阀控状态");
                            CommonUtility.UpdateActivity("Result:采集器" + Integer.valueOf(nodeID, 16) + "阀控指令执行成功");
                            String data2Sql = "FAFA0000" + CommonUtility.HexRepeaterID + "7100" + OpenOrClose + strRssi + strVolt + nodeID + "0F0F";
                            CommonUtility.SendTcpCmd(data2Sql);
                            CommonUtility.UpdateActivity("TcpSend:采集器" + Integer.valueOf(nodeID, 16) + "阀控指令执行成功");
                            strVolt = "00";
                            strRssi = "00";
                            needReceiveSerialData = false;
                            CommonUtility.SetRepeaterIsBusy(false);
                        }
                    }
                    catch (Exception ex)
                    {
                        CommonUtility.SetLog("SerialHolValveControlByBridgeThread " + ex.getMessage());
                    }
                }
                else if (OpType.equals(EnumOpType.FrozenCamWakeUp.name()))
                {
                    try
                    {
                        if (receiveData.contains(CmdClass.SerialWakeUpCamMark)) {
                            if (SerialWakeUpCamThread != null)
                            {
                                SerialWakeUpCamThread.interrupt();
                                SerialWakeUpCamThread = null;
                            }
                            CommonUtility.UpdateActivity("LoraReceive:采集器" + Integer.valueOf(nodeID, 16) + "唤醒成功");
                            OpType = EnumOpType.FrozenCamStart.name();
                            camCmdIsExecTryCount = 3;
                            // Frozen camera run: the photo command is resent every 10000 ms, up to
                            // 3 times.
                            SerialCamThread = new Thread(new Runnable() {
                                public void run() {
                                    while (!Thread.interrupted()) {
                                        if(camCmdIsExecTryCount <= 0)
                                        {
                                            break;
                                        }
                                        camCmdIsExecTryCount--;
                                        CommonUtility.UpdateActivity("LoraSend:向采集器" + Integer.valueOf(nodeID, 16) + "发送拍照指令");
                                        SendToClientBridge(CmdClass.SerialCam.replace("NNNN", nodeID),sleepTime);
                                        try {
                                            Thread.sleep(wakeUpClientDelay);
                                        } catch (InterruptedException e) {
                                            break;
                                        }
                                    }
                                    // When the tries run out the run continues with
                                    // wakeUpCamFrozen(), just as it does on success. This path
                                    // sends no failure frame and leaves busy unchanged.
                                    if(camCmdIsExecTryCount <= 0) {
                                        CommonUtility.UpdateActivity("Result:采集器" + Integer.valueOf(nodeID, 16) + "拍照失败");
                                        wakeUpCamFrozen();
                                    }
                                }
                            });
                            SerialCamThread.start();
                        }
                    }
                    catch (Exception ex)
                    {
                        CommonUtility.SetLog("SerialWakeUpCamThread_SerialCam " + ex.getMessage());
                    }
                }
                else if (OpType.equals(EnumOpType.FrozenCamStart.name()))
                {
                    if (receiveData.contains(CmdClass.SerialCamMark)) {
                        try
                        {
                            if (SerialCamThread != null)
                            {
                                SerialCamThread.interrupt();
                                SerialCamThread = null;
                            }
                            CommonUtility.UpdateActivity("LoraReceive:采集器" + Integer.valueOf(nodeID, 16) + "拍照成功");
                            // The photo reply moves straight on to wakeUpCamFrozen(); busy and
                            // needReceiveSerialData are left set.
                            wakeUpCamFrozen();
                        }
                        catch (Exception ex)
                        {
                            CommonUtility.SetLog("SerialCamThread_wakeUpCamFrozen " + ex.getMessage());
                        }
                    }
                }
                else if (OpType.equals(EnumOpType.FrozenCamWakeUpSaveData.name()))
                {
                    try
                    {
                        if (receiveData.contains(CmdClass.SerialWakeUpCamMark)) {
                            if (SerialWakeUpCamThread != null)
                            {
                                SerialWakeUpCamThread.interrupt();
                                SerialWakeUpCamThread = null;
                            }
                            OpType = EnumOpType.GetCamDataReturnImageFrozen.name();
                            sbCamImageData = new StringBuilder();
                            camCmdIsExecTryCount = 3;
                            SerialGetImagePackageThread = new Thread(new Runnable() {
                                public void run() {
                                    while (!Thread.interrupted()) {
                                        if(camCmdIsExecTryCount <= 0)
                                        {
                                            break;
                                        }
                                        camCmdIsExecTryCount--;
                                        CommonUtility.UpdateActivity("LoraSend:开始获取采集器" + Integer.valueOf(nodeID, 16) + "图片");
                                        // Cleared on every send, so the first chunk of the
                                        // transfer that answers this request starts a new watcher.
                                        timeOutSerialThreadIsRun = false;
                                        SendToClientBridge(CmdClass.SerialGetImagePackage.replace("NNNN", nodeID).replace("PP", "AA"),sleepTime);
                                        try {
                                            Thread.sleep(wakeUpClientDelay);
                                        } catch (InterruptedException e) {
                                            break;
                                        }
                                    }
                                    if(camCmdIsExecTryCount <= 0){
                                        CommonUtility.UpdateActivity("Result:获取采集器" + Integer.valueOf(nodeID, 16) + "图片失败");
                                        // When the image requests run out the run continues with
                                        // wakeUpCamFrozenCamData().
                                        wakeUpCamFrozenCamData();
                                    }
                                }
                            });
                            SerialGetImagePackageThread.start();
                        }
                    }
                    catch (Exception ex)
                    {
                        CommonUtility.SetLog("SerialGetImagePackageThread " + ex.getMessage());
                    }
                }
                else if (OpType.equals(EnumOpType.GetCamDataReturnImageFrozen.name()))
                {
                    try
                    {
                        if (SerialGetImagePackageThread != null)
                        {
                            SerialGetImagePackageThread.interrupt();
                            SerialGetImagePackageThread = null;
                        }
                        sbCamImageData.append(receiveData);
                        recPackageTime = new Date();
                        // Here the two characters after the first FA are always taken as progress.
                        // No FAFA chunk is skipped in this state.
                        int ind = receiveData.indexOf("FA");
                        if (ind > -1)
                        {
                            CommonUtility.CamProgress = receiveData.substring(ind + 2, ind + 4);
                            if(CommonUtility.CamProgress.equals("00"))
                            {
                                CommonUtility.CamProgress = "FF";
                            }
                            String percentCmd = CmdClass.SendCamProgress.replace("RRRRRR", CommonUtility.HexRepeaterID).replace("PP", CommonUtility.CamProgress);
                            CommonUtility.UpdateActivity("LoraReceive:从采集器 " + Integer.valueOf(nodeID, 16) + " " + percentCmd);
                            CommonUtility.SendTcpCmd(percentCmd);
                            CommonUtility.UpdateActivity("TcpSend:发送单张进度至服务器 " + percentCmd);
                        }
                        if (!timeOutSerialThreadIsRun)
                        {
                            timeOutSerialThreadIsRun = true;
                            // Watcher for frozen direct transfers: same 1000 ms polling and 10000
                            // ms timeout, ending with processImageDataFrozen.
                            StartProcessImageDataFrozenThread = new Thread(new Runnable() {
                                public void run() {
                                    while (true) {
                                        String packageStr = sbCamImageData.toString();
                                        Matcher matcher = patternEnd.matcher(packageStr);
                                        if(matcher.find())
                                        {
                                            processImageDataFrozen(packageStr);
                                            break;
                                        }

                                        Date dtNow = new Date();
                                        long diffTime = dtNow.getTime() - recPackageTime.getTime();
                                        if (diffTime > timeOutSerial)
                                        {
                                            processImageDataFrozen(packageStr);
                                            break;
                                        }
                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                            break;
                                        }
                                    }
                                }
                            });
                            StartProcessImageDataFrozenThread.start();
                        }
                    }
                    catch (Exception ex)
                    {
                        CommonUtility.SetLog("SendCamProgress_StartProcessImageDataFrozenThread " + ex.getMessage());
                    }
                }
                else if (OpType.equals(EnumOpType.GetCamDataGetLostPackageFrozen.name()))
                {
                    try
                    {
                        GetLostPackageFrozenSuccess = true;
                        sbCamImageData.append(receiveData);
                        if (receiveData.contains("FA"))
                        {
                            String packageNum = Integer.valueOf(receiveData.substring(2, 4), 16).toString();
                            CommonUtility.UpdateActivity("LoraReceive:收到采集器" + Integer.valueOf(nodeID, 16) + "图像包" + packageNum);
                        }
                    }
                    catch (Exception ex)
                    {
                        CommonUtility.SetLog("GetLostPackageFrozenSuccess " + ex.getMessage());
                    }
                }
                else if (OpType.equals(EnumOpType.FrozenCamWakeUpSaveDataByBridge.name()))
                {
                    try
                    {
                        if (receiveData.contains(CmdClass.SerialWakeUpBridgeMark)) {
                            if (SerialWakeUpBridgeThread_FrozenCam != null)
                            {
                                SerialWakeUpBridgeThread_FrozenCam.interrupt();
                                SerialWakeUpBridgeThread_FrozenCam = null;
                            }
                            strVolt = "00";
                            CommonUtility.UpdateActivity("LoraReceive:中继器" + Integer.valueOf(bridgeID, 16) + "唤醒成功");
                            OpType = EnumOpType.GetCamDataReturnImageFrozenByBridge.name();
                            // Bridged frozen transfers count down camBridgeCmdIsExecTryCount,
                            // which is separate from the direct camera counter.
                            camBridgeCmdIsExecTryCount = 3;
                            // Cleared here so the first FE chunk of this bridged transfer starts
                            // its watcher.
                            timeOutSerialThreadIsRun = false;
                            sbCamImageData = new StringBuilder();
                            SerialGetImagePackageByBridgeThread = new Thread(new Runnable() {
                                public void run() {
                                    while (!Thread.interrupted()) {
                                        if(camBridgeCmdIsExecTryCount <= 0)
                                        {
                                            break;
                                        }
                                        camBridgeCmdIsExecTryCount--;
                                        CommonUtility.UpdateActivity("LoraSend:中继器" + Integer.valueOf(bridgeID, 16) + "获取采集器" + Integer.valueOf(nodeID, 16) + "的图片");
                                        SendToClientBridge(CmdClass.SerialGetImagePackageByBridge.replace("NNNN", bridgeID).replace("CCCC", nodeID),sleepTime);
                                        try {
                                            Thread.sleep(wakeUpBridgeDelayForGetCamDataReturnImagePackage);
                                        } catch (InterruptedException e) {
                                            break;
                                        }
                                    }
                                    // When the bridged image requests run out the run continues
                                    // with wakeUpCamFrozenCamData(), as the direct path does.
                                    if(camBridgeCmdIsExecTryCount <= 0){
                                        wakeUpCamFrozenCamData();
                                    }
                                }
                            });
                            SerialGetImagePackageByBridgeThread.start();
                        }
                    }
                    catch (Exception ex)
                    {
                        CommonUtility.SetLog("GetCamDataReturnImageFrozenByBridge " + ex.getMessage());
                    }
                }
                else if (OpType.equals(EnumOpType.GetCamDataReturnImageFrozenByBridge.name()))
                {
                    try
                    {
                        if (SerialGetImagePackageByBridgeThread != null)
                        {
                            SerialGetImagePackageByBridgeThread.interrupt();
                            SerialGetImagePackageByBridgeThread = null;
                        }
                        sbCamImageData.append(receiveData);
                        int ind = receiveData.indexOf("FE");
                        if (ind > -1)
                        {
                            recPackageTime = new Date();
                            CommonUtility.CamProgress = receiveData.substring(ind + 2, ind + 4);
                            if(CommonUtility.CamProgress.equals("00"))
                            {
                                CommonUtility.CamProgress = "FF";
                            }
                            String percentCmd = CmdClass.SendCamProgress.replace("RRRRRR", CommonUtility.HexRepeaterID).replace("PP", CommonUtility.CamProgress);
                            CommonUtility.UpdateActivity("LoraReceive:从采集器 " + Integer.valueOf(nodeID, 16) + " " + percentCmd);
                            CommonUtility.SendTcpCmd(percentCmd);
                            CommonUtility.UpdateActivity("TcpSend:至服务器 " + percentCmd);
                            if (!timeOutSerialThreadIsRun)
                            {
                                timeOutSerialThreadIsRun = true;
                                StartProcessImageDataFrozenByBridgeThread = new Thread(new Runnable() {
                                    public void run() {
                                        while (true) {
                                            String packageStr = sbCamImageData.toString();
                                            Matcher matcher = patternEndByBridge.matcher(packageStr);
                                            if(matcher.find())
                                            {
                                                processImageDataFrozenByBridge();
                                                break;
                                            }

                                            Date dtNow = new Date();
                                            long diffTime = dtNow.getTime() - recPackageTime.getTime();
                                            if (diffTime > timeOutSerial)
                                            {
                                                processImageDataFrozenByBridge();
                                                break;
                                            }
                                            try {
                                                Thread.sleep(1000);
                                            } catch (InterruptedException e) {
                                                break;
                                            }
                                        }
                                    }
                                });
                                StartProcessImageDataFrozenByBridgeThread.start();
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        CommonUtility.SetLog("StartProcessImageDataFrozenByBridgeThread " + ex.getMessage());
                    }
                }

                else if (OpType.equals(EnumOpType.BatchHolWakeUp.name()))
                {
                    if (receiveData.contains(CmdClass.SerialWakeUpHolMark)) {
                        try
                        {
                            if (SerialWakeUpHolThread != null)
                            {
                                SerialWakeUpHolThread.interrupt();
                                SerialWakeUpHolThread = null;
                            }
                            CommonUtility.UpdateActivity("LoraReceive:采集器" + Integer.valueOf(nodeID, 16) + "唤醒成功");
                            OpType = EnumOpType.BatchHolStart.name();
                            holCmdIsExecTryCount = 3;
                            SerialGetHolDataThread = new Thread(new Runnable() {
                                public void run() {
                                    while (!Thread.interrupted()) {
                                        if(holCmdIsExecTryCount <= 0)
                                        {
                                            break;
                                        }
                                        holCmdIsExecTryCount--;
                                        CommonUtility.UpdateActivity("LoraSend:向采集器" + Integer.valueOf(nodeID, 16) + "发送获取数据指令");
                                        SendToClientBridge(CmdClass.SerialGetHolData.replace("NNNN", nodeID),sleepTime);
                                        try {
                                            Thread.sleep(wakeUpClientDelay);
                                        } catch (InterruptedException e) {
                                            break;
                                        }
                                    }
                                    if(holCmdIsExecTryCount <= 0){
                                        // Batch progress is a percent in hex: 1 of 3 nodes done
                                        // gives 33, sent as "21"; 3 of 4 gives 75, sent as "4B".
                                        CommonUtility.BatchHolProgress = Integer.toHexString((int)Math.round(CommonUtility.currHol * 100 / CommonUtility.totalHol)).toUpperCase();
                                        String percentCmd = CmdClass.SendBatchHolProgress.replace("RRRRRR", CommonUtility.HexRepeaterID).replace("PP", CommonUtility.BatchHolProgress);
                                        CommonUtility.UpdateActivity("LoraReceive:采集器 " + Integer.valueOf(nodeID, 16) + " 数据获取失败");
                                        CommonUtility.SendTcpCmd(percentCmd);
                                        // The wake-up tries are reset before the batch moves to
                                        // its next node.
                                        wakeUpTryCount = 3;
                                        wakeUpHolBatch();
                                    }
                                }
                            });
                            SerialGetHolDataThread.start();
                        }
                        catch (Exception ex)
                        {
                            CommonUtility.SetLog("SerialGetHolDataThread " + ex.getMessage());
                        }
                    }
                }
                else if (OpType.equals(EnumOpType.BatchHolStart.name()))
                {
                    try
                    {
                        if (receiveData.contains(CmdClass.SerialGetHolDataMark)) {
                            if (SerialGetHolDataThread != null)
                            {
                                SerialGetHolDataThread.interrupt();
                                SerialGetHolDataThread = null;
                            }
                            // Counted before the percent is computed, so the progress includes
                            // this node.
                            CommonUtility.currHol++;

                            String holData="00000000";
                            if(receiveData.length() < 22) {
                                holData = "00000000";
                            }
                            else{
                                holData = receiveData.substring(14, 22);
                            }
                            CommonUtility.SaveFrozenData(Integer.valueOf(nodeID, 16).toString(), Integer.valueOf(month, 16).toString(), holData);
                            // Batch frame: 74, the eight-digit reading, month, nodeID, then
                            // 000F0F.
                            String retCmd = "FAFA0000" + CommonUtility.HexRepeaterID + "74" + holData + month + nodeID + "000F0F";
                            CommonUtility.SendTcpCmd(retCmd);
                            CommonUtility.UpdateActivity("TcpSend:数字表模块地址为" + Integer.valueOf(nodeID, 16) + "  " + Integer.valueOf(month, 16) + "月 数据到服务器");
                            CommonUtility.BatchHolProgress = Integer.toHexString((int)Math.round(CommonUtility.currHol * 100 / CommonUtility.totalHol)).toUpperCase();
                            String percentCmd = CmdClass.SendBatchHolProgress.replace("RRRRRR", CommonUtility.HexRepeaterID).replace("PP", CommonUtility.BatchHolProgress);
                            CommonUtility.UpdateActivity("LoraReceive:采集器 " + Integer.valueOf(nodeID, 16) + " 数据获取成功");
                            CommonUtility.SendTcpCmd(percentCmd);
                            wakeUpHolBatch();
                        }
                    }
                    catch (Exception ex)
                    {
                        CommonUtility.SetLog("SendBatchHolProgress " + ex.getMessage());
                    }
                }
                else if (OpType.equals(EnumOpType.BatchHolWakeUpBridge.name()))
                {
                    try
                    {
                        if (receiveData.contains(CmdClass.SerialWakeUpBridgeMark)) {
                            if (SerialWakeUpBridgeThread_BatchHol != null)
                            {
                                SerialWakeUpBridgeThread_BatchHol.interrupt();
                                SerialWakeUpBridgeThread_BatchHol = null;
                            }
                            OpType = EnumOpType.BatchHolStartBridge.name();
                            CommonUtility.UpdateActivity("LoraReceive:中继器" + Integer.valueOf(bridgeID, 16) + "唤醒成功");
                            holBridgeCmdIsExecTryCount = 3;
                            // Bridged batch reads use their own counter,
                            // holBridgeCmdIsExecTryCount, with 20000 ms between sends.
                            SerialGetHolDataByBridgeThread = new Thread(new Runnable() {
                                public void run() {
                                    while (!Thread.interrupted()) {
                                        if(holBridgeCmdIsExecTryCount <= 0)
                                        {
                                            break;
                                        }
                                        holBridgeCmdIsExecTryCount--;
                                        CommonUtility.UpdateActivity("LoraSend:中继器启动采集器" + Integer.valueOf(nodeID, 16) + "获取数值");
                                        SendToClientBridge(CmdClass.SerialGetHolDataByBridge.replace("NNNN", bridgeID).replace("CCCC", nodeID),sleepTime);
                                        try {
                                            Thread.sleep(wakeUpBridgeDelayForGetHol);
                                        } catch (InterruptedException e) {
                                            break;
                                        }
                                    }
                                    if(holBridgeCmdIsExecTryCount <= 0) {
                                        CommonUtility.UpdateActivity("Result:中继器" + Integer.valueOf(bridgeID, 16) + "获取数据失败");
                                        // A node that fails through the bridge still counts toward
                                        // currHol, so the batch percent keeps moving.
                                        CommonUtility.currHol++;
                                        CommonUtility.BatchHolProgress = Integer.toHexString((int)Math.round(CommonUtility.currHol * 100 / CommonUtility.totalHol)).toUpperCase();
                                        String percentCmd = CmdClass.SendBatchHolProgress.replace("RRRRRR", CommonUtility.HexRepeaterID).replace("PP", CommonUtility.BatchHolProgress);
                                        CommonUtility.UpdateActivity("LoraReceive:采集器 " + Integer.valueOf(nodeID, 16) + " 数据获取失败");
                                        CommonUtility.SendTcpCmd(percentCmd);
                                        wakeUpHolBatch();
                                    }
                                }
                            });
                            SerialGetHolDataByBridgeThread.start();
                        }
                    }
                    catch (Exception ex)
                    {
                        CommonUtility.SetLog("BatchHolProgress " + ex.getMessage());
                    }
                }
                else if (OpType.equals(EnumOpType.BatchHolStartBridge.name()))
                {
                    try
                    {
                        if (receiveData.contains(CmdClass.SerialGetHolDataByBridgeMark.replace("CCCC", nodeID))) {
                            if (SerialGetHolDataByBridgeThread != null)
                            {
                                SerialGetHolDataByBridgeThread.interrupt();
                                SerialGetHolDataByBridgeThread = null;
                            }
                            CommonUtility.currHol++;
                            String holData="00000000";
                            if(receiveData.length() < 22) {
                                holData = "00000000";
                            }
                            else{
                                holData = receiveData.substring(14, 22);
                            }

                            CommonUtility.SaveFrozenData(Integer.valueOf(nodeID, 16).toString(), Integer.valueOf(month, 16).toString(), holData);
                            String retCmd = "FAFA0000" + CommonUtility.HexRepeaterID + "74" + holData + month + nodeID + "000F0F";
                            CommonUtility.SendTcpCmd(retCmd);
                            CommonUtility.UpdateActivity("TcpSend:数字表模块地址为" + Integer.valueOf(nodeID, 16) + "  " + Integer.valueOf(month, 16) + "月 数据到服务器");
                            CommonUtility.BatchHolProgress = Integer.toHexString((int)Math.round(CommonUtility.currHol * 100 / CommonUtility.totalHol)).toUpperCase();
                            String percentCmd = CmdClass.SendBatchHolProgress.replace("RRRRRR", CommonUtility.HexRepeaterID).replace("PP", CommonUtility.BatchHolProgress);
                            CommonUtility.UpdateActivity("LoraReceive:采集器 " + Integer.valueOf(nodeID, 16) + " 数据获取成功");
                            CommonUtility.SendTcpCmd(percentCmd);
                            wakeUpHolBatch();
                        }
                    }
                    catch (Exception ex)
                    {
                        CommonUtility.SetLog("SendBatchHolProgress " + ex.getMessage());
                    }
                }
                else if (OpType.equals(EnumOpType.GetCamParamWakeUp.name()))
                {
                    try
                    {
                        if (receiveData.contains(CmdClass.SerialWakeUpCamMark)) {
                            if (SerialWakeUpCamThread!=null)
                            {
                                SerialWakeUpCamThread.interrupt();
                                SerialWakeUpCamThread = null;
                            }
                            CommonUtility.UpdateActivity("LoraReceive:采集器" + Integer.valueOf(nodeID, 16) + "唤醒成功");
                            OpType = EnumOpType.GetCamParam.name();
                            camCmdIsExecTryCount = 3;
                            SerialGetCamParamThread = new Thread(new Runnable() {
                                public void run() {
                                    while (!Thread.interrupted()) {
                                        if(camCmdIsExecTryCount <= 0)
                                        {
                                            break;
                                        }
                                        camCmdIsExecTryCount--;
                                        CommonUtility.UpdateActivity("LoraSend:向采集器" + Integer.valueOf(nodeID, 16) + "发送参数读取指令");
                                        SendToClientBridge(CmdClass.SerialGetCamParam.replace("NNNN", nodeID),sleepTime);
                                        try {
                                            Thread.sleep(wakeUpClientDelay);
                                        } catch (InterruptedException e) {
                                            break;
                                        }
                                    }
                                    if(camCmdIsExecTryCount <= 0){
                                        String cc = "01";
                                        String errorMsg = CommonUtility.RepeaterID + " " + Integer.valueOf(nodeID, 16) + " 90 " + cc;
                                        CommonUtility.WriteError(errorMsg);
                                        CommonUtility.UpdateActivity("TcpSend:采集器唤醒失败");
                                        String data = "FAFA0000" + CommonUtility.HexRepeaterID + "90" + nodeID + cc + "0F0F";
                                        CommonUtility.SendTcpCmd(data);
                                        needReceiveSerialData = false;
                                        CommonUtility.SetRepeaterIsBusy(false);
                                        CommonUtility.UpdateActivity("Result:读取摄像表模块地址为" + Integer.valueOf(nodeID, 16) + "的参数失败");
                                    }
                                }
                            });
                            SerialGetCamParamThread.start();
                        }
                    }
                    catch (Exception ex)
                    {
                        CommonUtility.SetLog("SerialGetCamParamThread " + ex.getMessage());
                    }
                }
                else if (OpType.equals(EnumOpType.GetCamParam.name()))
                {
                    try
                    {
                        if (receiveData.contains(CmdClass.SerialGetCamParamMark)) {
                            if (SerialGetCamParamThread!=null)
                            {
                                SerialGetCamParamThread.interrupt();
                                SerialGetCamParamThread = null;
                            }
                            CommonUtility.UpdateActivity("LoraReceive:接收采集器" + Integer.valueOf(nodeID, 16) + "数据");
                            CommonUtility.UpdateActivity("TcpSend:发送数据到服务器");
                            CommonUtility.UpdateActivity("Result:读取采集器" + Integer.valueOf(nodeID, 16) + "摄像头参数成功");
                            if(receiveData.length() < 12) {
                                // A reply shorter than 12 characters reports the height as "64".
                                strCamHeight = "64";
                            }
                            else {
                                strCamHeight = receiveData.substring(8, 10);
                            }
                            // Parameter frame: 90, nodeID, strCamHeight, then 000F0F.
                            String data = "FAFA0000" + CommonUtility.HexRepeaterID + "90" + nodeID + strCamHeight + "000F0F";
                            CommonUtility.SendTcpCmd(data);
                            needReceiveSerialData = false;
                            CommonUtility.SetRepeaterIsBusy(false);
                        }
                    }
                    catch (Exception ex)
                    {
                        CommonUtility.SetLog("SerialGetCamParamMark " + ex.getMessage());
                    }
                }
                else if (OpType.equals(EnumOpType.SetCamParamWakeUp.name()))
                {
                    try
                    {
                        if (receiveData.contains(CmdClass.SerialWakeUpCamMark)) {
                            if (SerialWakeUpCamThread!=null)
                            {
                                SerialWakeUpCamThread.interrupt();
                                SerialWakeUpCamThread = null;
                            }
                            CommonUtility.UpdateActivity("LoraReceive:采集器" + Integer.valueOf(nodeID, 16) + "唤醒成功");
                            OpType = EnumOpType.SetCamParam.name();
                            camCmdIsExecTryCount = 3;
                            SerialSetCamParamThread = new Thread(new Runnable() {
                                public void run() {
                                    while (!Thread.interrupted()) {
                                        if (camCmdIsExecTryCount <= 0) {
                                            break;
                                        }
                                        camCmdIsExecTryCount--;
                                        CommonUtility.UpdateActivity("LoraSend:向采集器" + Integer.valueOf(nodeID, 16) + "发送参数设置指令");
                                        // HH takes strCamHeight, which must already hold two
                                        // characters, and LL is sent as "00".
                                        SendToClientBridge(CmdClass.SerialSetCamParam.replace("NNNN", nodeID).replace("HH", strCamHeight).replace("LL", "00"),sleepTime);
                                        try {
                                            Thread.sleep(wakeUpClientDelay);
                                        } catch (InterruptedException e) {
                                            break;
                                        }
                                    }
                                    if (camCmdIsExecTryCount <= 0) {
                                        String cc = "01";
                                        String errorMsg = CommonUtility.RepeaterID + " " + Integer.valueOf(nodeID, 16) + " 91 " + cc;
                                        CommonUtility.WriteError(errorMsg);
                                        CommonUtility.UpdateActivity("TcpSend:采集器唤醒失败");
                                        String data = "FAFA0000" + CommonUtility.HexRepeaterID + "91" + nodeID + cc + "0F0F";
                                        CommonUtility.SendTcpCmd(data);
                                        needReceiveSerialData = false;
                                        CommonUtility.SetRepeaterIsBusy(false);
                                        CommonUtility.UpdateActivity("Result:设置摄像表模块地址为" + Integer.valueOf(nodeID, 16) + "的参数失败");
                                    }
                                }
                            });
                            SerialSetCamParamThread.start();
                        }
                    }
                    catch (Exception ex)
                    {
                        CommonUtility.SetLog("SerialSetCamParamThread " + ex.getMessage());
                    }
                }
                else if (OpType.equals(EnumOpType.SetCamParam.name())) {
                    try
                    {
                        if (receiveData.contains(CmdClass.SerialSetCamParamMark)) {
                            if (SerialSetCamParamThread!=null)
                            {
                                SerialSetCamParamThread.interrupt();
                                SerialSetCamParamThread = null;
                            }
                            CommonUtility.UpdateActivity("LoraReceive:接收采集器" + Integer.valueOf(nodeID, 16) + "数据");
                            CommonUtility.UpdateActivity("TcpSend:发送数据到服务器");
                            CommonUtility.UpdateActivity("Result:设置采集器" + Integer.valueOf(nodeID, 16) + "摄像头参数成功");String cc="";
                            // The status is the two characters at 8-10. A short reply is treated
                            // as "01", and "01" is also written to the error log.
                            if(receiveData.length() < 12) {
                                cc = "01";
                            }
                            else{
                                cc = receiveData.substring(8, 10);
                            }
                            if(cc.equals("01")){
                                String errorMsg = CommonUtility.RepeaterID + " " + Integer.valueOf(nodeID, 16) + " 91 " + cc;
                                CommonUtility.WriteError(errorMsg);
                            }
                            String data = "FAFA0000" + CommonUtility.HexRepeaterID + "91" + nodeID + cc + "0F0F";
                            CommonUtility.SendTcpCmd(data);
                            needReceiveSerialData = false;
                            CommonUtility.SetRepeaterIsBusy(false);
                        }
                    }
                    catch (Exception ex)
                    {
                        CommonUtility.SetLog("SerialSetCamParamMark " + ex.getMessage());
                    }
                }
            }
    }
    catch(Exception ex){
        // Only the first stack frame of the exception is logged, not its message.
        CommonUtility.SetLog("parseSerialReceive " + ex.getStackTrace()[0]);
    }
}

}
