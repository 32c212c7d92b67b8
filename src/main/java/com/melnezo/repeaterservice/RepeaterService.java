package com.melnezo.repeaterservice;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.NotificationCompat;

import com.example.uartdemo.SerialPort;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class RepeaterService extends Service {
    public static Handler tcpHandler;
    boolean GetLostPackageFrozenSuccess;
    boolean GetLostPackageSuccess;
    Thread StartProcessImageDataThread;
    Thread SerialCamThread;
    Thread SerialGetCamParamThread;
    Thread SerialSetCamParamThread;
    Thread SerialWakeUpCamThread;
    Thread SerialHolValveControlThread;
    Thread SerialGetHolDataThread;
    Thread SerialGetImagePackageThread;
    Thread StartProcessImageDataFrozenThread;
    Thread SerialWakeUpHolThread;
    private SoundPool soundPoolConnected;
    private SoundPool soundPoolCompleted;

    Thread SerialHolValveControlByBridgeThread;
    Thread SerialGetHolDataByBridgeThread;
    Thread SerialGetImagePackageByBridgeThread;
    Thread StartProcessImageDataByBridgeThread;
    Thread StartProcessImageDataFrozenByBridgeThread;

    Thread SerialWakeUpBridgeThread_Cam;
    Thread SerialWakeUpBridgeThread_FrozenCam;
    Thread SerialWakeUpBridgeThread_Hol;
    Thread SerialWakeUpBridgeThread_HolValve;
    Thread SerialWakeUpBridgeThread_BatchHol;

    String AesKey = "YOUR_AES_KEY_HEX";
    List<String> batchCamNodeBridgeIDList;
    List<String> batchCamNodeBridgeIDListFrozen;
    List<String> batchHolNodeBridgeIDList;

    private InputStream is;
    private OutputStream os;
    private SerialPort mSerialPort;
    private RecvThread recvThread;

    private int port = 0;
    int sleepTime = 200;
    private String OpType = EnumOpType.NULL.name();
    private boolean needReceiveSerialData = false;
    String nodeID;
    String bridgeID;
    String month;
    Date recPackageTime;
    String strCamHeight;
    String strRssi;
    String strVolt;

    StringBuilder sbCamImageData = new StringBuilder();
    List<String> lostPackage = new ArrayList<>();
    /**
     * The content between FA48 and the closing FB may not contain "FA", so a match cannot run into
     * a following FA-led frame.
     */
    Pattern patternEnd = Pattern.compile("FA48(((?!FA).)*)FB");
    Pattern patternEndByBridge = Pattern.compile("FE48(((?!FA).)*)FD");
    int wakeUpTryCount = 3;
    int wakeUpBridgeTryCount = 3;
    int wakeUpClientDelay = 10000;
    int wakeUpBridgeDelay = 10000;
    int wakeUpBridgeDelayForGetHol = 20000;
    int wakeUpBridgeDelayForHolValveControl = 30000;
    int wakeUpBridgeDelayForGetCamDataReturnImagePackage = 120000;
    int timeOutSerial = 10000;
    boolean timeOutSerialThreadIsRun = false;
    String valveControlKey = "";
    final Object lockNodeBridgeIDList = new Object();
    int holCmdIsExecTryCount = 3;
    int holBridgeCmdIsExecTryCount = 3;
    int camCmdIsExecTryCount = 3;
    int camBridgeCmdIsExecTryCount = 3;


    @Override
    public void onCreate() {
        super.onCreate();

        try {
            soundPoolConnected = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
            soundPoolConnected.load(this, R.raw.connected, 1);
            soundPoolCompleted = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
            soundPoolCompleted.load(this, R.raw.completed, 1);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));
            builder.setContentTitle("燃e宝集中器");
            builder.setContentText("集中器运行中……");

            Intent intent = new Intent(this, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            Notification notification = builder.build();
            // Running as a foreground service under notification id 1 keeps it running while in
            // the background.
            RepeaterService.this.startForeground(1, notification);

            CommonUtility.WarningCount = CommonUtility.ReadErrorCount();

            CommonUtility.CamProgress = "00";
            CommonUtility.FrozenCamProgress = "00";
            CommonUtility.BatchHolProgress = "00";

        }catch (Exception ex){

        }

        open();
        SetLoraModule();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    CommonUtility.StartTcpClient();
                    // Waits 2 s after starting the TCP client before sending the first heartbeat.
                    Thread.sleep(2000);
                    CommonUtility.SendHeartBeat();
                } catch (InterruptedException e) {
                }
            }
        }).start();

        // The Handler is created in onCreate, so it is bound to the main thread's looper, and
        // handleMessage runs there.
        tcpHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    // The message object must be a byte array. Any other type is caught by the
                    // outer handler and only logged.
                    final byte[] tcpInfo = (byte[]) msg.obj;
                    try {
                        String RecvStr = new String(tcpInfo, "utf-8");
                        if (RecvStr.toLowerCase().contains("viewlog")) {
                            CommonUtility.getLog();
                        } else if (RecvStr.toLowerCase().contains("dellog")) {
                            CommonUtility.delLog();
                        } else {
                            // Anything that is not a text log command is handled as hex. It is cut
                            // just after the first "0F0F", so bytes AA 0F 0F 01 become "AA0F0F".
                            // Input with no "0F0F" is dropped.
                            RecvStr = CommonUtility.byte2HexStr(tcpInfo);
                            int endIndex=RecvStr.indexOf("0F0F");
                            if(endIndex>-1){
                                RecvStr=RecvStr.substring(0,endIndex+4);
                                addTcpCmdToMemoryList(RecvStr);
                            }
                        }
                    } catch (Exception ex) {
                        CommonUtility.SetLog("handleMessage " + ex.getMessage());
                    }
                } catch (Exception ex) {
                    CommonUtility.SetLog("parseTcpInfo " + ex.getMessage());
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The outer loop restarts the polling loop after an interrupt, so this thread
                // never ends.
                while (true) {
                    try {
                        while (true) {
                            execCmdMemoryList();
                            CommonUtility.UpdateActivity("CmdListCount:" + CommonUtility.CmdMemoryList.size());
                            Thread.sleep(1000);
                        }
                    } catch (InterruptedException e) {
                    }
                }
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        while (true) {
                            synchronized (CommonUtility.lockCmdMemoryList) {
                                int cmdListCount = CommonUtility.CmdMemoryList.size();
                                CommonUtility.UpdateActivity("CmdListCount:" + cmdListCount);
                            }
                            Thread.sleep(1000);
                        }
                    } catch (InterruptedException e) {
                    }
                }
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        // The first update check happens 60 s after start, then once every 60 s.
                        Thread.sleep(60000);
                        CommonUtility.CheckUpdate();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // TcpClient.isOpen is checked before each cycle. If it is false when the check
                // runs, the loop exits and this thread ends.
                while (TcpClient.isOpen) {
                    try {
                        if (!CommonUtility.RepeaterIsBusy) {
                            // This module command is skipped while the repeater is busy. Otherwise
                            // it is repeated every 600000 ms (10 minutes).
                            SendToModule("AFAF0000AF800A020000990D0A", 0);
                        }
                        Thread.sleep(600000);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        boolean busy = CommonUtility.RepeaterIsBusy;
        CommonUtility.UpdateActivity("RepeaterStatus:" + (busy ? "忙" : "闲"));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        close();
        super.onDestroy();
        // Passing null removes every pending message and callback on the shared static handler.
        tcpHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class RecvThread extends Thread {
        @Override
        public void run() {
            try {
                // Polls the serial input every 10 ms. Any exception, including an interrupt during
                // sleep, ends the thread silently.
                while (!isInterrupted()) {
                    byte[] buffer = new byte[20 * 1024];
                    // A null stream ends the thread rather than waiting for the port to open.
                    if (is == null) {
                        return;
                    }

                    int avi = is.available();
                    if (avi > 0) {
                        // 串口中还有剩余数据未读取，适当延时等待，再开始读取以保证能读到完整的一帧。
                        Thread.sleep(100);
                        int size = is.read(buffer);
                        if (size > 0) {
                            onDataReceived(buffer, size);
                        }
                    }
                    Thread.sleep(10);
                }
            } catch (Exception ex) {
            }
        }
    }

    private void UpdateModuleFromConfig() {
        try {
            String NetID = CommonUtility.ReadConfig(EnumInfoType.NetID);
            int intNetID = Integer.valueOf(NetID);
            // The checksum is the low byte of 676 + NetID. For NetID 10 that is 686 % 256 = 174,
            // written as "AE".
            int cs = 676 + intNetID;
            cs = cs % 256;
            String hexCs = Integer.toHexString(cs).toUpperCase();
            // The checksum must fill the two-character "CS" slot, so values below 16 get a leading
            // zero.
            if (hexCs.length() == 1) {
                hexCs = "0" + hexCs;
            }

            String cmd = CmdClass.SetModuleNetID.replace("NN", Integer.toHexString(intNetID)).replace("CS", hexCs);
            SendToModule(cmd, 1000);
        } catch (Exception ex) {
            CommonUtility.SetLog("ReadConfig_SetModuleNetID " + ex.getMessage());
        }

        try {
            String NetID = CommonUtility.ReadConfig(EnumInfoType.NetID);
            int intNetID = Integer.valueOf(NetID);

            // Worked example: NetID 10 gives 430000000 / 61.035, which rounds to 7045138
            // (0x6B8012). The multiplication is int arithmetic done before the division to double.
            int intFrq = (int) (Math.round (1000000 * (intNetID + 420)/61.035));
            String frqStr = Integer.toHexString(intFrq).toUpperCase();
            if (frqStr.length() % 2 > 0) {
                frqStr = "0" + frqStr;
            }
            // The split assumes exactly three bytes (six hex digits). A shorter value throws here,
            // and the exception is only logged. For 0x6B8012 the bytes are 6B, 80 and 12.
            String frq1 = frqStr.substring(0, 2);
            String frq2 = frqStr.substring(2, 4);
            String frq3 = frqStr.substring(4, 6);

            // Example: 0x9B + 0x6B + 0x80 + 0x12 = 408, and 408 % 256 = 152, which is "98".
            int cs = 0x9B + Integer.valueOf(frq1, 16) + Integer.valueOf(frq2, 16) + Integer.valueOf(frq3, 16);
            cs = cs % 256;
            String hexCs = Integer.toHexString(cs).toUpperCase();
            if (hexCs.length() == 1) {
                hexCs = "0" + hexCs;
            }

            String cmd = CmdClass.SetModuleFrq.replace("FRQFRQ", frqStr).replace("CS", hexCs);
            OpType = EnumOpType.SetModuleFrqByConfig.name();
            SendToModule(cmd, 1000);

        } catch (Exception ex) {
            CommonUtility.SetLog("ReadConfig_SetModuleFrq " + ex.getMessage());
        }
    }

    void SetLoraModule() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {

        }

        int para = 1;
        // Each setting below uses the same checksum rule: the low byte of a fixed base plus the
        // parameter. Here it is 673 % 256 = 161 ("A1"). The others are 679 → "A7", 677 → "A5", 680
        // → "A8" and 682 → "AA".
        int cs = 672 + para;

        try {
            cs = cs % 256;
            String hexCs = Integer.toHexString(cs).toUpperCase();
            if (hexCs.length() == 1) {
                hexCs = "0" + hexCs;
            }


            String cmd = CmdClass.SetModuleCenter.replace("CS", hexCs);
            SendToModule(cmd, 1000);
        } catch (Exception ex) {

        }

        int para2 = 11;
        cs = 668 + para2;

        try {
            cs = cs % 256;
            String hexCs = Integer.toHexString(cs).toUpperCase();
            if (hexCs.length() == 1) {
                hexCs = "0" + hexCs;
            }


            String cmd = CmdClass.SetModuleRFFactor.replace("CS", hexCs);
            SendToModule(cmd, 1000);
        } catch (Exception ex) {

        }

        int para3 = 7;
        cs = 670 + para3;

        try {
            cs = cs % 256;
            String hexCs = Integer.toHexString(cs).toUpperCase();
            if (hexCs.length() == 1) {
                hexCs = "0" + hexCs;
            }


            String cmd = CmdClass.SetModuleRFBW.replace("CS", hexCs);
            SendToModule(cmd, 1000);
        } catch (Exception ex) {

        }

        int para4 = 0;
        cs = 680 + para4;

        try {
            cs = cs % 256;
            String hexCs = Integer.toHexString(cs).toUpperCase();
            if (hexCs.length() == 1) {
                hexCs = "0" + hexCs;
            }


            String cmd = CmdClass.SetModuleSleepTime.replace("CS", hexCs);
            SendToModule(cmd, 1000);
        } catch (Exception ex) {

        }

        int para5 = 0;
        cs = 682 + para5;

        try {
            cs = cs % 256;
            String hexCs = Integer.toHexString(cs).toUpperCase();
            if (hexCs.length() == 1) {
                hexCs = "0" + hexCs;
            }


            String cmd = CmdClass.SetModuleBreathTime.replace("CS", hexCs);
            SendToModule(cmd, 1000);
        } catch (Exception ex) {

        }

        // The config-derived net ID and frequency are sent last, after the fixed module settings.
        UpdateModuleFromConfig();


    }
}
