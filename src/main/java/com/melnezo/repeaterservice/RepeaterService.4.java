package com.melnezo.repeaterservice;
import android.app.Service;
import java.util.ArrayList;
import java.util.List;

public class RepeaterService extends Service {
    Thread SerialWakeUpHolThread;
    Thread SerialWakeUpBridgeThread_Hol;
    Thread SerialWakeUpBridgeThread_HolValve;
    Thread SerialWakeUpBridgeThread_FrozenCam;
    Thread SerialWakeUpCamThread;

    int sleepTime = 200;
    private String OpType = EnumOpType.NULL.name(); //管道1操作类型
    private boolean needReceiveSerialData = false;

    String nodeID;
    String bridgeID;

    String month;

    //对表唤醒尝试次数
    int wakeUpTryCount=3;
    //对中继器唤醒尝试次数
    int wakeUpBridgeTryCount=3;
    //每次唤醒表间隔延迟时间,毫秒
    int wakeUpClientDelay =10000;
    //每次唤醒中继器间隔延迟时间,毫秒
    int wakeUpBridgeDelay =10000;

    //阀控类型
    String valveControlKey="";

    List<String> batchCamNodeBridgeIDList;//批量冻结摄像表Node,Bridge
    List<String> batchCamNodeBridgeIDListFrozen;//批量冻结摄像表的数据Node,Bridge

    final Object lockNodeBridgeIDList = new Object();

