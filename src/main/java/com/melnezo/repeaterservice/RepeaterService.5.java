package com.melnezo.repeaterservice;

import android.app.Service;
import android.graphics.Bitmap;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RepeaterService extends Service {
    int sleepTime = 200;
    private String OpType = EnumOpType.NULL.name();
    private boolean needReceiveSerialData = false;
    StringBuilder sbCamImageData = new StringBuilder();
    List<String> lostPackage = new ArrayList<String>();
    String month;
    String nodeID; //采集器地址
    String strCamHeight;//采集器安装高度
    String strVolt;

    Thread StartProcessImageDataThread;

    /**
     * Sends each listed collector's stored image for one month. tcpInfo carries the month as one
     * hex byte at chars 16-17, then 8-char entries up to the last 4 chars.
     */
    private void getFrozenCam(String tcpInfo) {
        try {
            month = tcpInfo.substring(16, 18);
            String strNodeBridgeIDs = tcpInfo.substring(18, tcpInfo.length() - 4);
            // Each entry is 4 node chars plus 4 bridge chars; only the node part is used here. A
            // trailing partial entry is dropped by the integer division, e.g. 20 chars give 2
            // entries.
            for (int i = 0; i < strNodeBridgeIDs.length() / 8; i++) {
                try {
                    nodeID = strNodeBridgeIDs.substring(i * 8, i * 8 + 4);
                    String imageData = CommonUtility.ReadClientImage(Integer.valueOf(nodeID, 16).toString(), Integer.valueOf(month, 16).toString());
                    String cc = "00";
                    CommonUtility.SendTcpCmd("FAFA0000" + CommonUtility.HexRepeaterID + "94" + nodeID + cc + month + imageData + "0F0F");
                    CommonUtility.UpdateActivity("TcpSend:发送摄像表" + Integer.valueOf(nodeID, 16).toString() + " " + Integer.valueOf(month, 16).toString() + "月冻结数据到服务器");
                    Thread.sleep(500);
                } catch (Exception ex) {
                    // A failing node, such as bad hex or an unreadable image, is skipped and the
                    // rest still run.
                    continue;
                }
            }
            CommonUtility.UpdateActivity("Result:批量获取摄像表冻结数据完成");
            needReceiveSerialData = false;
            // The busy flag is released on both the normal and the error path.
            CommonUtility.SetRepeaterIsBusy(false);
        } catch (Exception ex) {
            CommonUtility.SetLog("getFrozenCam:" + ex.getMessage());
            needReceiveSerialData = false;
            CommonUtility.SetRepeaterIsBusy(false);
        }
    }

    Thread SerialWakeUpHolThread;
    Thread SerialWakeUpBridgeThread_BatchHol;
    final Object lockNodeBridgeIDList = new Object();
    List<String> batchHolNodeBridgeIDList;
    String bridgeID; //中继器地址
    int wakeUpBridgeTryCount = 3;
    int wakeUpBridgeDelay = 10000;

    /**
     * Queues the node/bridge pairs for the month and starts the chained wake-ups.
     */
    private void batchHol(String tcpInfo) {
        try {
            CommonUtility.BatchHolProgress = "00";
            synchronized (lockNodeBridgeIDList) {
                batchHolNodeBridgeIDList = new ArrayList<String>();
                month = tcpInfo.substring(16, 18);
                String strNodeBridgeIDs = tcpInfo.substring(18, tcpInfo.length() - 4);
                for (int i = 0; i < strNodeBridgeIDs.length() / 8; i++) {
                    String tmpNodeID = strNodeBridgeIDs.substring(i * 8, i * 8 + 4);
                    String tmpBridgeID = strNodeBridgeIDs.substring(i * 8 + 4, i * 8 + 8);
                    // Stored as "node,bridge", e.g. "001A,0000", split again on the comma when
                    // taken.
                    batchHolNodeBridgeIDList.add(tmpNodeID + "," + tmpBridgeID);
                }
                // Progress restarts here; each failed wake-up adds one to currHol.
                CommonUtility.totalHol = batchHolNodeBridgeIDList.size();
                CommonUtility.currHol = 0;
            }
            wakeUpHolBatch();
        } catch (Exception ex) {
            CommonUtility.SetLog("frozenHol:" + ex.getMessage());
            needReceiveSerialData = false;
            CommonUtility.SetRepeaterIsBusy(false);
        }
    }

    private void wakeUpHolBatch() {
        try {
            // Stops any earlier loop so only one batch wake-up thread of each kind sends at a
            // time.
            if (SerialWakeUpHolThread != null) {
                SerialWakeUpHolThread.interrupt();
                SerialWakeUpHolThread = null;
            }
            if (SerialWakeUpBridgeThread_BatchHol != null) {
                SerialWakeUpBridgeThread_BatchHol.interrupt();
                SerialWakeUpBridgeThread_BatchHol = null;
            }

            synchronized (lockNodeBridgeIDList) {
                // Entries are taken from the front in arrival order and removed under the lock, so
                // each one goes to exactly one wake-up thread.
                if (batchHolNodeBridgeIDList.size() > 0) {
                    String[] tmpInfo = batchHolNodeBridgeIDList.get(0).split(",");
                    nodeID = tmpInfo[0];
                    bridgeID = tmpInfo[1]; //中继器地址
                    batchHolNodeBridgeIDList.remove(0);
                    // Counters are reset per entry so the next entry gets its own three tries.
                    wakeUpTryCount = 3;
                    wakeUpBridgeTryCount = 3;

                    // A bridge of "0000" means the collector is woken directly. Any other value
                    // wakes that bridge instead.
                    if(bridgeID.equals("0000")) {
                        wakeUpTryCount = 3;
                        SerialWakeUpHolThread = new Thread(new Runnable() {//只要允许，则一直唤醒
                            @Override
                            public void run() {
                                // At most three wake-ups, wakeUpClientDelay ms apart (10 s by
                                // default). nodeID is read from the shared field, not captured.
                                while (!Thread.interrupted() && wakeUpTryCount > 0) {
                                    OpType = EnumOpType.BatchHolWakeUp.name();
                                    CommonUtility.UpdateActivity("LoraSend:唤醒指定采集器 " + Integer.valueOf(nodeID, 16));
                                    SendToClientBridge(CmdClass.SerialWakeUpHol.replace("NNNN", nodeID), sleepTime);
                                    wakeUpTryCount--;
                                    try {
                                        Thread.sleep(wakeUpClientDelay); //等待10秒
                                    } catch (InterruptedException e) {
                                        break;
                                    }
                                }

                                // Only an exhausted count reaches here. An interrupt breaks out
                                // with tries left, so that loop neither reports a failure nor
                                // moves the batch on.
                                if (wakeUpTryCount <= 0) {
                                    CommonUtility.UpdateActivity("TcpSend:采集器唤醒失败");
                                    String cc = "01";
                                    String errorMsg = CommonUtility.RepeaterID + " " + Integer.valueOf(nodeID, 16) + " 74 " + cc;
                                    CommonUtility.WriteError(errorMsg);
                                    String data = "FAFA0000" + CommonUtility.HexRepeaterID + "7400000000" + month + nodeID + cc + "0F0F";
                                    CommonUtility.SendTcpCmd(data);
                                    // 更新总进度
                                    CommonUtility.currHol++;
                                    // The division is on ints and happens before rounding, so the
                                    // percentage is truncated: 1 of 3 done gives 33, sent as hex
                                    // "21". totalHol is at least 1 here because an entry was just
                                    // taken from the list.
                                    CommonUtility.BatchHolProgress = Integer.toHexString(Math.round(CommonUtility.currHol * 100 / CommonUtility.totalHol)).toUpperCase();
                                    String percentCmd = CmdClass.SendBatchHolProgress.replace("RRRRRR", CommonUtility.HexRepeaterID).replace("PP", CommonUtility.BatchHolProgress);
                                    CommonUtility.SendTcpCmd(percentCmd);
                                    // Moves to the next queued entry from this worker thread. That
                                    // call first interrupts this very thread, which only sets its
                                    // flag, since run returns right after.
                                    wakeUpHolBatch();
                                }
                            }
                        });
                        SerialWakeUpHolThread.start();
                    }
                    else {
                        wakeUpBridgeTryCount = 3;
                        SerialWakeUpBridgeThread_BatchHol = new Thread(new Runnable() {//只要允许，则一直唤醒
                            @Override
                            public void run() {
                                while (!Thread.interrupted() && wakeUpBridgeTryCount > 0) {
                                    OpType = EnumOpType.BatchHolWakeUpBridge.name();
                                    CommonUtility.UpdateActivity("LoraSend:唤醒指定采集器 " + Integer.valueOf(nodeID, 16) + " 对应的中继器 " + Integer.valueOf(bridgeID, 16));
                                    SendToClientBridge(CmdClass.SerialWakeUpBridge.replace("NNNN", bridgeID), sleepTime); //唤醒中继器
                                    wakeUpBridgeTryCount--;
                                    try {
                                        Thread.sleep(wakeUpBridgeDelay);
                                    } catch (InterruptedException e) {
                                        break;
                                    }
                                }

                                if (wakeUpBridgeTryCount <= 0) {
                                    CommonUtility.UpdateActivity("TcpSend:中继器唤醒失败");
                                    String cc = "01";
                                    String errorMsg = CommonUtility.RepeaterID + " " + Integer.valueOf(nodeID, 16) + " 74 " + cc;
                                    CommonUtility.WriteError(errorMsg);
                                    String data = "FAFA0000" + CommonUtility.HexRepeaterID + "7400000000" + month + nodeID + cc + "0F0F";
                                    CommonUtility.SendTcpCmd(data);
                                    // 更新总进度
                                    CommonUtility.currHol++;
                                    CommonUtility.BatchHolProgress = Integer.toHexString(Math.round(CommonUtility.currHol * 100 / CommonUtility.totalHol)).toUpperCase();
                                    String percentCmd = CmdClass.SendBatchHolProgress.replace("RRRRRR", CommonUtility.HexRepeaterID).replace("PP", CommonUtility.BatchHolProgress);
                                    CommonUtility.SendTcpCmd(percentCmd);
                                    // Same chaining as the direct branch: one failed bridge counts
                                    // as one finished entry, then the next entry starts.
                                    wakeUpHolBatch();
                                }
                            }
                        });
                        SerialWakeUpBridgeThread_BatchHol.start();
                    }
                } else {
                    // Hex "64" is 100, marking the batch complete once the queue is empty.
                    CommonUtility.BatchHolProgress = "64";
                    String percentCmd = CmdClass.SendBatchHolProgress.replace("RRRRRR", CommonUtility.HexRepeaterID).replace("PP", CommonUtility.BatchHolProgress);
                    CommonUtility.SendTcpCmd(percentCmd);

                    needReceiveSerialData = false;
                    CommonUtility.SetRepeaterIsBusy(false);
                }
            }
        } catch (Exception ex) {
            CommonUtility.SetLog("wakeUpHolBatch:" + ex.getMessage());
            needReceiveSerialData = false;
            CommonUtility.SetRepeaterIsBusy(false);
        }
    }

    /**
     * Three one-byte hex counts at chars 16-21 are stored as decimal strings, e.g. "0A" becomes
     * "10".
     */
    private void updateInstallNum(String tcpInfo) {
        String cc;
        try {
            String strCC = Integer.valueOf(tcpInfo.substring(16, 18), 16).toString();
            String strHH = Integer.valueOf(tcpInfo.substring(18, 20), 16).toString();
            String strBB = Integer.valueOf(tcpInfo.substring(20, 22), 16).toString();
            // All three are parsed before any write, so a malformed field leaves the configuration
            // unchanged and the reply carries "01".
            CommonUtility.WriteConfig(EnumInfoType.CamCount, strCC);
            CommonUtility.UpdateActivity("CamCount:" + strCC);
            CommonUtility.WriteConfig(EnumInfoType.HolCount, strHH);
            CommonUtility.UpdateActivity("HolCount:" + strHH);
            CommonUtility.WriteConfig(EnumInfoType.BridgeCount, strBB);
            CommonUtility.UpdateActivity("BridgeCount:" + strBB);
            cc = "00";
            CommonUtility.UpdateActivity("Result:安装数更新成功");
        } catch (Exception ex) {
            cc = "01";
            CommonUtility.UpdateActivity("Result:安装数更新失败");
            CommonUtility.SetLog("updateInstallNum:" + ex.getMessage());
        }
        // The reply goes out whatever the outcome, with cc "00" or "01".
        CommonUtility.SendTcpCmd("FAFA0000" + CommonUtility.HexRepeaterID + "10" + cc + "0F0F");
        needReceiveSerialData = false;
        CommonUtility.SetRepeaterIsBusy(false);
    }

    Thread SerialWakeUpCamThread;
    int wakeUpTryCount = 3;
    int wakeUpClientDelay = 10000;

    /**
     * Wakes one collector given by 4 hex chars at 16-19. The thread only reports failure, using
     * reply code 90 with cc "01".
     */
    private void getCamParam(String tcpInfo) {
        try {
            // Replaces any running camera wake-up loop, which may belong to setCamParam as well.
            if (SerialWakeUpCamThread != null) {
                SerialWakeUpCamThread.interrupt();
                SerialWakeUpCamThread = null;
            }
            nodeID = tcpInfo.substring(16, 20); //务必最先赋值
            wakeUpTryCount = 3;
            wakeUpBridgeTryCount = 3;
            SerialWakeUpCamThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!Thread.interrupted() && wakeUpTryCount > 0) {
                        OpType = EnumOpType.GetCamParamWakeUp.name();
                        CommonUtility.UpdateActivity("LoraSend:唤醒指定采集器 " + Integer.valueOf(nodeID, 16));
                        SendToClientBridge(CmdClass.SerialWakeUpCam.replace("NNNN", nodeID), sleepTime);
                        wakeUpTryCount--;
                        try {
                            Thread.sleep(wakeUpClientDelay);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }

                    if (wakeUpTryCount <= 0) {
                        try {
                            String cc = "01";
                            String errorMsg = CommonUtility.RepeaterID + " " + Integer.valueOf(nodeID, 16) + " 90 " + cc;
                            CommonUtility.WriteError(errorMsg);
                            CommonUtility.UpdateActivity("TcpSend:采集器唤醒失败");
                            String data = "FAFA0000" + CommonUtility.HexRepeaterID + "90" + nodeID + cc + "0F0F";
                            CommonUtility.SendTcpCmd(data);
                            needReceiveSerialData = false;
                            CommonUtility.SetRepeaterIsBusy(false);
                            CommonUtility.UpdateActivity("Result:获取摄像表模块地址为" + Integer.valueOf(nodeID, 16) + "的参数失败");
                        } catch (Exception ex) {
                            CommonUtility.SetLog("getCamParam:" + ex.getMessage());
                            needReceiveSerialData = false;
                            CommonUtility.SetRepeaterIsBusy(false);
                        }
                    }
                }
            });
            SerialWakeUpCamThread.start();
        } catch (Exception ex) {
            CommonUtility.SetLog("getCamParam:" + ex.getMessage());
            needReceiveSerialData = false;
            CommonUtility.SetRepeaterIsBusy(false);
        }
    }

    /**
     * Like getCamParam, but also keeps the height byte at chars 24-25; chars 20-23 are not read.
     * The failure reply uses code 91.
     */
    private void setCamParam(String tcpInfo) {
        try {
            if (SerialWakeUpCamThread != null) {
                SerialWakeUpCamThread.interrupt();
                SerialWakeUpCamThread = null;
            }
            nodeID = tcpInfo.substring(16, 20); //务必最先赋值
            strCamHeight = tcpInfo.substring(24, 26); //务必最先赋值
            wakeUpTryCount = 3;
            wakeUpBridgeTryCount = 3;
            SerialWakeUpCamThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!Thread.interrupted() && wakeUpTryCount > 0) {
                        OpType = EnumOpType.SetCamParamWakeUp.name();
                        CommonUtility.UpdateActivity("LoraSend:唤醒指定采集器 " + Integer.valueOf(nodeID, 16));
                        SendToClientBridge(CmdClass.SerialWakeUpCam.replace("NNNN", nodeID), sleepTime);
                        wakeUpTryCount--;
                        try {
                            Thread.sleep(wakeUpClientDelay);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }

                    if (wakeUpTryCount <= 0) {
                        try {
                            String cc = "01";
                            String errorMsg = CommonUtility.RepeaterID + " " + Integer.valueOf(nodeID, 16) + " 91 " + cc;
                            CommonUtility.WriteError(errorMsg);
                            CommonUtility.UpdateActivity("TcpSend:采集器唤醒失败");
                            String data = "FAFA0000" + CommonUtility.HexRepeaterID + "91" + nodeID + cc + "0F0F";
                            CommonUtility.SendTcpCmd(data);
                            needReceiveSerialData = false;
                            CommonUtility.SetRepeaterIsBusy(false);
                            CommonUtility.UpdateActivity("Result:获取摄像表模块地址为" + Integer.valueOf(nodeID, 16) + "的参数失败");
                        } catch (Exception ex) {
                            CommonUtility.SetLog("setCamParam:" + ex.getMessage());
                            needReceiveSerialData = false;
                            CommonUtility.SetRepeaterIsBusy(false);
                        }
                    }
                }
            });
            SerialWakeUpCamThread.start();
        } catch (Exception ex) {
            CommonUtility.SetLog("setCamParam:" + ex.getMessage());
            needReceiveSerialData = false;
            CommonUtility.SetRepeaterIsBusy(false);
        }
    }

    private void clearBatchHolProgress() {
        try {
            CommonUtility.BatchHolProgress = "00";
            CommonUtility.UpdateActivity("Result:清除数字表批量获取进度成功");
            CommonUtility.SendTcpCmd("FAFA0000" + CommonUtility.HexRepeaterID + "79000F0F");
            needReceiveSerialData = false;
            CommonUtility.SetRepeaterIsBusy(false);
        } catch (Exception ex) {
            CommonUtility.SetLog("clearBatchHolProgress:" + ex.getMessage());
            needReceiveSerialData = false;
            CommonUtility.SetRepeaterIsBusy(false);
        }
    }

    private void clearFrozenCamProgress() {
        try {
            CommonUtility.FrozenCamProgress = "00";
            CommonUtility.UpdateActivity("Result:清除摄像表冻结进度成功");
            CommonUtility.SendTcpCmd("FAFA0000" + CommonUtility.HexRepeaterID + "99000F0F");
            needReceiveSerialData = false;
            CommonUtility.SetRepeaterIsBusy(false);
        } catch (Exception ex) {
            CommonUtility.SetLog("clearFrozenCamProgress:" + ex.getMessage());
            needReceiveSerialData = false;
            CommonUtility.SetRepeaterIsBusy(false);
        }
    }

    /**
     * Checks the 72 packets, indexes "00" to "47", and records in lostPackage each one that is
     * absent or whose payload is not exactly 360 chars.
     */
    private void processImageData(String packageStr) {
        try {
            if (StartProcessImageDataThread != null) {
                StartProcessImageDataThread.interrupt();
                StartProcessImageDataThread = null;
            }

            for(int i=0;i<72;i++)
            {
                // Two uppercase hex digits, e.g. 10 becomes "0A".
                String packageIndex = Integer.toHexString(i).toUpperCase();
                if(packageIndex.length()<2)
                {
                    packageIndex = "0"+packageIndex;
                }

                try {
                    // A packet is "FA", its index, the payload, then "FB". The payload may not
                    // contain "FA", so a packet holding it counts as lost.
                    Pattern patternCheck = Pattern.compile("FA" + packageIndex + "(((?!FA).)*)FB");
                    boolean isMatch = patternCheck.matcher(packageStr).find();
                    if (!isMatch) {
                        // lostPackage is not cleared in this method, so indexes added by earlier
                        // calls stay in it.
                        lostPackage.add(packageIndex);
                    }
                    // A packet found with the wrong length is added by this second check, a
                    // missing one only by the first, so no index is added twice in one pass.
                    Pattern pattern = Pattern.compile("FA"+packageIndex+"(((?!FA).)*)FB");
                    Matcher matcher = pattern.matcher(packageStr);
                    if(matcher.find()) {
                        int packageDataLen = matcher.group(1).length();
                        if (packageDataLen != 360) {
                            lostPackage.add(packageIndex);
                        }
                    }
                } catch (Exception e) {
                    lostPackage.add(packageIndex);
                }
            }
            GetLostPackage();
        } catch (Exception ex) {
            CommonUtility.SetLog("processImageData:" + ex.getMessage());
        }
    }

    /**
     * Joins the 72 payloads in index order from sbCamImageData, saves them as a 320 by 40 bitmap
     * and sends the stored image with reply code 92.
     */
    private void CombinePackageToImage() {
        try {
            StringBuilder sbImageData = new StringBuilder();
            String packageStr = sbCamImageData.toString();
            for(int i=0;i<72;i++)
            {
                String packageIndex = Integer.toHexString(i).toUpperCase();
                if(packageIndex.length()<2)
                {
                    packageIndex = "0"+packageIndex;
                }

                // The {360} quantifier already fixes the length, so the check below always holds
                // for a match.
                Pattern pattern = Pattern.compile("FA"+packageIndex+"(((?!FA).){360})FB");
                Matcher matcher = pattern.matcher(packageStr);
                boolean isFind = matcher.find();
                if(isFind) {
                    String packageData = matcher.group(1);
                    int packageDataLen = packageData.length();
                    if (packageDataLen == 360) {
                        sbImageData.append(packageData);
                    }
                }
                else
                {
                    // A missing packet is filled with the EmptyPackage text so later packets keep
                    // their position.
                    sbImageData.append(getString(R.string.EmptyPackage));
                }
            }

            // 72 full packets give 72 × 360 = 25920 chars. The text is padded with "0" up to 25600
            // and then cut to exactly 25600.
            int strLen = sbImageData.length();
            if(strLen < 25600)
            {
                for(int l=0;l<25600-strLen;l++)
                {
                    sbImageData.append("0");
                }
            }

            Bitmap bmp = CommonUtility.Data2Bmp(sbImageData.toString().substring(0,25600),320,40);
            CommonUtility.SaveClientImage(Integer.valueOf(nodeID, 16).toString(),Integer.valueOf(month, 16).toString(),bmp);

            // The saved image is read back so the reply carries the stored form.
            String imgData = CommonUtility.ReadClientImage(Integer.valueOf(nodeID, 16).toString(),Integer.valueOf(month, 16).toString());
            CommonUtility.UpdateActivity("TcpSend:发送图像数据到服务器");
            String data="FAFA0000"+CommonUtility.HexRepeaterID+"92"+nodeID+"00"+month+strVolt+imgData+"0F0F";
            CommonUtility.SendTcpCmd(data);
            CommonUtility.UpdateActivity("Result:获取摄像表模块地址为" + Integer.valueOf(nodeID, 16) + "的图片成功");
        } catch (Exception ex) {
            String cc = "01";
            // The failure reply carries no image data, only cc "01".
            String data = "FAFA0000" + CommonUtility.HexRepeaterID + "92" + nodeID + cc + month + strVolt + "0F0F";
            CommonUtility.SendTcpCmd(data);
            CommonUtility.SetLog("CombinePackageToImage:" + ex.getMessage());
        }

        // The busy flag is released after success and after failure alike.
        needReceiveSerialData = false;
        CommonUtility.SetRepeaterIsBusy(false);
    }
}
