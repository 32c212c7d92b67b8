package com.melnezo.repeaterservice;
import android.app.Service;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class RepeaterService extends Service {

    int sleepTime = 200;

    private String OpType =  EnumOpType.NULL.name();
    private boolean needReceiveSerialData = false;
    int wakeUpTryCount = 3,wakeUpBridgeTryCount=3,wakeUpClientDelay=10000,wakeUpBridgeDelay=10000;
    Thread SerialWakeUpCamThread,SerialWakeUpBridgeThread_Cam;
    boolean timeOutSerialThreadIsRun=false;
    String nodeID,bridgeID,month,strVolt;
    // 上位机下发的数据打包后添加到内存命令缓存队列
    private void addTcpCmdToMemoryList(String tcpInfo){
        try {
            synchronized ( CommonUtility.lockCmdMemoryList ) {
                CommonUtility.CmdMemoryList.add(tcpInfo);
            }
        }
        catch (Exception ex){
            CommonUtility.SetLog("addTcpCmdToMemoryList "+ex.getMessage());
        }
    }
    // 每次执行一条队列中的内存命令
    private void execCmdMemoryList(){
        try {
            int cmdListCount=0;
            synchronized ( CommonUtility.lockCmdMemoryList ) {
                cmdListCount = CommonUtility.CmdMemoryList.size();
            }
            // At most one command is taken per call, and only while the repeater is not busy, so
            // commands run strictly one at a time in arrival order.
            if( cmdListCount>0 && !CommonUtility.RepeaterIsBusy ){

                String tcpInfo="";
                synchronized ( CommonUtility.lockCmdMemoryList ) {
                    tcpInfo = CommonUtility.CmdMemoryList.get(0);
                    CommonUtility.CmdMemoryList.remove(0);
                }

                // Commands shorter than 16 characters are dropped here, before the busy flag is
                // set, because the command code is read from characters 14–15.
                if (tcpInfo.length()<16) {
                    return;
                }

                // From here on, every handler must clear needReceiveSerialData and the busy flag
                // on each of its exit paths, or no later queued command will ever be dequeued.
                needReceiveSerialData = true;
                CommonUtility.SetRepeaterIsBusy(true);  //集中器忙中, 并准备开启数据接收

                switch (tcpInfo.substring(14, 16)) {
                    case "01":
                        CommonUtility.UpdateActivity("TcpReceive:接收服务器指令 报警读取");
                        returnWarning();
                        break;
                    case "10":
                        CommonUtility.UpdateActivity("TcpReceive:接收服务器指令 更新安装数");
                        updateInstallNum(tcpInfo);
                        break;
                    case "11":
                        CommonUtility.UpdateActivity("TcpReceive:接收服务器指令 获取集中器版本");
                        getRepeaterVersion();
                        break;
                    case "71":
                        CommonUtility.UpdateActivity("TcpReceive:接收服务器指令 阀控");
                        holValveControl(tcpInfo);
                        break;
                    case "72":
                        CommonUtility.UpdateActivity("TcpReceive:接收服务器指令 数字表获取指定用户历史数据或当前值");
                        getHolData(tcpInfo);
                        break;
                    case "74":
                        CommonUtility.UpdateActivity("TcpReceive:接收服务器指令 数字表批量获取");
                        batchHol(tcpInfo);
                        break;
                    case "79":
                        CommonUtility.UpdateActivity("TcpReceive:接收服务器指令 清除批量获取数字表进度");
                        clearBatchHolProgress();
                        break;
                    case "90":
                        CommonUtility.UpdateActivity("TcpReceive:接收服务器指令 摄像头参数读取");
                        getCamParam(tcpInfo);
                        break;
                    case "91":
                        CommonUtility.UpdateActivity("TcpReceive:接收服务器指令 摄像头参数写入");
                        setCamParam(tcpInfo);
                        break;
                    case "92":
                        CommonUtility.UpdateActivity("TcpReceive:接收服务器指令 摄像表获取指定用户历史数据或当前值");
                        getCamData(tcpInfo);
                        break;
                    case "93":
                        CommonUtility.UpdateActivity("TcpReceive:接收服务器指令 摄像表批量冻结");
                        frozenCam(tcpInfo);
                        break;
                    case "94":
                        CommonUtility.UpdateActivity("TcpReceive:接收服务器指令 摄像表批量获取冻结数据");
                        getFrozenCam(tcpInfo);
                        break;
                    case "99":
                        CommonUtility.UpdateActivity("TcpReceive:接收服务器指令 清除摄像表冻结进度");
                        clearFrozenCamProgress();
                        break;
                }


            }

        }
        catch (Exception ex){
            CommonUtility.SetLog("execCmdMemoryList "+ex.getMessage());
        }
    }

    //获取集中器的软件版本信息
    private void getRepeaterVersion()
    {
        try {
            PackageManager pkManager = MainActivity.context.get().getPackageManager();
            PackageInfo packageInfo = pkManager.getPackageInfo(MainActivity.context.get().getPackageName(), 0);
            String[] strVer = packageInfo.versionName.split("\\.");
            // Only the first two dot-separated parts of versionName are used, each sent as
            // uppercase hex padded to two digits, e.g. "1.10" gives "01" and "0A". Values above
            // 255 produce more than two digits.
            String VV = Integer.toHexString(Integer.valueOf(strVer[0])).toUpperCase();
            if (VV.length() < 2) VV = "0" + VV;
            String SS = Integer.toHexString(Integer.valueOf(strVer[1])).toUpperCase();
            if (SS.length() < 2) SS = "0" + SS;
            String data = "FAFA0000" + CommonUtility.HexRepeaterID + "11" + VV + SS + "0F0F";
            CommonUtility.SendTcpCmd(data);
        }
        catch (Exception ex){
        }
        // The busy flag is cleared even when the version lookup threw, in which case no reply is
        // sent.
        needReceiveSerialData = false;
        CommonUtility.SetRepeaterIsBusy(false);
    }

    //读取集中器控制器故障
    private void returnWarning()
    {
        try {
            String msg = CommonUtility.ReadError();
            if (!msg.equals("")) {
                // The record holds space-separated fields: [1] is the node number in decimal, [2]
                // and [3] are sent unchanged as ff and cc, and [4] is the timestamp.
                String[] errorMsg = msg.split(" ");
                String ff = errorMsg[2];
                String cc = errorMsg[3];
                // The decimal node number is sent as 4 uppercase hex digits, e.g. 300 becomes
                // "012C".
                String nnnn = Integer.toHexString(Integer.parseInt(errorMsg[1]));
                if (nnnn.length() < 2) nnnn = "0" + nnnn;
                while (nnnn.length() < 4) nnnn = "0" + nnnn;
                nnnn = nnnn.toUpperCase();
                // The timestamp field looks like "y-m-d&h:mm:ss". Splitting on "-" puts
                // "d&h:mm:ss" in ymd[2], so the day sits before '&' and the hour after it. For
                // "5&7:8:9" this gives dd "05", hh "07", MM "08", ss "09".
                String[] ymd = errorMsg[4].split("-");
                String yyyy = ymd[0];
                String mm = String.format("%02d", Integer.valueOf(ymd[1]));
                String dd = String.format("%02d", Integer.valueOf(ymd[2].split("&")[0]));
                String[] hms = ymd[2].split(":");
                String hh = String.format("%02d", Integer.valueOf(hms[0].split("&")[1]));
                String MM = String.format("%02d", Integer.valueOf(hms[1]));
                String ss = String.format("%02d", Integer.valueOf(hms[2]));
                String yyyymmddhhmmss = yyyy + mm + dd + hh + MM + ss;

                CommonUtility.UpdateActivity("Result:读取错误成功");
                CommonUtility.SendTcpCmd("FAFA0000" + CommonUtility.HexRepeaterID + "01" + ff + cc + nnnn + yyyymmddhhmmss + "0F0F");
                needReceiveSerialData = false;
                CommonUtility.SetRepeaterIsBusy(false);

            } else {
                CommonUtility.UpdateActivity("Result:错误已经在之前的操作中读取完成");
                // With nothing stored, the same frame is sent with zeros in place of ff, cc, node
                // and timestamp.
                CommonUtility.SendTcpCmd("FAFA0000" + CommonUtility.HexRepeaterID + "0100000000000000000000000F0F");
                needReceiveSerialData = false;
                CommonUtility.SetRepeaterIsBusy(false);
            }
        } catch (Exception ex) {
            CommonUtility.SetLog("returnWarning:" + ex.getMessage());
            needReceiveSerialData = false;
            CommonUtility.SetRepeaterIsBusy(false);
        }
    }

    // 摄像表获取指定月份的图片
    private void getCamData(String tcpInfo)
    {
        try
        {
            String imageData="";
            CommonUtility.CamProgress = "00";
            // Fixed offsets in the command: node ID in hex at 16–19, bridge ID at 20–23, month at
            // 24–25.
            nodeID = tcpInfo.substring(16, 20);
            bridgeID = tcpInfo.substring(20, 24);
            month = tcpInfo.substring(24, 26);
            timeOutSerialThreadIsRun = false;
            // Month "00" skips the local image lookup and always goes on to wake-up.
            if(!month.equals("00")) {
                imageData = CommonUtility.ReadClientImage(Integer.valueOf(nodeID, 16).toString(), Integer.valueOf(month, 16).toString());
            }

            if ( !imageData.equals("") )
            {
                CommonUtility.UpdateActivity("Result:获取摄像表模块地址为" + Integer.valueOf(nodeID, 16) + "  " + Integer.valueOf(month, 16) + "月 图片成功");
                strVolt="00";
                // The success frame carries status "00" and a voltage of "00" ahead of the image.
                // The failure frames below carry status "02" and no voltage field.
                String data = "FAFA0000" + CommonUtility.HexRepeaterID + "92" + nodeID + "00" + month + strVolt + imageData + "0F0F";
                CommonUtility.SendTcpCmd(data);
                // CamProgress goes from "00" at the start to "48" once an image has been sent.
                CommonUtility.CamProgress="48";
                needReceiveSerialData = false;
                CommonUtility.SetRepeaterIsBusy(false);
            }
            else
            {
                // 本地无图片时, 直接唤醒采集器, 或通过其中继器唤醒
                wakeUpTryCount = 3;
                wakeUpBridgeTryCount = 3;

                // Bridge ID "0000" means the collector is woken directly. Otherwise the wake-up is
                // sent to the bridge with bridgeID.
                if (bridgeID.equals("0000"))
                {
                    SerialWakeUpCamThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Each attempt waits the full delay, including the last one: 3 tries
                            // with a 10000 ms delay means about 30 s pass before failure is
                            // reported, and the repeater stays busy all that time.
                            while (!Thread.interrupted()&&wakeUpTryCount>0) {
                                OpType = EnumOpType.GetCamDataWakeUp.name();
                                CommonUtility.UpdateActivity("LoraSend:唤醒指定采集器 "+Integer.valueOf(nodeID,16));
                                SendToClientBridge(CmdClass.SerialWakeUpCam.replace("NNNN",nodeID),sleepTime);
                                wakeUpTryCount--;
                                try {
                                    Thread.sleep(wakeUpClientDelay);
                                } catch (InterruptedException e) {
                                    break;
                                }
                            }
                            // This runs only once all tries are used up. An interrupt that ends
                            // the loop earlier leaves without replying and without clearing the
                            // busy flag.
                            if (wakeUpTryCount<=0){
                                try {
                                    CommonUtility.UpdateActivity("TcpSend:采集器唤醒失败");

                                    String kk = "02";
                                    // The failure is also recorded locally, with the node number
                                    // in decimal, command 92 and status kk.
                                    String errorMsg = CommonUtility.RepeaterID+" "+Integer.valueOf(nodeID,16)+" 92 "+kk;
                                    CommonUtility.WriteError(errorMsg);

                                    String imageData = "";
                                    String data = "FAFA0000" + CommonUtility.HexRepeaterID + "92" + nodeID + kk + month + imageData + "0F0F";
                                    CommonUtility.SendTcpCmd(data);
                                    needReceiveSerialData = false;
                                    CommonUtility.SetRepeaterIsBusy(false);

                                    CommonUtility.UpdateActivity("Result:获取摄像表模块地址为" + Integer.valueOf(nodeID, 16) + "的图片失败");
                                }
                                catch (Exception ex){
                                    CommonUtility.SetLog("getCamData wakeup:" + ex.getMessage());
                                    needReceiveSerialData = false;
                                    CommonUtility.SetRepeaterIsBusy(false);
                                }
                            }
                        }
                    });
                    SerialWakeUpCamThread.start();
                }
                else
                {
                    SerialWakeUpBridgeThread_Cam = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (!Thread.interrupted() && wakeUpBridgeTryCount > 0) {
                                OpType = EnumOpType.GetCamDataWakeUpBridge.name();
                                CommonUtility.UpdateActivity("LoraSend:唤醒指定采集器 " + Integer.valueOf(nodeID, 16) + "对应的中继器" + Integer.valueOf(bridgeID, 16));
                                SendToClientBridge(CmdClass.SerialWakeUpBridge.replace("NNNN", bridgeID), sleepTime);
                                wakeUpBridgeTryCount--;
                                try {
                                    Thread.sleep(wakeUpBridgeDelay);
                                } catch (InterruptedException e) {
                                    break;
                                }
                            }
                            if (wakeUpBridgeTryCount <= 0) {
                                try {
                                    CommonUtility.UpdateActivity("TcpSend:中继器唤醒失败");

                                    String kk = "02";
                                    String errorMsg = CommonUtility.RepeaterID+" "+Integer.valueOf(nodeID,16)+" 92 "+kk;
                                    CommonUtility.WriteError(errorMsg);

                                    String imageData = "";
                                    String data = "FAFA0000" + CommonUtility.HexRepeaterID + "92" + nodeID + kk + month + imageData + "0F0F";
                                    CommonUtility.SendTcpCmd(data);
                                    needReceiveSerialData = false;
                                    CommonUtility.SetRepeaterIsBusy(false);

                                    CommonUtility.UpdateActivity("Result:获取摄像表模块地址为" + Integer.valueOf(nodeID, 16) + "的图片失败");
                                }
                                catch (Exception ex){
                                    CommonUtility.SetLog("getCamData wakeup:" + ex.getMessage());
                                    needReceiveSerialData = false;
                                    CommonUtility.SetRepeaterIsBusy(false);
                                }
                            }
                        }
                    });
                    SerialWakeUpBridgeThread_Cam.start();
                }

            }

        }
        catch (Exception ex)
        {
            CommonUtility.SetLog("getCamData:" + ex.getMessage());
            needReceiveSerialData = false;
            CommonUtility.SetRepeaterIsBusy(false);
        }

    }

}