    /**
     * tcpInfo fields are hex text at fixed offsets: node at chars 16-19, repeater at 20-23, month
     * at 24-25. Integer.valueOf(..., 16) turns them into numbers for messages, so "00FF" becomes
     * 255. A string shorter than 26 chars throws and ends in the catch below.
     */
    private void getHolData(String tcpInfo){
        try{
            //确定发送采集表地址
            nodeID=tcpInfo.substring(16,20);
            //确定发送采集器地址
            bridgeID=tcpInfo.substring(20,24);
            month=tcpInfo.substring(24,26);
            String holData = "";

            // Month "00" skips the read, so holData stays empty and the wake-up path runs.
            if(!month.equals("00")){
                holData = CommonUtility.ReadFrozenData(Integer.valueOf(nodeID,16).toString(),Integer.valueOf(month,16).toString());
            }
            if(!holData.equals("")){//获取成功
                CommonUtility.UpdateActivity("Result:获取数字表模块地址为"+(Integer.valueOf(nodeID,16)) +"  "+ (Integer.valueOf(month,16))+"月 数据成功");
                //回复
                String data = "FAFA0000"+CommonUtility.HexRepeaterID+"7200"+holData+month+nodeID+"0F0F";
                // The success reply has status "00" right after command 72, then the data, month
                // and node ID. The failure replies in the wake threads put "01" there and eight
                // zeros where the data goes.
                CommonUtility.SendTcpCmd(data);
                // Every end path (success, failure reply or exception) clears
                // needReceiveSerialData and the busy flag so the repeater can take the next
                // command.
                needReceiveSerialData = false;
                CommonUtility.SetRepeaterIsBusy(false);
            }else {//未获取成功,需要唤醒采集器或中继器
                //------------------------------------------------------------------
                wakeUpTryCount=3;
                // Both counters are reset before a new wake thread starts, and the thread counts
                // one down to 0. Each try sends once and then waits wakeUpClientDelay or
                // wakeUpBridgeDelay, so three tries take about 30 s.
                wakeUpBridgeTryCount=3;
                // Bridge ID "0000" means the node has no repeater, so the node itself is woken;
                // otherwise its repeater is woken.
                if(bridgeID.equals("0000")){//无中继器唤醒采集器

                    SerialWakeUpHolThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (true&& !Thread.interrupted()) {
                                // nodeID, bridgeID, month and the try counts are fields, not
                                // locals, so this thread reads their current values. A new request
                                // that arrives before the thread ends changes what it sends and
                                // reports.
                                if(wakeUpTryCount<=0){
                                    break;
                                }
                                // OpType is set before every send and names the wake step under
                                // way.
                                OpType = EnumOpType.GetHolDataWakeUp.name();
                                CommonUtility.UpdateActivity("LoraSend:唤醒指定采集器 "+(Integer.valueOf(nodeID,16)));
                                String wakeUpCmd = CmdClass.SerialWakeUpHol.replace("NNNN",nodeID);
                                SendToClientBridge(wakeUpCmd, sleepTime);

                                wakeUpTryCount--;
                                try {
                                    Thread.sleep(wakeUpClientDelay);
                                } catch (InterruptedException e) {
                                    break;
                                }
                            }

                            // Reached after three unanswered tries or on interrupt. The count
                            // drops before each sleep, so an interrupt during the last sleep still
                            // leaves it at 0 and the failure reply is still sent. An earlier
                            // interrupt sends nothing.
                            if(wakeUpTryCount<=0){//采集器不响应
                                try {
                                    CommonUtility.UpdateActivity("TcpSend:采集器唤醒失败");
                                    String cc = "01";
                                    String errorMsg = CommonUtility.RepeaterID+" "+(Integer.valueOf(nodeID,16))+" 72 "+cc;
                                    CommonUtility.WriteError(errorMsg);
                                    String data = "FAFA0000" + CommonUtility.HexRepeaterID + "72" + cc+"00000000" +month+nodeID+"0F0F";
                                    CommonUtility.SendTcpCmd(data);
                                    needReceiveSerialData = false;
                                    CommonUtility.SetRepeaterIsBusy(false);
                                    CommonUtility.UpdateActivity("Result:获取采集器模块地址为"+(Integer.valueOf(nodeID,16))+"的数据失败");
                                }catch (Exception ex){
                                    CommonUtility.SetLog("getHolData wakeup:"+ex.getMessage());
                                    needReceiveSerialData = false;
                                    CommonUtility.SetRepeaterIsBusy(false);
                                }
                            }
                        }
                    });
                    SerialWakeUpHolThread.start();
                }else{

                    SerialWakeUpBridgeThread_Hol = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (true&& !Thread.interrupted()) {
                                if(wakeUpBridgeTryCount<=0){
                                    break;
                                }
                                OpType = EnumOpType.GetHolDataWakeUpBridge.name();
                                CommonUtility.UpdateActivity("LoraSend:唤醒指定采集器 "+(Integer.valueOf(nodeID,16))+" 对应的中继器 "+(Integer.valueOf(bridgeID,16)));
                                String wakeUpCmd = CmdClass.SerialWakeUpBridge.replace("NNNN",bridgeID);
                                SendToClientBridge(wakeUpCmd, sleepTime);
                                wakeUpBridgeTryCount--;
                                try {
                                    Thread.sleep(wakeUpBridgeDelay);
                                } catch (InterruptedException e) {
                                    break;
                                }
                            }

                            if(wakeUpBridgeTryCount<=0){//中继器不响应
                                try {
                                    CommonUtility.UpdateActivity("TcpSend:中继器"+(Integer.valueOf(bridgeID,16))+"唤醒失败");
                                    String cc = "01";
                                    String errorMsg = CommonUtility.RepeaterID+" "+(Integer.valueOf(bridgeID,16))+" 72 "+cc;
                                    CommonUtility.WriteError(errorMsg);
                                    String data = "FAFA0000" + CommonUtility.HexRepeaterID + "72" + cc+"00000000" +month+nodeID+"0F0F";
                                    CommonUtility.SendTcpCmd(data);
                                    needReceiveSerialData = false;
                                    CommonUtility.SetRepeaterIsBusy(false);
                                    CommonUtility.UpdateActivity("Result:获取采集器模块地址为"+(Integer.valueOf(nodeID,16))+"的数据失败");
                                }catch (Exception ex){
                                    CommonUtility.SetLog("getHolData wakeupbridge:"+ex.getMessage());
                                    needReceiveSerialData = false;
                                    CommonUtility.SetRepeaterIsBusy(false);
                                }
                            }

                        }
                    });
                    SerialWakeUpBridgeThread_Hol.start();
                }
            }

        }catch (Exception ex){
            CommonUtility.SetLog("getHolData:"+ex.getMessage());
            needReceiveSerialData = false;
            CommonUtility.SetRepeaterIsBusy(false);
        }
    }


    /**
     * Runs the same wake sequence as getHolData, with valve-control OpType values and failure
     * replies on command 71. The key at chars 24-25 goes into valveControlKey.
     */
    private void holValveControl(String tcpInfo){
        try{
            //确定发送采集表地址
            nodeID=tcpInfo.substring(16,20);
            //确定发送采集器地址
            bridgeID=tcpInfo.substring(20,24);
            valveControlKey = tcpInfo.substring(24,26);

            //试着唤醒采集器
            //------------------------------
            wakeUpTryCount=3;
            wakeUpBridgeTryCount=3;
            if(bridgeID.equals("0000")){//无中继器唤醒采集器
                SerialWakeUpHolThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (true&& !Thread.interrupted()) {
                            if(wakeUpTryCount<=0){
                                break;
                            }
                            OpType = EnumOpType.HolValveControlWakeUp.name();
                            CommonUtility.UpdateActivity("LoraSend:唤醒指定采集器 "+(Integer.valueOf(nodeID,16)));
                            String wakeUpCmd = CmdClass.SerialWakeUpHol.replace("NNNN",nodeID);
                            SendToClientBridge(wakeUpCmd, sleepTime);
                            wakeUpTryCount--;
                            try {
                                Thread.sleep(wakeUpClientDelay);
                            } catch (InterruptedException e) {
                                break;
                            }

                        }

                        if(wakeUpTryCount<=0){//采集器不响应
                            try {
                                String cc = "01";
                                String errorMsg = CommonUtility.RepeaterID+" "+(Integer.valueOf(nodeID,16))+" 71 "+cc;
                                CommonUtility.WriteError(errorMsg);
                                CommonUtility.UpdateActivity("TcpSend:采集器唤醒失败");
                                String data = "FAFA0000"+CommonUtility.HexRepeaterID+"71CC0000"+(Integer.valueOf(nodeID,16))+"0F0F";
                                CommonUtility.SendTcpCmd(data);
                                needReceiveSerialData = false;
                                CommonUtility.SetRepeaterIsBusy(false);
                                CommonUtility.UpdateActivity("Result:采集器" + (Integer.valueOf(nodeID,16))+"阀控失败");
                            }catch (Exception ex){
                                CommonUtility.SetLog("holValveControl wakeup:"+ex.getMessage());
                                needReceiveSerialData = false;
                                CommonUtility.SetRepeaterIsBusy(false);
                            }
                        }
                    }
                });
                SerialWakeUpHolThread.start();
            }else{
                SerialWakeUpBridgeThread_HolValve = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (true&& !Thread.interrupted()) {
                            if(wakeUpBridgeTryCount<=0){
                                break;
                            }
                            OpType = EnumOpType.HolValveControlWakeUpBridge.name();
                            CommonUtility.UpdateActivity("LoraSend:唤醒指定采集器 "+(Integer.valueOf(nodeID,16))+" 对应的中继器 "+(Integer.valueOf(bridgeID,16)));
                            String wakeUpCmd = CmdClass.SerialWakeUpBridge.replace("NNNN",bridgeID);
                            SendToClientBridge(wakeUpCmd, sleepTime);
                            wakeUpBridgeTryCount--;
                            try {
                                Thread.sleep(wakeUpBridgeDelay);
                            } catch (InterruptedException e) {
                                break;
                            }
                        }

                        if(wakeUpBridgeTryCount<=0){//中继器不响应
                            try {
                                String cc = "01";
                                String errorMsg = CommonUtility.RepeaterID+" "+(Integer.valueOf(bridgeID,16))+" 71 "+cc;
                                CommonUtility.WriteError(errorMsg);
                                CommonUtility.UpdateActivity("TcpSend:中继器唤醒失败");
                                String data = "FAFA0000"+CommonUtility.HexRepeaterID+"71CC0000"+(Integer.valueOf(nodeID,16))+"0F0F";
                                CommonUtility.SendTcpCmd(data);
                                needReceiveSerialData = false;
                                CommonUtility.SetRepeaterIsBusy(false);
                                CommonUtility.UpdateActivity("Result:采集器" + (Integer.valueOf(nodeID,16))+"阀控失败");
                            }catch (Exception ex){
                                CommonUtility.SetLog("holValveControl WakeUpBridge:"+ex.getMessage());
                                needReceiveSerialData = false;
                                CommonUtility.SetRepeaterIsBusy(false);
                            }
                        }

                    }
                });
                SerialWakeUpBridgeThread_HolValve.start();
            }
        }catch (Exception ex){
            CommonUtility.SetLog("holValveControl:"+ex.getMessage());
            needReceiveSerialData = false;
            CommonUtility.SetRepeaterIsBusy(false);
        }
    }

    /**
     * Starts a batch freeze: resets progress to "00", reads the month at chars 16-17 and the
     * node/repeater list, then runs the wake pass.
     */
    private void frozenCam(String tcpInfo){
        try{
            CommonUtility.FrozenCamProgress = "00";
            synchronized (lockNodeBridgeIDList) {
                // Two copies of the same list: the first drives the wake pass, the second the read
                // pass that follows it.
                batchCamNodeBridgeIDList = new ArrayList<String>();
                batchCamNodeBridgeIDListFrozen = new ArrayList<String>();

                month = tcpInfo.substring(16, 18);
                // The ID list runs from char 18 up to the last 4 chars, which the loop does not
                // read. Each entry is 8 hex chars, node then repeater, and leftover chars short of
                // 8 are dropped. For example, 16 chars give two entries.
                String strNodeBridgeIDs = tcpInfo.substring(18,tcpInfo.length()-4);


                for (int i = 0; i < strNodeBridgeIDs.length() / 8; i++) {
                    String tmpNodeID = strNodeBridgeIDs.substring(i * 8, i * 8 + 4);
                    String tmpBridgeID = strNodeBridgeIDs.substring(i * 8 + 4, i * 8 + 8);
                    batchCamNodeBridgeIDList.add(tmpNodeID+","+tmpBridgeID);
                    batchCamNodeBridgeIDListFrozen.add(tmpNodeID+","+tmpBridgeID);
                }

                // totalCam and currCam feed the progress percent in wakeUpCamFrozenCamData.
                CommonUtility.totalCam = batchCamNodeBridgeIDList.size();
                CommonUtility.currCam = 0;
            }

            wakeUpCamFrozen();
        }catch (Exception ex){
            CommonUtility.SetLog("frozenCam:"+ex.getMessage());
            needReceiveSerialData = false;
            CommonUtility.SetRepeaterIsBusy(false);
        }
    }

    //唤醒摄像表
    private void wakeUpCamFrozen(){
        try{
            // Stops any wake thread still running for the previous camera before nodeID, bridgeID
            // and the counters are overwritten for the next one.
            if(SerialWakeUpCamThread!=null){
                SerialWakeUpCamThread.interrupt();
                SerialWakeUpCamThread=null;
            }

            synchronized (lockNodeBridgeIDList) {
                // Each call takes the head entry off the wake list. When the list is empty, the
                // read pass begins.
                if (batchCamNodeBridgeIDList.size() > 0) {
                    String[] tmpInfo = (batchCamNodeBridgeIDList.get(0)).split(",");
                    nodeID = tmpInfo[0];
                    bridgeID = tmpInfo[1];
                    batchCamNodeBridgeIDList.remove(0);

                    wakeUpTryCount=3;
                    wakeUpBridgeTryCount=3;
                    if (bridgeID.equals("0000")) {//无中继器唤醒摄像表

                        SerialWakeUpCamThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                while (true&& !Thread.interrupted()) {
                                    if(wakeUpTryCount<=0){
                                        break;
                                    }

                                    OpType = EnumOpType.FrozenCamWakeUp.name();
                                    CommonUtility.UpdateActivity("LoraSend:唤醒指定采集器 "+(Integer.valueOf(nodeID,16)));
                                    String wakeUpCmd = CmdClass.SerialWakeUpCam.replace("NNNN",nodeID);

                                    SendToClientBridge(wakeUpCmd, sleepTime);
                                    wakeUpTryCount--;

                                    try {
                                        Thread.sleep(wakeUpClientDelay);
                                    } catch (InterruptedException e) {
                                        break;
                                    }

                                }

                                if(wakeUpTryCount<=0){//摄像表不响应
                                    // This runs on the wake thread itself after three unanswered
                                    // tries. wakeUpCamFrozen then interrupts this same thread,
                                    // which only sets its flag because run ends right after, and
                                    // then starts a thread for the next camera.
                                    wakeUpCamFrozen();//忽略，继续下一次唤醒摄像表
                                }
                            }
                        });
                        SerialWakeUpCamThread.start();
                    } else {//有中继器
                        // A camera behind a repeater is not woken in this pass. The next entry is
                        // taken at once on the same thread, and each such entry nests one more
                        // call. Java monitors are re-entrant, so the nested call can take
                        // lockNodeBridgeIDList again.
                        wakeUpCamFrozen();//当前在本线程执行
                    }
                } else {//唤醒所有摄像表结束，准备开始读取数据
                    wakeUpCamFrozenCamData();
                }
            }
        }catch (Exception ex){
            CommonUtility.SetLog("wakeUpCamFrozen:"+ex.getMessage());
            needReceiveSerialData = false;
            CommonUtility.SetRepeaterIsBusy(false);
        }
    }

    //唤醒摄像表后读数据准备收到串口数据更新进度条
    private void wakeUpCamFrozenCamData(){
        try{
            if(SerialWakeUpCamThread!=null){
                SerialWakeUpCamThread.interrupt();
                SerialWakeUpCamThread=null;
            }
            // Both wake threads from the read pass are stopped before the next entry is set up.
            if(SerialWakeUpBridgeThread_FrozenCam!=null){
                SerialWakeUpBridgeThread_FrozenCam.interrupt();
                SerialWakeUpBridgeThread_FrozenCam=null;
            }

            synchronized (lockNodeBridgeIDList) {
                // The read pass walks the second list head first. Direct cameras and repeaters are
                // both woken here. Each one still silent after three tries is logged, counted as
                // done, reported in progress and skipped.
                if (batchCamNodeBridgeIDListFrozen.size() > 0) {
                    String[] tmpInfo = (batchCamNodeBridgeIDListFrozen.get(0)).split(",");
                    nodeID = tmpInfo[0];
                    bridgeID = tmpInfo[1];
                    batchCamNodeBridgeIDListFrozen.remove(0);

                    wakeUpTryCount = 3;
                    wakeUpBridgeTryCount = 3;
                    if (bridgeID.equals("0000")) {//无中继器唤醒摄像表

                        wakeUpTryCount = 3;
                        SerialWakeUpCamThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                while (true&& !Thread.interrupted()) {
                                    if(wakeUpTryCount<=0){
                                        break;
                                    }
                                    OpType = EnumOpType.FrozenCamWakeUpSaveData.name();
                                    CommonUtility.UpdateActivity("LoraSend:唤醒指定采集器 "+(Integer.valueOf(nodeID,16)));
                                    String wakeUpCmd = CmdClass.SerialWakeUpCam.replace("NNNN",nodeID);

                                    SendToClientBridge(wakeUpCmd, sleepTime);
                                    wakeUpTryCount--;

                                    try {
                                        Thread.sleep(wakeUpClientDelay);
                                    } catch (InterruptedException e) {
                                        break;
                                    }
                                }
                                if(wakeUpTryCount<=0){//摄像表不响应
                                    String cc = "01";
                                    String errorMsg = CommonUtility.RepeaterID+" "+(Integer.valueOf(nodeID,16))+" 93 "+cc;
                                    CommonUtility.WriteError(errorMsg);
                                    //直接进行下一个唤醒
                                    CommonUtility.currCam++;
                                    // Progress goes out as a hex percent of cameras finished, and
                                    // only the read pass counts them. For example, 1 of 3 done
                                    // gives 100/3 = 33, sent as "21"; 3 of 3 gives 100, sent as
                                    // "64".
                                    CommonUtility.FrozenCamProgress = Integer.toHexString(Math.round(CommonUtility.currCam * 100 / CommonUtility.totalCam)).toUpperCase();
                                    String percentCmd = CmdClass.SendFrozenCamProgress.replace("RRRRRR",CommonUtility.HexRepeaterID).replace("PP",CommonUtility.FrozenCamProgress);
                                    CommonUtility.SendTcpCmd(percentCmd);
                                    wakeUpCamFrozenCamData();
                                }
                            }
                        });
                        SerialWakeUpCamThread.start();
                    } else {//有中继器
                        wakeUpBridgeTryCount = 3;
                        SerialWakeUpBridgeThread_FrozenCam = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                while (true&& !Thread.interrupted()) {
                                    if(wakeUpBridgeTryCount<=0){
                                        break;
                                    }
                                    OpType = EnumOpType.FrozenCamWakeUpSaveDataByBridge.name();
                                    CommonUtility.UpdateActivity("LoraSend:唤醒指定采集器 "+(Integer.valueOf(nodeID,16))+" 对应的中继器 "+(Integer.valueOf(bridgeID,16)));
                                    String wakeUpCmd = CmdClass.SerialWakeUpBridge.replace("NNNN",bridgeID);
                                    SendToClientBridge(wakeUpCmd, sleepTime);
                                    wakeUpBridgeTryCount--;

                                    try {
                                        Thread.sleep(wakeUpBridgeDelay);
                                    } catch (InterruptedException e) {
                                        break;
                                    }

                                }

                                if(wakeUpBridgeTryCount<=0){//中继器不响应
                                    CommonUtility.UpdateActivity("TcpSend:中继器唤醒失败");
                                    String cc = "01";
                                    String errorMsg = CommonUtility.RepeaterID+" "+(Integer.valueOf(bridgeID,16))+" 93 "+cc;
                                    CommonUtility.WriteError(errorMsg);
                                    //直接进行下一个唤醒
                                    CommonUtility.currCam++;
                                    CommonUtility.FrozenCamProgress = Integer.toHexString(Math.round(CommonUtility.currCam * 100 / CommonUtility.totalCam)).toUpperCase();
                                    String percentCmd = CmdClass.SendFrozenCamProgress.replace("RRRRRR",CommonUtility.HexRepeaterID).replace("PP",CommonUtility.FrozenCamProgress);
                                    CommonUtility.SendTcpCmd(percentCmd);
                                    wakeUpCamFrozenCamData();
                                }
                            }
                        });
                        SerialWakeUpBridgeThread_FrozenCam.start();
                    }

                } else {//唤醒所有摄像表已完成
                    //发送进度百分之百
                    CommonUtility.FrozenCamProgress = "64";
                    String percentCmd = CmdClass.SendFrozenCamProgress.replace("RRRRRR",CommonUtility.HexRepeaterID).replace("PP",CommonUtility.FrozenCamProgress);
                    CommonUtility.SendTcpCmd(percentCmd);
                    // The final reply is command 93 with the month. It is sent after the 100
                    // percent progress, and then the busy flag is cleared.
                    String data = "FAFA0000" + CommonUtility.HexRepeaterID + "93" + month + "0F0F";

                    CommonUtility.SendTcpCmd(data);
                    needReceiveSerialData = false;
                    CommonUtility.SetRepeaterIsBusy(false);
                    CommonUtility.UpdateActivity("Result:摄像表批量冻结完成");

                }
            }
        }catch (Exception ex){
            CommonUtility.SetLog("wakeUpCamFrozenCamData:"+ex.getMessage());
            needReceiveSerialData = false;
            CommonUtility.SetRepeaterIsBusy(false);
        }
    }

}
