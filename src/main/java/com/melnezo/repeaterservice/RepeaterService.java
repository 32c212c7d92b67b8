package com.melnezo.repeaterservice;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.NotificationCompat;

import com.example.uartdemo.SerialPort;
import com.example.uartdemo.Tools;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All operation state lives in instance fields shared by the serial receive thread, the queue
 * worker and the short-lived retry and watcher threads. Reply branches read the nodeID, bridgeID
 * and month that the starting command left behind, so the design depends on one operation running
 * at a time; the queue worker starts a new command only while the busy flag is clear.
 */
public class RepeaterService extends Service {
    /**
     * Created in onCreate on the thread that runs it. handleMessage casts msg.obj to a byte array,
     * and onDestroy drops any messages still pending on it.
     */
    public static Handler tcpHandler;
    /**
     * Set by parseSerialReceive when any chunk arrives during a frozen lost-package round.
     * GetLostPackageFrozen reads it to decide whether to send its next request, and clears it
     * after each three-step pass.
     */
    boolean GetLostPackageFrozenSuccess;
    /**
     * Set by parseSerialReceive when any chunk arrives during a direct lost-package round. Once it
     * is true, GetLostPackage skips the rest of its current pass without sending or waiting, then
     * clears it.
     */
    boolean GetLostPackageSuccess;
    /**
     * Watcher for a direct image transfer. It ends when it finds the end marker or when chunks
     * stop for longer than timeOutSerial, and then hands the gathered text to processImageData.
     */
    Thread StartProcessImageDataThread;
    /**
     * Each of these fields holds the retry thread of one stage. The branch of parseSerialReceive
     * that sees the expected reply interrupts that thread, so its failure report does not run, and
     * then drops the reference.
     */
    Thread SerialCamThread;
    Thread SerialGetCamParamThread;
    Thread SerialSetCamParamThread;
    Thread SerialWakeUpCamThread;
    Thread SerialHolValveControlThread;
    Thread SerialGetHolDataThread;
    Thread SerialGetImagePackageThread;
    Thread StartProcessImageDataFrozenThread;
    Thread SerialWakeUpHolThread;
    /**
     * Each pool holds one loaded sample, played by sound ID 1: the connected sound when a handset
     * strength check starts, the completed sound after a frequency acknowledgement.
     */
    private SoundPool soundPoolConnected;
    private SoundPool soundPoolCompleted;

    /**
     * Bridged counterparts of the stage threads above. Their loops wait the longer bridge delays
     * between tries.
     */
    Thread SerialHolValveControlByBridgeThread;
    Thread SerialGetHolDataByBridgeThread;
    Thread SerialGetImagePackageByBridgeThread;
    Thread StartProcessImageDataByBridgeThread;
    Thread StartProcessImageDataFrozenByBridgeThread;

    /**
     * A separate bridge wake-up field per operation lets wakeUpCamFrozenCamData and wakeUpHolBatch
     * interrupt only the bridge wake-up of their own batch before they start the next entry.
     */
    Thread SerialWakeUpBridgeThread_Cam;
    Thread SerialWakeUpBridgeThread_FrozenCam;
    Thread SerialWakeUpBridgeThread_Hol;
    Thread SerialWakeUpBridgeThread_HolValve;
    Thread SerialWakeUpBridgeThread_BatchHol;

    /**
     * Key handed to AESUtils when SendToClientBridge encrypts node frames and when onDataReceived
     * decrypts 16-byte replies, so the two directions stay paired.
     */
    String AesKey = "05060701010109090000000000000000";
    /**
     * Entries are "NNNN,BBBB" strings of four hex digits each. frozenCam fills both lists from the
     * same frame, and they are read and shrunk only under lockNodeBridgeIDList.
     */
    List<String> batchCamNodeBridgeIDList;//批量冻结摄像表Node,Bridge
    List<String> batchCamNodeBridgeIDListFrozen;//批量冻结摄像表的数据Node,Bridge
    /**
     * Filled by batchHol and consumed head-first by wakeUpHolBatch, both under
     * lockNodeBridgeIDList.
     */
    List<String> batchHolNodeBridgeIDList;

    /**
     * Set by open. RecvThread polls is, and the three send methods write to os. A failed open
     * leaves both null.
     */
    private InputStream is;
    private OutputStream os;
    private SerialPort mSerialPort;
    /**
     * The polling thread started by open and interrupted by close.
     */
    private RecvThread recvThread;

    /**
     * Serial port number, passed both to the SerialPort constructor and to close.
     */
    private int port = 0;
    /**
     * Delay in milliseconds that the send methods apply before each write issued from the
     * operation handlers and retry threads.
     */
    int sleepTime = 200;
    /**
     * Holds the name() of an EnumOpType constant, compared with equals in parseSerialReceive to
     * choose which reply branch runs. Wake-up threads set it on every pass before they send. Reply
     * branches move it to the next stage before they start the next retry thread.
     */
    private String OpType = EnumOpType.NULL.name(); //管道1操作类型
    /**
     * Set by execCmdMemoryList when a command is taken from the queue, and cleared by whichever
     * path ends the operation. While it is false, parseSerialReceive skips the OpType dispatch
     * entirely. The handset strength reply releases the busy flag only when it is false.
     */
    private boolean needReceiveSerialData = false;
    /**
     * nodeID and bridgeID are four-hex-digit strings cut from server frames or batch entries. A
     * bridgeID of "0000" selects the direct path. Integer.valueOf(..., 16) turns them into decimal
     * for log text and storage keys.
     */
    String nodeID; //采集器地址
    String bridgeID; //中继器地址
    /**
     * Two hex digits. "00" makes getCamData and getHolData skip the local store and query the
     * node. Stored data is keyed by its decimal form.
     */
    String month;
    /**
     * Time of the last chunk that counted toward the current transfer. The watcher threads compare
     * it with the current time against timeOutSerial.
     */
    Date recPackageTime;
    String strCamHeight;//采集器安装高度
    /**
     * strRssi and strVolt are two-hex-digit fields copied from wake-up or valve replies into later
     * TCP reports. The valve branches reset them to "00" after reporting.
     */
    String strRssi;
    String strVolt;

    /**
     * Collects image chunks for the current transfer. It is replaced at the start of each
     * transfer, and watchers read it on every pass while the serial thread appends, hence a
     * StringBuffer.
     */
    StringBuffer sbCamImageData = new StringBuffer();
    /**
     * Indexes of image packages to request again, as two upper-case hex digits. The
     * processImageData methods fill it, and the GetLostPackage methods drain it head-first. Direct
     * and frozen transfers share it.
     */
    List<String> lostPackage = new ArrayList<>();
    /**
     * Index 48 hex (72) comes right after 47, the last of the 72 indexes the package loops check,
     * so the watchers take a package with that index as the end of the transfer. The tempered
     * (?!FA) part stops the match before the next FA, so one match never spans two packages.
     */
    Pattern patternEnd = Pattern.compile("FA48(((?!FA).)*)FB");
    /**
     * Bridged transfers frame the end package with FE and FD. The inner part still may not contain
     * FA.
     */
    Pattern patternEndByBridge = Pattern.compile("FE48(((?!FA).)*)FD");
    /**
     * Set to 3 before each direct wake-up thread starts. The thread decrements it after every
     * send, and its failure report runs only once the count is used up.
     */
    int wakeUpTryCount = 3;
    //对中继器唤醒尝试次数
    int wakeUpBridgeTryCount = 3;
    /**
     * Wait in milliseconds after each direct send, 10 s, so three tries span about 30 s.
     */
    int wakeUpClientDelay = 10000;
    //每次唤醒中继器间隔延迟时间,毫秒
    int wakeUpBridgeDelay = 10000;
    /**
     * Bridge waits per try: 20 s for meter data, 30 s for valve control and 120 s for an image.
     * Three unanswered tries therefore take up to 60 s, 90 s or 6 minutes.
     */
    int wakeUpBridgeDelayForGetHol = 20000;
    int wakeUpBridgeDelayForHolValveControl = 30000;
    int wakeUpBridgeDelayForGetCamDataReturnImagePackage = 120000;
    /**
     * Milliseconds of chunk silence after which a watcher processes whatever has arrived.
     */
    int timeOutSerial = 10000;
    /**
     * Keeps one watcher per transfer: the first chunk that reaches the check sets it and starts
     * the watcher. getCamData clears it for single transfers, and the frozen paths clear it before
     * each camera.
     */
    boolean timeOutSerialThreadIsRun = false;
    /**
     * Two hex digits from the valve command, put into the CC slot of the valve frames.
     */
    String valveControlKey = "";
    /**
     * Guards the three batch lists, which the queue worker and the retry threads both read and
     * shrink.
     */
    final Object lockNodeBridgeIDList = new Object();
    /**
     * Try counters for the command stage after a wake-up. Each reply branch sets its counter to 3
     * before it starts the retry thread. The batch and frozen bridged paths keep counters of their
     * own.
     */
    int holCmdIsExecTryCount = 3;
    int holBridgeCmdIsExecTryCount = 3;
    int camCmdIsExecTryCount = 3;
    int camBridgeCmdIsExecTryCount = 3;
    /**
     * The worker threads started in onCreate, interrupted in onDestroy.
     */
    private final List<Thread> workerThreads = new ArrayList<>();


    /**
     * Order matters here. The sounds and the foreground notification come first, and open() must
     * run before SetLoraModule because every module command writes to os. SetLoraModule sleeps up
     * to about 7.1 s in total on this thread. The TCP client and the workers start after that, and
     * tcpHandler is assigned after the TCP thread has been started.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Each pool loads a single sample, which later play(1, ...) calls address by sound ID
            // 1.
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
            // Tapping the notification opens MainActivity. FLAG_UPDATE_CURRENT reuses a matching
            // PendingIntent with request code 0 and updates its extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            Notification notification = builder.build();
            // Notification id 1; as a foreground service the process keeps running while the
            // endless workers do their work.
            startForeground(1, notification);

            // The warning counter starts from the number of stored error records.
            CommonUtility.WarningCount = CommonUtility.ReadErrorCount();

            CommonUtility.CamProgress = "00";
            CommonUtility.FrozenCamProgress = "00";
            CommonUtility.BatchHolProgress = "00";

        }catch (Exception ex){

        }

        open();
        SetLoraModule();

        // One-shot thread: it starts the TCP client, waits 2 s, then sends a single heartbeat. It
        // is registered so that onDestroy can interrupt the wait.
        startWorker(new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    CommonUtility.StartTcpClient();
                    Thread.sleep(2000);
                    CommonUtility.SendHeartBeat();
                } catch (InterruptedException e) {
                }
            }
        }));

        // The no-argument Handler binds to the looper of the thread running onCreate, so
        // handleMessage runs on that thread. Command frames are only queued here; the serial work
        // happens on the queue worker.
        tcpHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    final byte[] tcpInfo = (byte[]) msg.obj;
                    try {
                        // The bytes are first read as UTF-8 text, so the plain-text requests
                        // viewlog and dellog, matched case-insensitively anywhere in the message,
                        // bypass the command queue.
                        String RecvStr = new String(tcpInfo, "utf-8");
                        if (RecvStr.toLowerCase().contains("viewlog")) {
                            CommonUtility.getLog();
                        } else if (RecvStr.toLowerCase().contains("dellog")) {
                            CommonUtility.delLog();
                        } else {
                            // Other messages become hex text. Everything after the first 0F0F is
                            // cut off, and a message without 0F0F is dropped. For example, hex
                            // FAFA…0F0F0000 keeps the text up to and including 0F0F.
                            RecvStr = CommonUtility.byte2HexStr(tcpInfo);
                            int endIndex=RecvStr.indexOf("0F0F");
                            if(endIndex>-1){
                                RecvStr=RecvStr.substring(0,endIndex+4);
                                // Queued instead of run here, so this handler never waits on
                                // serial replies.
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

        // Queue worker: at most one command starts per second, and only while the busy flag is
        // clear, so commands run one after another.
        startWorker(new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls the queue once a second until onDestroy interrupts it.
                while (true) {
                    try {
                        while (true) {
                            execCmdMemoryList();
                            CommonUtility.UpdateActivity("CmdListCount:" + CommonUtility.CmdMemoryList.size());
                            Thread.sleep(1000);
                        }
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }));

        // Reports the queue length once a second. The length is read under lockCmdMemoryList.
        startWorker(new Thread(new Runnable() {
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
                        return;
                    }
                }
            }
        }));

        // Runs CheckUpdate once a minute, the first time one minute after start.
        startWorker(new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(60000);
                        CommonUtility.CheckUpdate();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }));

        startWorker(new Thread(new Runnable() {
            @Override
            public void run() {
                // TcpClient.isOpen is checked after each cycle, so the first query goes out while
                // the link is still connecting. If it is false when the check runs, the loop exits
                // and this thread ends.
                do {
                    try {
                        if (!CommonUtility.RepeaterIsBusy) {
                            // The fixed module frame goes out only while no operation holds the
                            // busy flag, so it does not cut into an operation's serial exchange.
                            // The loop repeats every 600000 ms, ten minutes.
                            SendToModule("AFAF0000AF800A020000990D0A", 0);
                        }
                        Thread.sleep(600000);
                    } catch (InterruptedException e) {
                        return;
                    }
                } while (TcpClient.isOpen);
            }
        }));
    }

    /**
     * Reports the busy flag to the activity on every start request. The service itself is set up
     * in onCreate.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        boolean busy = CommonUtility.RepeaterIsBusy;
        CommonUtility.UpdateActivity("RepeaterStatus:" + (busy ? "忙" : "闲"));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Closing the port first interrupts RecvThread and cuts power, so no serial chunk is
        // parsed while the rest shuts down.
        close();
        // The endless worker threads of onCreate end on an interrupt; a new onCreate starts its own.
        for (Thread worker : workerThreads) {
            worker.interrupt();
        }
        soundPoolConnected.release();
        soundPoolCompleted.release();
        super.onDestroy();
        // Pending tcpHandler messages are removed last, after super.onDestroy.
        tcpHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Registers the thread before starting it, so onDestroy interrupts every worker started this
     * way.
     */
    private void startWorker(Thread worker) {
        workerThreads.add(worker);
        worker.start();
    }

    /**
     * Returns null, so clients cannot bind to the service; it runs only as a started service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Polls the input stream every 10 ms. When bytes are waiting it sleeps 100 ms so more of the
     * frame arrives, reads up to 20 KiB in one call and passes that chunk to onDataReceived as one
     * unit. An interrupt during either sleep, or any other exception, ends the loop through the
     * outer catch.
     */
    private class RecvThread extends Thread {
        @Override
        public void run() {
            try {
                while (!isInterrupted()) {
                    // A fresh buffer on each pass; only the first size bytes are passed on.
                    byte[] buffer = new byte[20 * 1024];
                    // A port that failed to open leaves is null, and the thread ends at once.
                    if (is == null) {
                        return;
                    }

                    int avi = is.available();
                    if (avi > 0) {
                        // 串口中还有剩余数据未读取，适当延时等待，再开始读取以保证能读到完整的一帧。
                        Thread.sleep(100);
                        // One read can still hold part of a frame or several frames, and
                        // parseSerialReceive treats the whole chunk as one frame.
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

    /**
     * Sends two module commands derived from the stored NetID, which is kept as decimal text: the
     * NetID setting first, then the frequency setting. Each has its own try block, so a failure
     * while building the first still lets the second be sent.
     */
    private void UpdateModuleFromConfig() {
        try {
            String NetID = CommonUtility.ReadConfig(EnumInfoType.NetID);
            int intNetID = Integer.valueOf(NetID);
            // The checksum is 676 plus the NetID, modulo 256. For NetID 5 that is 681 % 256 = 169,
            // sent as "A9".
            int cs = 676 + intNetID;
            cs = cs % 256;
            String hexCs = Integer.toHexString(cs).toUpperCase();
            if (hexCs.length() == 1) {
                hexCs = "0" + hexCs;
            }

            // NN becomes the NetID in two hex digits, so NetID 20 is sent as "14".
            String cmd = CmdClass.SetModuleNetID.replace("NN", String.format("%02X", intNetID)).replace("CS", hexCs);
            SendToModule(cmd, 1000);
        } catch (Exception ex) {
            CommonUtility.SetLog("ReadConfig_SetModuleNetID " + ex.getMessage());
        }

        try {
            String NetID = CommonUtility.ReadConfig(EnumInfoType.NetID);
            int intNetID = Integer.valueOf(NetID);

            // Frequency word: (NetID + 420) × 1000000 / 61.035, rounded. For NetID values 0 to 255
            // the result lies between 100000 and FFFFFF hex, so it has six hex digits and splits
            // into the three bytes below.
            int intFrq = (int) (Math.round (1000000 * (intNetID + 420)/61.035));
            String frqStr = Integer.toHexString(intFrq).toUpperCase();
            // Pads an odd-length hex string to whole bytes.
            if (frqStr.length() % 2 > 0) {
                frqStr = "0" + frqStr;
            }
            String frq1 = frqStr.substring(0, 2);
            String frq2 = frqStr.substring(2, 4);
            String frq3 = frqStr.substring(4, 6);

            // The checksum is 9B hex plus the three frequency bytes, modulo 256.
            int cs = 0x9B + Integer.valueOf(frq1, 16) + Integer.valueOf(frq2, 16) + Integer.valueOf(frq3, 16);
            cs = cs % 256;
            String hexCs = Integer.toHexString(cs).toUpperCase();
            if (hexCs.length() == 1) {
                hexCs = "0" + hexCs;
            }

            String cmd = CmdClass.SetModuleFrq.replace("FRQFRQ", frqStr).replace("CS", hexCs);
            // Marks the pending acknowledgement, so parseSerialReceive plays the completed sound
            // and resets OpType when the module confirms the frequency.
            OpType = EnumOpType.SetModuleFrqByConfig.name();
            SendToModule(cmd, 1000);

        } catch (Exception ex) {
            CommonUtility.SetLog("ReadConfig_SetModuleFrq " + ex.getMessage());
        }
    }

    /**
     * Sends five fixed settings to the module, then the stored NetID and frequency. Each checksum
     * is a constant plus a one-byte parameter, modulo 256, padded to two hex digits. SendToModule
     * waits 1000 ms before each write, so the whole sequence takes about 7.1 s. Each command has
     * its own try block, so one failed command does not stop the rest.
     */
    void SetLoraModule() {
        try {
            // Short pause before the first module write; open() runs just before this method in
            // onCreate.
            Thread.sleep(100);
        } catch (InterruptedException e) {

        }

        int para = 1;
        // 673 % 256 = 161, sent as "A1".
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
        // 679 % 256 = 167, sent as "A7".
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
        // 677 % 256 = 165, sent as "A5".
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
        // 680 % 256 = 168, sent as "A8".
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
        // 682 % 256 = 170, sent as "AA".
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

        // Runs last, after the five fixed settings.
        UpdateModuleFromConfig();


    }

/**
 * Works in two stages on the hex text of one received chunk. The first if-else chain matches
 * handset and module markers with contains, whatever operation is running. Then, only while
 * needReceiveSerialData is set, the OpType chain picks the branch of the current operation. A
 * branch that does not find its marker leaves the state unchanged, so stray chunks are ignored.
 * One chunk can match in both stages.
 */
private void parseSerialReceive(String receiveData){
    try{
        if (receiveData.contains(CmdClass.HSCheckStrength)) {
            try{
                boolean repeaterIsBusy;
                // The flag is read under lockRepeaterIsBusy. A strength check that arrives while
                // an operation runs is ignored, so it does not interrupt a queued command.
                synchronized(CommonUtility.lockRepeaterIsBusy)
                {
                    repeaterIsBusy = CommonUtility.RepeaterIsBusy;
                }
                if (!repeaterIsBusy) {
                    // Claims the busy flag without setting needReceiveSerialData, so the queue
                    // waits until the module's strength reply below releases it.
                    CommonUtility.SetRepeaterIsBusy(true);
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
                // The strength byte sits at hex positions 16–17. A frame shorter than 18
                // characters reports "00".
                if (receiveData.length() < 18) {
                    strength = "00";
                } else {
                    strength = receiveData.substring(16, 18);
                }

                CommonUtility.UpdateActivity("LoraSend:强度检测" + CmdClass.SendStrengthToHS.replace("RR", strength));
                SendToHS(CmdClass.SendStrengthToHS.replace("RR", strength));
                // Releases the flag only when no queued operation owns it; otherwise the running
                // operation keeps it.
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
            // The frequency acknowledgement is handled according to what asked for it.
            // CheckRepeaterFrqByNetID only resets OpType. An installation replies to the handset
            // with the success frame and plays the completed sound. A config-driven setting plays
            // the sound. For any other OpType nothing happens.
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
            // Installation frame from the handset: repeater ID at hex positions 10–13, NetID at
            // 16–17 and a 40-character community name at 18–57. Each step has its own try block,
            // so one bad field is logged and the rest still run. The three install counts are
            // reset to 0.
            try
            {
                // Converted from hex to decimal and padded to five digits, so "0064" becomes
                // "00100".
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
                // Same checksum as the config path: NetID 05 gives 5 + 676 = 681, and 681 % 256 =
                // 169, "A9".
                int cs = Integer.valueOf(NetID, 16) + 676;
                cs = cs % 256;
                String cmd = CmdClass.SetModuleNetID.replace("NN", NetID).replace("CS", String.format("%02X", cs));
                // Replaced by InstallRepeater_SetModuleFrq a few steps later when the frequency
                // command goes out, so the success reply to the handset follows the frequency
                // acknowledgement.
                OpType = EnumOpType.InstallRepeater_SetModuleNetID.name();
                SendToModule(cmd,sleepTime);
            }
            catch (Exception ex)
            {
                CommonUtility.SetLog("WriteConfig_SetModuleNetID " + ex.getMessage());
            }
            try
            {
                // Forty hex characters, that is 20 bytes, are decoded as the community name.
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
                intNetID = Integer.valueOf(receiveData.substring(16, 18), 16);
                CommonUtility.UpdateActivity("NetID:" + intNetID);
                // Stored as decimal text, which UpdateModuleFromConfig parses back with base 10
                // after a restart.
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
                if (frqStr.length() % 2 > 0) {
                    frqStr = "0" + frqStr;
                }

                String frq1 = frqStr.substring(0, 2);
                String frq2 = frqStr.substring(2, 4);
                String frq3 = frqStr.substring(4, 6);
                // 667 % 256 = 155 = 9B hex, so this gives the same checksum as the 9B that
                // UpdateModuleFromConfig uses.
                int cs = Integer.valueOf(frq1, 16) + 667 + Integer.valueOf(frq2, 16) + Integer.valueOf(frq3, 16);
                int cs1 = cs % 256;
                String cmd = CmdClass.SetModuleFrq.replace("FRQFRQ", frqStr).replace("CS", String.format("%02X", cs1));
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
                // Each operation below has a wake-up stage and a command stage. The stage name in
                // OpType decides which marker is expected next.
                if (OpType.equals(EnumOpType.GetCamDataWakeUp.name())) {
                    if (receiveData.contains(CmdClass.SerialWakeUpCamMark)) {
                        try
                        {
                            // Stopping the wake-up thread first keeps its failure report from
                            // running after the node has answered.
                            if (SerialWakeUpCamThread != null)
                            {
                                SerialWakeUpCamThread.interrupt();
                                SerialWakeUpCamThread = null;
                            }
                            // The voltage byte is at hex positions 8–9 when the frame has at least
                            // 12 characters; otherwise "00" is used.
                            if(receiveData.length() < 12){
                                strVolt = "00";
                            }
                            else {
                                strVolt = receiveData.substring(8, 10);
                            }
                            // OpType moves on before the retry thread starts, so the photo
                            // acknowledgement goes to the next branch.
                            OpType = EnumOpType.GetCamDataCam.name();
                            camCmdIsExecTryCount = 3;
                            // Retry loop used by every stage: decrement the counter, send, then
                            // wait wakeUpClientDelay (10000 ms). That allows up to 3 sends over
                            // about 30 s. The reply branch interrupts the thread, which then
                            // ends at once, also during its last wait. Once the counter has
                            // reached zero without a reply, the failure report below runs.
                            SerialCamThread = new Thread(new Runnable() {
                                public void run() {
                                    while (!Thread.interrupted()) {
                                        if(camCmdIsExecTryCount <= 0)
                                        {
                                            break;
                                        }
                                        camCmdIsExecTryCount--;
                                        CommonUtility.UpdateActivity("LoraSend:启动采集器" + Integer.valueOf(nodeID, 16) + "拍照");
                                        SendToClientBridge(CmdClass.SerialCam.replace("NNNN", nodeID),sleepTime);
                                        try {
                                            Thread.sleep(wakeUpClientDelay);
                                        } catch (InterruptedException e) {
                                            return;
                                        }
                                    }
                                    if(camCmdIsExecTryCount<=0){
                                        String cc = "02";
                                        // The record "RepeaterID node 92 02" is what returnWarning
                                        // later reads back and reports.
                                        String errorMsg = CommonUtility.RepeaterID + " " + Integer.valueOf(nodeID, 16) + " 92 " + cc;
                                        CommonUtility.WriteError(errorMsg);
                                        String data = "FAFA0000" + CommonUtility.HexRepeaterID + "92" + nodeID + cc + month + strVolt + "0F0F";
                                        CommonUtility.SendTcpCmd(data);
                                        // Releasing both flags ends the operation and lets the
                                        // queue move on.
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
                            // A new buffer is created before the first request, so chunks of an
                            // earlier transfer are not mixed in. getCamData has already cleared
                            // timeOutSerialThreadIsRun.
                            OpType = EnumOpType.GetCamDataReturnImagePackage.name();
                            camCmdIsExecTryCount = 3;
                            sbCamImageData = new StringBuffer();
                            SerialGetImagePackageThread = new Thread(new Runnable() {
                                public void run() {
                                    while (!Thread.interrupted()) {
                                        if(camCmdIsExecTryCount <= 0)
                                        {
                                            break;
                                        }
                                        camCmdIsExecTryCount--;
                                        CommonUtility.UpdateActivity("LoraSend:开始获取采集器" + Integer.valueOf(nodeID, 16) + "图片");
                                        // PP is filled with "AA" here. The lost-package requests
                                        // use the same template with a package index in its place.
                                        SendToClientBridge(CmdClass.SerialGetImagePackage.replace("NNNN", nodeID).replace("PP", "AA"),sleepTime);
                                        try {
                                            Thread.sleep(wakeUpClientDelay);
                                        } catch (InterruptedException e) {
                                            return;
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
                        // The first chunk stops the request thread, so it neither resends nor
                        // reports failure. Every chunk, with or without a marker, is appended and
                        // refreshes recPackageTime.
                        if (SerialGetImagePackageThread != null)
                        {
                            SerialGetImagePackageThread.interrupt();
                            SerialGetImagePackageThread = null;
                        }
                        sbCamImageData.append(receiveData);
                        recPackageTime = new Date();
                        // Progress is the two hex digits after the first FA. When those are FA
                        // again, no progress is sent for that chunk. "00" is sent as "FF". For
                        // example, a chunk holding ...FA2A... reports "2A".
                        int ind = receiveData.indexOf("FA");
                        if (ind > -1)
                        {
                            String strTest = receiveData.substring(ind + 2, ind + 4);
                            if(!strTest.equals("FA")) {
                                CommonUtility.CamProgress = receiveData.substring(ind + 2, ind + 4);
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
                        // Only the first chunk starts the watcher. It checks once a second: the
                        // end marker finishes the transfer at once; otherwise more than
                        // timeOutSerial of silence finishes it with whatever arrived. Without an
                        // end marker, the last chunk is processed 10 to 11 s after it came in.
                        if (!timeOutSerialThreadIsRun)
                        {
                            timeOutSerialThreadIsRun = true;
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
                        // Any chunk in this stage counts as a reply and stops GetLostPackage from
                        // sending the rest of its current pass. The chunk is appended so that
                        // CombinePackageToImage can find it.
                        GetLostPackageSuccess = true;
                        sbCamImageData.append(receiveData);
                        if (receiveData.contains("FA"))
                        {
                            // The package number is read at hex positions 2–3, which assumes the
                            // chunk starts with FA; FA0C... is logged as package 12.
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
                    // A bridged camera request skips the photo stage. Once the bridge answers, the
                    // image is requested through it at once.
                    if (receiveData.contains(CmdClass.SerialWakeUpBridgeMark)) {
                        try
                        {
                            if (SerialWakeUpBridgeThread_Cam != null)
                            {
                                SerialWakeUpBridgeThread_Cam.interrupt();
                                SerialWakeUpBridgeThread_Cam = null;
                            }
                            // The voltage byte is at hex positions 10–11 of the bridge reply.
                            strVolt = receiveData.substring(10, 12);
                            CommonUtility.UpdateActivity("LoraReceive:中继器" + Integer.valueOf(bridgeID, 16) + "唤醒成功");
                            OpType = EnumOpType.GetCamDataReturnImagePackageByBridge.name();
                            camCmdIsExecTryCount = 3;
                            sbCamImageData = new StringBuffer();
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
                                            // 120 s between tries, so three unanswered requests
                                            // take up to 6 minutes before the failure frame goes
                                            // out.
                                            Thread.sleep(wakeUpBridgeDelayForGetCamDataReturnImagePackage);
                                        } catch (InterruptedException e) {
                                            return;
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
                        // Chunks are appended as they come, but only chunks holding FE refresh
                        // recPackageTime, report progress and can start the watcher. Chunks
                        // without FE therefore do not extend the timeout.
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
                                StartProcessImageDataByBridgeThread = new Thread(new Runnable() {
                                    public void run() {
                                        while (true) {
                                            String packageStr = sbCamImageData.toString();
                                            Matcher matcher = patternEndByBridge.matcher(packageStr);
                                            if(matcher.find())
                                            {
                                                // Bridged transfers have no lost-package round; the
                                                // image is built from what arrived.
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
                        // Wake acknowledgement for a single meter read. OpType moves to
                        // GetHolData, and a retry thread asks for the value.
                        if (receiveData.contains(CmdClass.SerialWakeUpHolMark)) {
                            if (SerialWakeUpHolThread != null)
                            {
                                SerialWakeUpHolThread.interrupt();
                                SerialWakeUpHolThread = null;
                            }
                            OpType = EnumOpType.GetHolData.name();
                            CommonUtility.UpdateActivity("LoraReceive:采集器" + Integer.valueOf(nodeID, 16) + "唤醒成功");
                            holCmdIsExecTryCount = 3;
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
                                            return;
                                        }

                                    }
                                    if(holCmdIsExecTryCount<=0){
                                        CommonUtility.UpdateActivity("TcpSend:采集器唤醒失败");
                                        String cc = "01";
                                        String errorMsg = CommonUtility.RepeaterID + " " + Integer.valueOf(nodeID, 16) + " 72 " + cc;
                                        CommonUtility.WriteError(errorMsg);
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
                            // The reading is eight hex digits at positions 14–21; a shorter frame
                            // gives "00000000". It is stored under the decimal node and month, so
                            // getHolData can answer a later request for the same non-zero month
                            // from storage.
                            if(receiveData.length() < 22){
                                holData = "00000000";
                            }
                            else{
                                holData = receiveData.substring(14, 22);
                            }
                            CommonUtility.SaveFrozenData(Integer.valueOf(nodeID, 16).toString(), Integer.valueOf(month, 16).toString(), holData);
                            CommonUtility.UpdateActivity("Result:获取数字表模块地址为" + Integer.valueOf(nodeID, 16) + "  " + Integer.valueOf(month, 16) + "月 数据成功");
                            // Reply layout: function 72, status 00, reading, month, node, then the
                            // 0F0F terminator.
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
                        // The bridge answered. OpType moves on first, then the value is requested
                        // through the bridge, with wakeUpBridgeDelayForGetHol between tries.
                        if (receiveData.contains(CmdClass.SerialWakeUpBridgeMark)) {
                            OpType = EnumOpType.GetHolDataByBridge.name();
                            if (SerialWakeUpBridgeThread_Hol!=null)
                            {
                                SerialWakeUpBridgeThread_Hol.interrupt();
                                SerialWakeUpBridgeThread_Hol = null;
                            }
                            CommonUtility.UpdateActivity("LoraReceive:中继器" + Integer.valueOf(bridgeID, 16) + "唤醒成功");
                            holCmdIsExecTryCount = 3;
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
                                            return;
                                        }
                                    }
                                    if(holCmdIsExecTryCount <= 0){
                                        CommonUtility.UpdateActivity("Result:中继器" + Integer.valueOf(bridgeID, 16) + "获取数据失败");
                                        String data = "FAFA0000" + CommonUtility.HexRepeaterID + "720100000000" + month + nodeID + "0F0F";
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
                        // The bridged reply marker is built with this node's address, so a reply
                        // for another node does not match.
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
                        // Valve control, direct node: the wake acknowledgement leads to the valve
                        // command, retried every wakeUpClientDelay.
                        if (receiveData.contains(CmdClass.SerialWakeUpHolMark)) {
                            if (SerialWakeUpHolThread != null)
                            {
                                SerialWakeUpHolThread.interrupt();
                                SerialWakeUpHolThread = null;
                            }
                            // The voltage byte at positions 8–9 is taken only from frames of at
                            // least 36 characters. RSSI is "00" on this path.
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
                            SerialHolValveControlThread = new Thread(new Runnable() {
                                public void run() {
                                    while (!Thread.interrupted()) {
                                        if(holCmdIsExecTryCount <= 0)
                                        {
                                            break;
                                        }
                                        holCmdIsExecTryCount--;

                                        CommonUtility.UpdateActivity("LoraSend:向采集器" + Integer.valueOf(nodeID, 16) + "发送阀控指令");
                                        // The CC slot of the template takes valveControlKey from
                                        // the server command.
                                        SendToClientBridge(CmdClass.SerialHolValveControl.replace("NNNN", nodeID).replace("CC", valveControlKey),sleepTime);
                                        try {
                                            Thread.sleep(wakeUpClientDelay);
                                        } catch (InterruptedException e) {
                                            return;
                                        }
                                    }
                                    if(holCmdIsExecTryCount <= 0){
                                        String cc = "01";
                                        String errorMsg = CommonUtility.RepeaterID + " " + Integer.valueOf(nodeID, 16) + " 71 " + cc;
                                        CommonUtility.WriteError(errorMsg);
                                        CommonUtility.UpdateActivity("TcpSend:采集器唤醒失败");
                                        String data = "FAFA0000" + CommonUtility.HexRepeaterID + "71" + cc + "0000" + nodeID + "0F0F";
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
                        // The valve acknowledgement ends the operation and reports the valve state
                        // to the server.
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
                                // The valve state byte is at hex positions 8–9.
                                OpenOrClose = receiveData.substring(8, 10);
                            }
                            CommonUtility.UpdateActivity("LoraReceive:接收采集器" + Integer.valueOf(nodeID, 16) + "阀控状态");
                            CommonUtility.UpdateActivity("Result:采集器" + Integer.valueOf(nodeID, 16) + "阀控指令执行成功");
                            // Reply layout: 71, status 00, valve state, RSSI, voltage, node. The
                            // two signal fields are reset to "00" afterwards, so a later report
                            // does not reuse them.
                            String data2Sql = "FAFA0000" + CommonUtility.HexRepeaterID + "7100" + OpenOrClose + strRssi + strVolt + nodeID + "0F0F";
                            CommonUtility.SendTcpCmd(data2Sql);
                            CommonUtility.UpdateActivity("TcpSend:采集器" + Integer.valueOf(nodeID, 16) + "阀控指令执行成功");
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
                        // The bridge answered a valve request; the valve command now goes through
                        // it, 30 s between tries.
                        if (receiveData.contains(CmdClass.SerialWakeUpBridgeMark)) {
                            if (SerialWakeUpBridgeThread_HolValve!=null)
                            {
                                SerialWakeUpBridgeThread_HolValve.interrupt();
                                SerialWakeUpBridgeThread_HolValve = null;
                            }
                            CommonUtility.UpdateActivity("LoraReceive:采集器" + Integer.valueOf(nodeID, 16) + "对应的中继器" +  Integer.valueOf(bridgeID, 16) + "唤醒成功");
                            OpType = EnumOpType.HolValveControlByBridge.name();
                            holCmdIsExecTryCount = 3;
                            SerialHolValveControlByBridgeThread = new Thread(new Runnable() {
                                public void run() {
                                    while (!Thread.interrupted()) {
                                        if(holCmdIsExecTryCount <= 0)
                                        {
                                            break;
                                        }
                                        holCmdIsExecTryCount--;

                                        CommonUtility.UpdateActivity("LoraSend:向采集器" + Integer.valueOf(nodeID, 16) + "发送阀控指令");
                                        // CCCC must be replaced before CC; the other order would
                                        // turn half of the node placeholder into the valve key.
                                        SendToClientBridge(CmdClass.SerialHolValveControlByBridge.replace("NNNN", bridgeID).replace("CCCC", nodeID).replace("CC", valveControlKey),sleepTime);
                                        try {
                                            Thread.sleep(wakeUpBridgeDelayForHolValveControl);
                                        } catch (InterruptedException e) {
                                            return;
                                        }
                                    }
                                    if(holCmdIsExecTryCount <= 0) {
                                        CommonUtility.UpdateActivity("Result:中继器" + Integer.valueOf(bridgeID, 16) +"唤醒失败");
                                        String data = "FAFA0000" + CommonUtility.HexRepeaterID + "71010000" + nodeID + "0F0F";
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
                        // Only the reply that carries this node's address ends the bridged valve
                        // request.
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
                                // In the bridged reply the valve state is at positions 12–13 and
                                // the voltage at 14–15.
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
                        // First pass of a batch freeze. The wake acknowledgement leads to one
                        // photo command; the image itself is collected in the second pass.
                        if (receiveData.contains(CmdClass.SerialWakeUpCamMark)) {
                            if (SerialWakeUpCamThread != null)
                            {
                                SerialWakeUpCamThread.interrupt();
                                SerialWakeUpCamThread = null;
                            }
                            CommonUtility.UpdateActivity("LoraReceive:采集器" + Integer.valueOf(nodeID, 16) + "唤醒成功");
                            OpType = EnumOpType.FrozenCamStart.name();
                            camCmdIsExecTryCount = 3;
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
                                            return;
                                        }
                                    }
                                    if(camCmdIsExecTryCount <= 0) {
                                        CommonUtility.UpdateActivity("Result:采集器" + Integer.valueOf(nodeID, 16) + "拍照失败");
                                        // A camera that never confirms the photo is skipped.
                                        // wakeUpCamFrozen moves to the next entry from this retry
                                        // thread.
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
                    // The photo was confirmed, so the next camera in the freeze list is woken.
                    if (receiveData.contains(CmdClass.SerialCamMark)) {
                        try
                        {
                            if (SerialCamThread != null)
                            {
                                SerialCamThread.interrupt();
                                SerialCamThread = null;
                            }
                            CommonUtility.UpdateActivity("LoraReceive:采集器" + Integer.valueOf(nodeID, 16) + "拍照成功");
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
                            // Second pass of a batch freeze. Once the camera wakes, its image is
                            // requested and collected the same way as a direct transfer.
                            OpType = EnumOpType.GetCamDataReturnImageFrozen.name();
                            sbCamImageData = new StringBuffer();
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
                                        // Cleared before every request, so the first chunk for
                                        // this camera starts its own watcher.
                                        timeOutSerialThreadIsRun = false;
                                        SendToClientBridge(CmdClass.SerialGetImagePackage.replace("NNNN", nodeID).replace("PP", "AA"),sleepTime);
                                        try {
                                            Thread.sleep(wakeUpClientDelay);
                                        } catch (InterruptedException e) {
                                            return;
                                        }
                                    }
                                    if(camCmdIsExecTryCount <= 0){
                                        CommonUtility.UpdateActivity("Result:获取采集器" + Integer.valueOf(nodeID, 16) + "图片失败");
                                        // Gives up on this camera and continues with the next
                                        // entry of the second list.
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
                        // The first chunk stops the request thread. Every chunk is appended and
                        // refreshes recPackageTime; a chunk holding FA also updates the
                        // single-image progress.
                        if (SerialGetImagePackageThread != null)
                        {
                            SerialGetImagePackageThread.interrupt();
                            SerialGetImagePackageThread = null;
                        }
                        sbCamImageData.append(receiveData);
                        recPackageTime = new Date();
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
                            StartProcessImageDataFrozenThread = new Thread(new Runnable() {
                                public void run() {
                                    while (true) {
                                        String packageStr = sbCamImageData.toString();
                                        Matcher matcher = patternEnd.matcher(packageStr);
                                        if(matcher.find())
                                        {
                                            // processImageDataFrozen runs a lost-package round,
                                            // saves the image and then moves to the next camera.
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
                        // As in the direct lost-package stage, any chunk here stops the current
                        // request pass and is appended to the buffer.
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
                            // This bridge reply gives no voltage, so "00" is used.
                            strVolt = "00";
                            CommonUtility.UpdateActivity("LoraReceive:中继器" + Integer.valueOf(bridgeID, 16) + "唤醒成功");
                            OpType = EnumOpType.GetCamDataReturnImageFrozenByBridge.name();
                            // This path has its own counter. It also clears
                            // timeOutSerialThreadIsRun and the buffer before the first request.
                            camBridgeCmdIsExecTryCount = 3;
                            timeOutSerialThreadIsRun = false;
                            sbCamImageData = new StringBuffer();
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
                                            return;
                                        }
                                    }
                                    if(camBridgeCmdIsExecTryCount <= 0){
                                        // Skips this camera after three unanswered 120 s tries.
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
                        // As in the single bridged transfer, only chunks holding FE refresh the
                        // timer, send progress and can start the watcher.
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
                                                // The bridged frozen build saves the image and then
                                                // moves on to the next camera.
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
                    // Batch meter read, direct node. The wake acknowledgement leads to the value
                    // request, and both success and failure end by calling wakeUpHolBatch for the
                    // next entry.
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
                                            return;
                                        }
                                    }
                                    if(holCmdIsExecTryCount <= 0){
                                        // A node that fails still counts toward currHol, as on
                                        // the bridged path, so the batch percent keeps moving.
                                        CommonUtility.currHol++;
                                        // Batch progress is a percent in two hex digits: 1 of 3
                                        // nodes done gives 33, sent as "21"; 1 of 10 gives "0A".
                                        CommonUtility.BatchHolProgress = String.format("%02X", Math.round(CommonUtility.currHol * 100 / CommonUtility.totalHol));
                                        String percentCmd = CmdClass.SendBatchHolProgress.replace("RRRRRR", CommonUtility.HexRepeaterID).replace("PP", CommonUtility.BatchHolProgress);
                                        CommonUtility.UpdateActivity("LoraReceive:采集器 " + Integer.valueOf(nodeID, 16) + " 数据获取失败");
                                        CommonUtility.SendTcpCmd(percentCmd);
                                        wakeUpTryCount = 3;
                                        // Called from this retry thread, which then runs the
                                        // walker that starts the next node's wake-up thread.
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
                        // Value reply for the current batch node: store it, report it, update the
                        // percent and move on.
                        if (receiveData.contains(CmdClass.SerialGetHolDataMark)) {
                            if (SerialGetHolDataThread != null)
                            {
                                SerialGetHolDataThread.interrupt();
                                SerialGetHolDataThread = null;
                            }
                            // Counted before the percent is computed, so the last node of the
                            // batch yields 100, sent as "64".
                            CommonUtility.currHol++;

                            String holData="00000000";
                            if(receiveData.length() < 22) {
                                holData = "00000000";
                            }
                            else{
                                holData = receiveData.substring(14, 22);
                            }
                            CommonUtility.SaveFrozenData(Integer.valueOf(nodeID, 16).toString(), Integer.valueOf(month, 16).toString(), holData);
                            // Batch reply: function 74, reading, month, node and status 00.
                            String retCmd = "FAFA0000" + CommonUtility.HexRepeaterID + "74" + holData + month + nodeID + "000F0F";
                            CommonUtility.SendTcpCmd(retCmd);
                            CommonUtility.UpdateActivity("TcpSend:数字表模块地址为" + Integer.valueOf(nodeID, 16) + "  " + Integer.valueOf(month, 16) + "月 数据到服务器");
                            CommonUtility.BatchHolProgress = String.format("%02X", Math.round(CommonUtility.currHol * 100 / CommonUtility.totalHol));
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
                        // The bridge answered in a batch. The value is requested through it, with
                        // wakeUpBridgeDelayForGetHol between tries.
                        if (receiveData.contains(CmdClass.SerialWakeUpBridgeMark)) {
                            if (SerialWakeUpBridgeThread_BatchHol != null)
                            {
                                SerialWakeUpBridgeThread_BatchHol.interrupt();
                                SerialWakeUpBridgeThread_BatchHol = null;
                            }
                            OpType = EnumOpType.BatchHolStartBridge.name();
                            CommonUtility.UpdateActivity("LoraReceive:中继器" + Integer.valueOf(bridgeID, 16) + "唤醒成功");
                            holBridgeCmdIsExecTryCount = 3;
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
                                            return;
                                        }
                                    }
                                    if(holBridgeCmdIsExecTryCount <= 0) {
                                        CommonUtility.UpdateActivity("Result:中继器" + Integer.valueOf(bridgeID, 16) + "获取数据失败");
                                        CommonUtility.currHol++;
                                        CommonUtility.BatchHolProgress = String.format("%02X", Math.round(CommonUtility.currHol * 100 / CommonUtility.totalHol));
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
                        // Only the reply that carries this node's address ends the bridged request
                        // for the current batch node.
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
                            CommonUtility.BatchHolProgress = String.format("%02X", Math.round(CommonUtility.currHol * 100 / CommonUtility.totalHol));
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
                        // Camera parameter read: after the wake acknowledgement, the read command
                        // is retried like the other stages.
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
                                            return;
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
                        // The parameter reply ends the operation and forwards the camera height.
                        if (receiveData.contains(CmdClass.SerialGetCamParamMark)) {
                            if (SerialGetCamParamThread!=null)
                            {
                                SerialGetCamParamThread.interrupt();
                                SerialGetCamParamThread = null;
                            }
                            CommonUtility.UpdateActivity("LoraReceive:接收采集器" + Integer.valueOf(nodeID, 16) + "数据");
                            CommonUtility.UpdateActivity("TcpSend:发送数据到服务器");
                            CommonUtility.UpdateActivity("Result:读取采集器" + Integer.valueOf(nodeID, 16) + "摄像头参数成功");
                            // Camera height is at positions 8–9; frames under 12 characters report
                            // "64".
                            if(receiveData.length() < 12) {
                                strCamHeight = "64";
                            }
                            else {
                                strCamHeight = receiveData.substring(8, 10);
                            }
                            // Reply layout: function 90, node, height, status 00.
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
                        // Camera parameter write: after the wake acknowledgement, the set command
                        // carrying the requested height is retried.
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
                                        // HH takes the height the server sent to setCamParam, and
                                        // LL is filled with "00".
                                        SendToClientBridge(CmdClass.SerialSetCamParam.replace("NNNN", nodeID).replace("HH", strCamHeight).replace("LL", "00"),sleepTime);
                                        try {
                                            Thread.sleep(wakeUpClientDelay);
                                        } catch (InterruptedException e) {
                                            return;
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
                        // The set acknowledgement ends the operation and passes the camera's
                        // status to the server.
                        if (receiveData.contains(CmdClass.SerialSetCamParamMark)) {
                            if (SerialSetCamParamThread!=null)
                            {
                                SerialSetCamParamThread.interrupt();
                                SerialSetCamParamThread = null;
                            }
                            CommonUtility.UpdateActivity("LoraReceive:接收采集器" + Integer.valueOf(nodeID, 16) + "数据");
                            CommonUtility.UpdateActivity("TcpSend:发送数据到服务器");
                            CommonUtility.UpdateActivity("Result:设置采集器" + Integer.valueOf(nodeID, 16) + "摄像头参数成功");String cc="";
                            // The status byte at positions 8–9 is passed on unchanged. Frames
                            // under 12 characters count as status 01, and status 01 is also
                            // written to the error store.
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
        // Only the first stack frame is logged, and both flags are left as they were.
        CommonUtility.SetLog("parseSerialReceive " + ex.getStackTrace()[0]);
    }
}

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
        // Starts at most one command per call. The head is removed only while the busy flag is
        // clear; a frame under 16 characters is then dropped without claiming the flag. Otherwise
        // both flags are set before dispatch, and the chosen handler must clear them when it
        // finishes, or the queue stays stalled.
        try {
            int cmdListCount=0;
            synchronized ( CommonUtility.lockCmdMemoryList ) {
                cmdListCount = CommonUtility.CmdMemoryList.size();
            }
            if( cmdListCount>0 && !CommonUtility.RepeaterIsBusy ){

                String tcpInfo="";
                synchronized ( CommonUtility.lockCmdMemoryList ) {
                    tcpInfo = CommonUtility.CmdMemoryList.get(0);
                    CommonUtility.CmdMemoryList.remove(0);
                }

                // The frame has already left the queue, so a short one is discarded.
                if (tcpInfo.length()<16) {
                    return;
                }

                needReceiveSerialData = true;
                CommonUtility.SetRepeaterIsBusy(true);  //集中器忙中, 并准备开启数据接收

                // The function code sits at hex positions 14–15, after FAFA0000 and the
                // six-character repeater ID. The replies built in this class use the same layout.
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
                    default:
                        // No handler takes an unknown code, so it is released here.
                        needReceiveSerialData = false;
                        CommonUtility.SetRepeaterIsBusy(false);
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
        // Encodes the first two parts of versionName as two hex digits each, so version 1.12 is
        // sent as "01" and "0C". A failure sends nothing, but both flags are released either way.
        try {
            PackageManager pkManager = MainActivity.context.get().getPackageManager();
            PackageInfo packageInfo = pkManager.getPackageInfo(MainActivity.context.get().getPackageName(), 0);
            String[] strVer = packageInfo.versionName.split("\\.");
            String VV = Integer.toHexString(Integer.valueOf(strVer[0])).toUpperCase();
            if (VV.length() < 2) VV = "0" + VV;
            String SS = Integer.toHexString(Integer.valueOf(strVer[1])).toUpperCase();
            if (SS.length() < 2) SS = "0" + SS;
            String data = "FAFA0000" + CommonUtility.HexRepeaterID + "11" + VV + SS + "0F0F";
            CommonUtility.SendTcpCmd(data);
        }
        catch (Exception ex){
        }
        needReceiveSerialData = false;
        CommonUtility.SetRepeaterIsBusy(false);
    }

    //读取集中器控制器故障
    private void returnWarning()

    {
        try {
            // Uses the space-separated fields of one record: decimal node at index 1, function at
            // 2, status at 3 and a timestamp at 4.
            String msg = CommonUtility.ReadError();
            if (!msg.equals("")) {
                String[] errorMsg = msg.split(" ");
                String ff = errorMsg[2];
                String cc = errorMsg[3];
                // Node 26 becomes "1a", then "001A" after it is padded to four digits and
                // upper-cased.
                String nnnn = Integer.toHexString(Integer.parseInt(errorMsg[1]));
                if (nnnn.length() < 2) nnnn = "0" + nnnn;
                while (nnnn.length() < 4) nnnn = "0" + nnnn;
                nnnn = nnnn.toUpperCase();
                // The timestamp is read as year-month-day&hour:minute:second. Every part except
                // the year is padded to two digits, giving a 14-digit yyyyMMddHHmmss string.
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
                // With no stored record, the reply carries zeros in all fields.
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
        // Fields: node at hex positions 16–19, bridge at 20–23, month at 24–25. A stored image for
        // a non-zero month is sent back at once. Month "00" or a missing image leads to a wake-up,
        // direct or through the bridge, and parseSerialReceive takes over when the reply comes.
        try
        {
            String imageData="";
            CommonUtility.CamProgress = "00";
            nodeID = tcpInfo.substring(16, 20);
            bridgeID = tcpInfo.substring(20, 24);
            month = tcpInfo.substring(24, 26);
            // Cleared so that the first chunk of this transfer starts a new watcher.
            timeOutSerialThreadIsRun = false;
            if(!month.equals("00")) {
                imageData = CommonUtility.ReadClientImage(Integer.valueOf(nodeID, 16).toString(), Integer.valueOf(month, 16).toString());
            }

            if ( !imageData.equals("") )
            {
                CommonUtility.UpdateActivity("Result:获取摄像表模块地址为" + Integer.valueOf(nodeID, 16) + "  " + Integer.valueOf(month, 16) + "月 图片成功");
                strVolt="00";
                String data = "FAFA0000" + CommonUtility.HexRepeaterID + "92" + nodeID + "00" + month + strVolt + imageData + "0F0F";
                CommonUtility.SendTcpCmd(data);
                // Set to "48" after a stored image has been sent.
                CommonUtility.CamProgress="48";
                needReceiveSerialData = false;
                CommonUtility.SetRepeaterIsBusy(false);
            }
            else
            {
                // 本地无图片时, 直接唤醒采集器, 或通过其中继器唤醒
                wakeUpTryCount = 3;
                wakeUpBridgeTryCount = 3;

                // A bridge address of "0000" means the camera is woken directly.
                if (bridgeID.equals("0000"))
                {
                    // Sends the wake frame up to three times, 10 s apart. OpType is set on every
                    // pass before the send.
                    SerialWakeUpCamThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (!Thread.interrupted()&&wakeUpTryCount>0) {
                                OpType = EnumOpType.GetCamDataWakeUp.name();
                                CommonUtility.UpdateActivity("LoraSend:唤醒指定采集器 "+Integer.valueOf(nodeID,16));
                                SendToClientBridge(CmdClass.SerialWakeUpCam.replace("NNNN",nodeID),sleepTime);
                                wakeUpTryCount--;
                                try {
                                    Thread.sleep(wakeUpClientDelay);
                                } catch (InterruptedException e) {
                                    return;
                                }
                            }
                            // This runs only once all tries are used up. An interrupt ends the
                            // thread without replying and without clearing the busy flag.
                            if (wakeUpTryCount<=0){
                                try {
                                    CommonUtility.UpdateActivity("TcpSend:采集器唤醒失败");

                                    String kk = "02";
                                    String errorMsg = CommonUtility.RepeaterID+" "+Integer.valueOf(nodeID,16)+" 92 "+kk;
                                    CommonUtility.WriteError(errorMsg);

                                    // The failure frame carries status 02 and the month, but no
                                    // voltage or image.
                                    String data = "FAFA0000" + CommonUtility.HexRepeaterID + "92" + nodeID + kk + month + "0F0F";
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
                    // Wakes the bridge instead of the camera. Its acknowledgement leads straight
                    // to the bridged image request.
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
                                    return;
                                }
                            }
                            if (wakeUpBridgeTryCount <= 0) {
                                try {
                                    CommonUtility.UpdateActivity("TcpSend:中继器唤醒失败");

                                    String kk = "02";
                                    String errorMsg = CommonUtility.RepeaterID+" "+Integer.valueOf(nodeID,16)+" 92 "+kk;
                                    CommonUtility.WriteError(errorMsg);

                                    String data = "FAFA0000" + CommonUtility.HexRepeaterID + "92" + nodeID + kk + month + "0F0F";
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

    /**
     * Uses the same frame layout as getCamData. A non-zero month found in the frozen-data store is
     * answered at once. Otherwise the node or its bridge is woken, and the reply chain under
     * GetHolDataWakeUp or GetHolDataWakeUpBridge finishes the request.
     */
    private void getHolData(String tcpInfo){
        try{
            //确定发送采集表地址
            nodeID=tcpInfo.substring(16,20);
            //确定发送采集器地址
            bridgeID=tcpInfo.substring(20,24);
            month=tcpInfo.substring(24,26);
            String holData = "";

            if(!month.equals("00")){
                holData = CommonUtility.ReadFrozenData(Integer.valueOf(nodeID,16).toString(),Integer.valueOf(month,16).toString());
            }
            if(!holData.equals("")){//获取成功
                CommonUtility.UpdateActivity("Result:获取数字表模块地址为"+(Integer.valueOf(nodeID,16)) +"  "+ (Integer.valueOf(month,16))+"月 数据成功");
                //回复
                String data = "FAFA0000"+CommonUtility.HexRepeaterID+"7200"+holData+month+nodeID+"0F0F";
                CommonUtility.SendTcpCmd(data);
                needReceiveSerialData = false;
                CommonUtility.SetRepeaterIsBusy(false);
            }else {//未获取成功,需要唤醒采集器或中继器
                //------------------------------------------------------------------
                wakeUpTryCount=3;
                wakeUpBridgeTryCount=3;
                if(bridgeID.equals("0000")){//无中继器唤醒采集器

                    // Up to three wake frames, 10 s apart. OpType is set on every pass, so the
                    // acknowledgement goes to the GetHolDataWakeUp branch.
                    SerialWakeUpHolThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (!Thread.interrupted()) {
                                if(wakeUpTryCount<=0){
                                    break;
                                }
                                OpType = EnumOpType.GetHolDataWakeUp.name();
                                CommonUtility.UpdateActivity("LoraSend:唤醒指定采集器 "+(Integer.valueOf(nodeID,16)));
                                String wakeUpCmd = CmdClass.SerialWakeUpHol.replace("NNNN",nodeID);
                                SendToClientBridge(wakeUpCmd, sleepTime);

                                wakeUpTryCount--;
                                try {
                                    Thread.sleep(wakeUpClientDelay);
                                } catch (InterruptedException e) {
                                    return;
                                }
                            }

                            // Reached after three unanswered tries. An interrupt, also one during
                            // the last sleep, ends the thread above and sends nothing.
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

                    // Up to three bridge wake frames, 10 s apart. The bridge acknowledgement goes
                    // to the GetHolDataWakeUpBridge branch.
                    SerialWakeUpBridgeThread_Hol = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (!Thread.interrupted()) {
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
                                    return;
                                }
                            }

                            if(wakeUpBridgeTryCount<=0){//中继器不响应
                                try {
                                    CommonUtility.UpdateActivity("TcpSend:中继器"+(Integer.valueOf(bridgeID,16))+"唤醒失败");
                                    String cc = "01";
                                    // The bridge failure logs the bridge address, while the TCP
                                    // frame still names the node.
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
     * Valve command: node at 16–19, bridge at 20–23 and valve key at 24–25. There is no local
     * shortcut, so the node or its bridge is always woken first.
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
                // Up to three wake frames, 10 s apart. The acknowledgement goes to the
                // HolValveControlWakeUp branch, which sends the valve command.
                SerialWakeUpHolThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (!Thread.interrupted()) {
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
                                return;
                            }

                        }

                        if(wakeUpTryCount<=0){//采集器不响应
                            try {
                                String cc = "01";
                                String errorMsg = CommonUtility.RepeaterID+" "+(Integer.valueOf(nodeID,16))+" 71 "+cc;
                                CommonUtility.WriteError(errorMsg);
                                CommonUtility.UpdateActivity("TcpSend:采集器唤醒失败");
                                String data = "FAFA0000"+CommonUtility.HexRepeaterID+"71"+cc+"0000"+nodeID+"0F0F";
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
                // Wakes the bridge in front of the valve node. Its acknowledgement goes to
                // HolValveControlWakeUpBridge.
                SerialWakeUpBridgeThread_HolValve = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (!Thread.interrupted()) {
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
                                return;
                            }
                        }

                        if(wakeUpBridgeTryCount<=0){//中继器不响应
                            try {
                                String cc = "01";
                                String errorMsg = CommonUtility.RepeaterID+" "+(Integer.valueOf(bridgeID,16))+" 71 "+cc;
                                CommonUtility.WriteError(errorMsg);
                                CommonUtility.UpdateActivity("TcpSend:中继器唤醒失败");
                                String data = "FAFA0000"+CommonUtility.HexRepeaterID+"71"+cc+"0000"+nodeID+"0F0F";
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
     * The frame holds the month at positions 16–17, then eight-character node-and-bridge entries
     * up to the last four characters. Both lists receive every entry: one for the freeze pass and
     * one for the collection pass. For example, entries 00050000 00070012 become "0005,0000" and
     * "0007,0012". A trailing remainder shorter than eight characters is ignored.
     */
    private void frozenCam(String tcpInfo){
        try{
            CommonUtility.FrozenCamProgress = "00";
            synchronized (lockNodeBridgeIDList) {
                batchCamNodeBridgeIDList = new ArrayList<String>();
                batchCamNodeBridgeIDListFrozen = new ArrayList<String>();

                month = tcpInfo.substring(16, 18);
                String strNodeBridgeIDs = tcpInfo.substring(18,tcpInfo.length()-4);


                for (int i = 0; i < strNodeBridgeIDs.length() / 8; i++) {
                    String tmpNodeID = strNodeBridgeIDs.substring(i * 8, i * 8 + 4);
                    String tmpBridgeID = strNodeBridgeIDs.substring(i * 8 + 4, i * 8 + 8);
                    batchCamNodeBridgeIDList.add(tmpNodeID+","+tmpBridgeID);
                    batchCamNodeBridgeIDListFrozen.add(tmpNodeID+","+tmpBridgeID);
                }

                // totalCam and currCam feed the percent sent after each camera of the collection
                // pass.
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
        // Freeze pass. Takes the next entry and, for a direct camera, starts a thread that wakes
        // it; the reply branches then send the photo command and call back here. Entries with a
        // bridge are skipped in this pass by calling this method again on the same thread, which
        // the reentrant lock allows. An empty list starts the collection pass.
        try{
            if(SerialWakeUpCamThread!=null){
                SerialWakeUpCamThread.interrupt();
                SerialWakeUpCamThread=null;
            }

            synchronized (lockNodeBridgeIDList) {
                if (batchCamNodeBridgeIDList.size() > 0) {
                    String[] tmpInfo = batchCamNodeBridgeIDList.get(0).split(",");
                    nodeID = tmpInfo[0];
                    bridgeID = tmpInfo[1];
                    batchCamNodeBridgeIDList.remove(0);

                    wakeUpTryCount=3;
                    wakeUpBridgeTryCount=3;
                    if (bridgeID.equals("0000")) {//无中继器唤醒摄像表

                        SerialWakeUpCamThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                while (!Thread.interrupted()) {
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
                                        return;
                                    }

                                }

                                if(wakeUpTryCount<=0){//摄像表不响应
                                    // Called from this wake thread, so the method's interrupt only
                                    // sets this thread's own flag, and the thread ends after the
                                    // next one has started.
                                    wakeUpCamFrozen();//忽略，继续下一次唤醒摄像表
                                }
                            }
                        });
                        SerialWakeUpCamThread.start();
                    } else {//有中继器
                        // Bridged cameras get no photo command in this pass.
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
        // Collection pass. Stops any wake thread left from the previous camera, takes the next
        // entry of the second list and wakes the camera or its bridge. The image chain in
        // parseSerialReceive, or a failure here, calls back for the next entry. When the list is
        // empty it reports 100 percent and the final 93 reply, and it releases both flags.
        try{
            if(SerialWakeUpCamThread!=null){
                SerialWakeUpCamThread.interrupt();
                SerialWakeUpCamThread=null;
            }
            if(SerialWakeUpBridgeThread_FrozenCam!=null){
                SerialWakeUpBridgeThread_FrozenCam.interrupt();
                SerialWakeUpBridgeThread_FrozenCam=null;
            }

            synchronized (lockNodeBridgeIDList) {
                if (batchCamNodeBridgeIDListFrozen.size() > 0) {
                    String[] tmpInfo = batchCamNodeBridgeIDListFrozen.get(0).split(",");
                    nodeID = tmpInfo[0];
                    bridgeID = tmpInfo[1];
                    batchCamNodeBridgeIDListFrozen.remove(0);

                    wakeUpTryCount = 3;
                    wakeUpBridgeTryCount = 3;
                    if (bridgeID.equals("0000")) {//无中继器唤醒摄像表

                        wakeUpTryCount = 3;
                        // Wakes a direct camera for collection. The acknowledgement goes to
                        // FrozenCamWakeUpSaveData, which requests the image.
                        SerialWakeUpCamThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                while (!Thread.interrupted()) {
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
                                        return;
                                    }
                                }
                                if(wakeUpTryCount<=0){//摄像表不响应
                                    String cc = "01";
                                    String errorMsg = CommonUtility.RepeaterID+" "+(Integer.valueOf(nodeID,16))+" 93 "+cc;
                                    CommonUtility.WriteError(errorMsg);
                                    //直接进行下一个唤醒
                                    CommonUtility.currCam++;
                                    // A camera that never woke still counts, so the percent keeps
                                    // moving: 1 of 4 cameras gives 25, sent as "19".
                                    CommonUtility.FrozenCamProgress = String.format("%02X", Math.round(CommonUtility.currCam * 100 / CommonUtility.totalCam));
                                    String percentCmd = CmdClass.SendFrozenCamProgress.replace("RRRRRR",CommonUtility.HexRepeaterID).replace("PP",CommonUtility.FrozenCamProgress);
                                    CommonUtility.SendTcpCmd(percentCmd);
                                    wakeUpCamFrozenCamData();
                                }
                            }
                        });
                        SerialWakeUpCamThread.start();
                    } else {//有中继器
                        wakeUpBridgeTryCount = 3;
                        // Wakes the bridge of this camera. Its acknowledgement goes to
                        // FrozenCamWakeUpSaveDataByBridge, which requests the image through it.
                        SerialWakeUpBridgeThread_FrozenCam = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                while (!Thread.interrupted()) {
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
                                        return;
                                    }

                                }

                                if(wakeUpBridgeTryCount<=0){//中继器不响应
                                    CommonUtility.UpdateActivity("TcpSend:中继器唤醒失败");
                                    String cc = "01";
                                    String errorMsg = CommonUtility.RepeaterID+" "+(Integer.valueOf(bridgeID,16))+" 93 "+cc;
                                    CommonUtility.WriteError(errorMsg);
                                    //直接进行下一个唤醒
                                    CommonUtility.currCam++;
                                    CommonUtility.FrozenCamProgress = String.format("%02X", Math.round(CommonUtility.currCam * 100 / CommonUtility.totalCam));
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
                    // Final reply: function 93 and the month.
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

    /**
     * Sends the stored image of every listed node for the month, one TCP frame each and 500 ms
     * apart, on the queue worker's thread. The bridge half of each entry is not used, and an entry
     * that throws is skipped.
     */
    private void getFrozenCam(String tcpInfo) {
        try {
            month = tcpInfo.substring(16, 18);
            String strNodeBridgeIDs = tcpInfo.substring(18, tcpInfo.length() - 4);
            for (int i = 0; i < strNodeBridgeIDs.length() / 8; i++) {
                try {
                    nodeID = strNodeBridgeIDs.substring(i * 8, i * 8 + 4);
                    String imageData = CommonUtility.ReadClientImage(Integer.valueOf(nodeID, 16).toString(), Integer.valueOf(month, 16).toString());
                    String cc = "00";
                    CommonUtility.SendTcpCmd("FAFA0000" + CommonUtility.HexRepeaterID + "94" + nodeID + cc + month + imageData + "0F0F");
                    CommonUtility.UpdateActivity("TcpSend:发送摄像表" + Integer.valueOf(nodeID, 16).toString() + " " + Integer.valueOf(month, 16).toString() + "月冻结数据到服务器");
                    Thread.sleep(500);
                } catch (Exception ex) {
                    continue;
                }
            }
            CommonUtility.UpdateActivity("Result:批量获取摄像表冻结数据完成");
            needReceiveSerialData = false;
            CommonUtility.SetRepeaterIsBusy(false);
        } catch (Exception ex) {
            CommonUtility.SetLog("getFrozenCam:" + ex.getMessage());
            needReceiveSerialData = false;
            CommonUtility.SetRepeaterIsBusy(false);
        }
    }

    /**
     * Parses the same month-plus-entries layout as frozenCam into one list, resets the counters
     * and starts the walker.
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
                    batchHolNodeBridgeIDList.add(tmpNodeID + "," + tmpBridgeID);
                }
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

    /**
     * Batch meter walker. Stops a wake thread left from the previous node, takes the next entry
     * and wakes the node or its bridge. Each node ends either in the reply branches or in the
     * failure code here, and both call back into this method, so the list is worked off one node
     * at a time. An empty list sends 100 percent and releases both flags.
     */
    private void wakeUpHolBatch() {
        try {
            if (SerialWakeUpHolThread != null) {
                SerialWakeUpHolThread.interrupt();
                SerialWakeUpHolThread = null;
            }
            if (SerialWakeUpBridgeThread_BatchHol != null) {
                SerialWakeUpBridgeThread_BatchHol.interrupt();
                SerialWakeUpBridgeThread_BatchHol = null;
            }

            synchronized (lockNodeBridgeIDList) {
                if (batchHolNodeBridgeIDList.size() > 0) {
                    String[] tmpInfo = batchHolNodeBridgeIDList.get(0).split(",");
                    nodeID = tmpInfo[0];
                    bridgeID = tmpInfo[1]; //中继器地址
                    batchHolNodeBridgeIDList.remove(0);
                    wakeUpTryCount = 3;
                    wakeUpBridgeTryCount = 3;

                    if(bridgeID.equals("0000")) {
                        wakeUpTryCount = 3;
                        // Wakes the node directly. The acknowledgement goes to BatchHolWakeUp,
                        // which asks for the value.
                        SerialWakeUpHolThread = new Thread(new Runnable() {//只要允许，则一直唤醒
                            @Override
                            public void run() {
                                while (!Thread.interrupted() && wakeUpTryCount > 0) {
                                    OpType = EnumOpType.BatchHolWakeUp.name();
                                    CommonUtility.UpdateActivity("LoraSend:唤醒指定采集器 " + Integer.valueOf(nodeID, 16));
                                    SendToClientBridge(CmdClass.SerialWakeUpHol.replace("NNNN", nodeID), sleepTime);
                                    wakeUpTryCount--;
                                    try {
                                        Thread.sleep(wakeUpClientDelay); //等待10秒
                                    } catch (InterruptedException e) {
                                        return;
                                    }
                                }

                                // Only an exhausted count reaches here. An interrupt ends the
                                // thread above, so it neither reports a failure nor moves the
                                // batch on.
                                if (wakeUpTryCount <= 0) {
                                    CommonUtility.UpdateActivity("TcpSend:采集器唤醒失败");
                                    String cc = "01";
                                    String errorMsg = CommonUtility.RepeaterID + " " + Integer.valueOf(nodeID, 16) + " 74 " + cc;
                                    CommonUtility.WriteError(errorMsg);
                                    // Failure frame: function 74, a zero reading, month, node and
                                    // status 01.
                                    String data = "FAFA0000" + CommonUtility.HexRepeaterID + "7400000000" + month + nodeID + cc + "0F0F";
                                    CommonUtility.SendTcpCmd(data);
                                    // 更新总进度
                                    CommonUtility.currHol++;
                                    CommonUtility.BatchHolProgress = String.format("%02X", Math.round(CommonUtility.currHol * 100 / CommonUtility.totalHol));
                                    String percentCmd = CmdClass.SendBatchHolProgress.replace("RRRRRR", CommonUtility.HexRepeaterID).replace("PP", CommonUtility.BatchHolProgress);
                                    CommonUtility.SendTcpCmd(percentCmd);
                                    wakeUpHolBatch();
                                }
                            }
                        });
                        SerialWakeUpHolThread.start();
                    }
                    else {
                        wakeUpBridgeTryCount = 3;
                        // Wakes the node's bridge. The acknowledgement goes to
                        // BatchHolWakeUpBridge, which asks for the value through it.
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
                                        return;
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
                                    CommonUtility.BatchHolProgress = String.format("%02X", Math.round(CommonUtility.currHol * 100 / CommonUtility.totalHol));
                                    String percentCmd = CmdClass.SendBatchHolProgress.replace("RRRRRR", CommonUtility.HexRepeaterID).replace("PP", CommonUtility.BatchHolProgress);
                                    CommonUtility.SendTcpCmd(percentCmd);
                                    wakeUpHolBatch();
                                }
                            }
                        });
                        SerialWakeUpBridgeThread_BatchHol.start();
                    }
                } else {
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
     * Reads three hex counts at 16–17, 18–19 and 20–21 and stores them in decimal, so "0A" is
     * stored as "10". The reply carries status 00, or 01 if any step threw; the reply and the
     * release happen either way.
     */
    private void updateInstallNum(String tcpInfo) {
        String cc;
        try {
            String strCC = Integer.valueOf(tcpInfo.substring(16, 18), 16).toString();
            String strHH = Integer.valueOf(tcpInfo.substring(18, 20), 16).toString();
            String strBB = Integer.valueOf(tcpInfo.substring(20, 22), 16).toString();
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
        CommonUtility.SendTcpCmd("FAFA0000" + CommonUtility.HexRepeaterID + "10" + cc + "0F0F");
        needReceiveSerialData = false;
        CommonUtility.SetRepeaterIsBusy(false);
    }

    /**
     * Reads only the node address, and the camera is woken directly, never through a bridge. An
     * earlier wake thread is stopped first, since both would decrement the same try counter.
     */
    private void getCamParam(String tcpInfo) {
        try {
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
                            return;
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
     * Works like getCamParam, but also keeps the height byte from positions 24–25 for the later
     * set command.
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
                            return;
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

    /**
     * Resets the batch meter percent and confirms with function 79, status 00.
     */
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

    /**
     * Resets the freeze percent and confirms with function 99, status 00.
     */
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
     * Runs on the watcher thread. Each index 00 to 47 hex whose package is missing, or whose body
     * between the FA index and FB is not 360 hex characters (180 bytes), goes into lostPackage.
     * GetLostPackage then requests those packages and builds the image.
     */
    private void processImageData(String packageStr) {
        try {
            if (StartProcessImageDataThread != null) {
                StartProcessImageDataThread.interrupt();
                StartProcessImageDataThread = null;
            }

            for(int i=0;i<72;i++)
            {
                String packageIndex = Integer.toHexString(i).toUpperCase();
                if(packageIndex.length()<2)
                {
                    packageIndex = "0"+packageIndex;
                }

                try {
                    Pattern patternCheck = Pattern.compile("FA" + packageIndex + "(((?!FA).)*)FB");
                    boolean isMatch = patternCheck.matcher(packageStr).find();
                    if (!isMatch) {
                        lostPackage.add(packageIndex);
                    }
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
     * Builds the image text from the 72 packages in index order, each 360 hex characters, with the
     * EmptyPackage string resource in place of any package that is not found. The result is padded
     * with "0" or cut to 25600 hex characters, that is 12800 bytes, the same count as 320 × 40;
     * with all 72 packages present the text is 25920 characters and the last 320 are dropped. The
     * bitmap is saved, read back and sent, and then both flags are released.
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

                // {360} accepts only a full-length body, so a short package counts as missing
                // here.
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
                    sbImageData.append(getString(R.string.EmptyPackage));
                }
            }

            int strLen = sbImageData.length();
            if(strLen < 25600)
            {
                for(int l=0;l<25600-strLen;l++)
                {
                    sbImageData.append("0");
                }
            }

            Bitmap bmp = CommonUtility.Data2Bmp(sbImageData.toString().substring(0,25600),320,40);
            // The saved form is read back, and that is what the TCP frame carries.
            CommonUtility.SaveClientImage(Integer.valueOf(nodeID, 16).toString(),Integer.valueOf(month, 16).toString(),bmp);

            String imgData = CommonUtility.ReadClientImage(Integer.valueOf(nodeID, 16).toString(),Integer.valueOf(month, 16).toString());
            CommonUtility.UpdateActivity("TcpSend:发送图像数据到服务器");
            String data="FAFA0000"+CommonUtility.HexRepeaterID+"92"+nodeID+"00"+month+strVolt+imgData+"0F0F";
            CommonUtility.SendTcpCmd(data);
            CommonUtility.UpdateActivity("Result:获取摄像表模块地址为" + Integer.valueOf(nodeID, 16) + "的图片成功");
        } catch (Exception ex) {
            // Status 01 reports that the image could not be built or sent.
            String cc = "01";
            String data = "FAFA0000" + CommonUtility.HexRepeaterID + "92" + nodeID + cc + month + strVolt + "0F0F";
            CommonUtility.SendTcpCmd(data);
            CommonUtility.SetLog("CombinePackageToImage:" + ex.getMessage());
        }

        needReceiveSerialData = false;
        CommonUtility.SetRepeaterIsBusy(false);
    }

    /**
     * Same package check as processImageData, followed by GetLostPackageFrozen, which leads to
     * CombinePackageToImageFrozen.
     */
    private void processImageDataFrozen(final String packageStr) {
        try {
            if (StartProcessImageDataFrozenThread != null) {
                StartProcessImageDataFrozenThread.interrupt();
                StartProcessImageDataFrozenThread = null;
            }
            for (int i = 0; i < 72; i++) {
                String packageIndex = Integer.toHexString(i).toUpperCase();
                if (packageIndex.length() < 2) {
                    packageIndex = "0" + packageIndex;
                }
                try {
                    Pattern patternCheck = Pattern.compile("FA" + packageIndex + "(((?!FA).)*)FB");
                    if (!patternCheck.matcher(packageStr).find()) {
                        lostPackage.add(packageIndex);
                    }
                    Pattern pattern = Pattern.compile("FA" + packageIndex + "(((?!FA).)*)FB");
                    Matcher matcher = pattern.matcher(packageStr);
                    if (matcher.find()) {
                        if (matcher.group(1).length() != 360) lostPackage.add(packageIndex);
                    }
                } catch (Exception ex) {
                    lostPackage.add(packageIndex);
                }
            }
            GetLostPackageFrozen();
        } catch (Exception ex) {
            CommonUtility.SetLog("processImageData:" + ex.getMessage());
        }
    }

    /**
     * Builds and saves the image like CombinePackageToImage but sends no image frame, and failures
     * in building or saving are swallowed. It then advances currCam, sends the batch percent and
     * continues with the next camera.
     */
    private void CombinePackageToImageFrozen() {
        StringBuilder sbImageData = new StringBuilder();
        try {
            String packageStr = sbCamImageData.toString();
            for (int i = 0; i < 72; i++) {
                String packageIndex = Integer.toHexString(i).toUpperCase();
                if (packageIndex.length() < 2) {
                    packageIndex = "0" + packageIndex;
                }
                Pattern pattern = Pattern.compile("FA" + packageIndex + "(((?!FA).){360})FB");
                Matcher matcher = pattern.matcher(packageStr);
                if (matcher.find()) {
                    String str = matcher.group(1);
                    if (str.length() == 360) sbImageData.append(str);
                } else {
                    sbImageData.append(getString(R.string.EmptyPackage));
                }
            }
        } catch (Exception e) {
        }

        try {
            int strLen = sbImageData.length();
            if (strLen < 25600) {
                for (int l = 0; l < 25600 - strLen; l++) {
                    sbImageData.append("0");
                }
            }
            Bitmap bmp = CommonUtility.Data2Bmp(sbImageData.toString().substring(0, 25600), 320, 40);
            CommonUtility.SaveClientImage(Integer.valueOf(nodeID, 16).toString(), Integer.valueOf(month, 16).toString(), bmp);
        } catch (Exception e) {
        }
        CommonUtility.currCam++;
        CommonUtility.FrozenCamProgress = String.format("%02X", Math.round(CommonUtility.currCam * 100 / CommonUtility.totalCam));
        String percentCmd = CmdClass.SendFrozenCamProgress.replace("RRRRRR", CommonUtility.HexRepeaterID).replace("PP", CommonUtility.FrozenCamProgress);
        CommonUtility.SendTcpCmd(percentCmd);
        wakeUpCamFrozenCamData();
    }

    /**
     * Builds the bridged image without a lost-package round, then resets OpType.
     */
    private void processImageDataByBridge() {
        try {
            if (StartProcessImageDataByBridgeThread != null) {
                StartProcessImageDataByBridgeThread.interrupt();
                StartProcessImageDataByBridgeThread = null;
            }
            CombinePackageToImageByBridge();
            OpType = EnumOpType.NULL.name();
        } catch (Exception ex) {
            CommonUtility.SetLog("processImageData:" + ex.getMessage());
        }
    }

    /**
     * Same build as CombinePackageToImage. It then sends either the image frame or a status 01
     * frame, and it releases both flags.
     */
    private void CombinePackageToImageByBridge() {
        String data;
        try {
            StringBuilder sbImageData = new StringBuilder();
            String packageStr = sbCamImageData.toString();
            for (int i = 0; i < 72; i++) {
                String packageIndex = Integer.toHexString(i).toUpperCase();
                if (packageIndex.length() < 2) {
                    packageIndex = "0" + packageIndex;
                }
                Pattern pattern = Pattern.compile("FA" + packageIndex + "(((?!FA).){360})FB");
                Matcher matcher = pattern.matcher(packageStr);
                if (matcher.find()) {
                    String str = matcher.group(1);
                    if (str.length() == 360) sbImageData.append(str);
                } else {
                    sbImageData.append(getString(R.string.EmptyPackage));
                }
            }
            // A failed conversion or save goes to the failure frame below, so no older stored
            // image is sent as this one.
            int strLen = sbImageData.length();
            if (strLen < 25600) {
                for (int l = 0; l < 25600 - strLen; l++) {
                    sbImageData.append("0");
                }
            }
            Bitmap bmp = CommonUtility.Data2Bmp(sbImageData.toString().substring(0, 25600), 320, 40);
            CommonUtility.SaveClientImage(Integer.valueOf(nodeID, 16).toString(), Integer.valueOf(month, 16).toString(), bmp);
            String imgData = CommonUtility.ReadClientImage(Integer.valueOf(nodeID, 16).toString(), Integer.valueOf(month, 16).toString());
            CommonUtility.UpdateActivity("TcpSend:\u53D1\u9001\u56FE\u50CF\u6570\u636E\u5230\u670D\u52A1\u5668");
            data = "FAFA0000" + CommonUtility.HexRepeaterID + "92" + nodeID +
                    "00" + month + strVolt + imgData + "0F0F";
            CommonUtility.SendTcpCmd(data);
            CommonUtility.UpdateActivity("Result:\u83B7\u53D6\u6444\u50CF\u8868\u6A21\u5757\u5730\u5740\u4E3A" + Integer.valueOf(nodeID, 16) + "\u7684\u56FE\u7247\u6210\u529F");
        } catch (Exception ex) {
            String cc = "01";
            data = "FAFA0000" + CommonUtility.HexRepeaterID + "92" + nodeID +
                    cc + month + strVolt + "0F0F";
            CommonUtility.SendTcpCmd(data);
            CommonUtility.SetLog("CombinePackageToImage:" + ex.getMessage());
        }
        needReceiveSerialData = false;
        CommonUtility.SetRepeaterIsBusy(false);
    }

    /**
     * If the build throws, the batch still continues with the next camera.
     */
    private void processImageDataFrozenByBridge() {
        try {
            if (StartProcessImageDataFrozenByBridgeThread != null) {
                StartProcessImageDataFrozenByBridgeThread.interrupt();
                StartProcessImageDataFrozenByBridgeThread = null;
            }
            CombinePackageToImageFrozenByBridge();
            OpType = EnumOpType.NULL.name();
        } catch (Exception ex) {
            CommonUtility.SetLog("processImageDataFrozenByBridge:" + ex.getMessage());
            wakeUpCamFrozenCamData();
        }
    }

    /**
     * Bridged frozen build. Build and save failures are swallowed, then currCam advances, the
     * percent is sent and the next camera is started.
     */
    private void CombinePackageToImageFrozenByBridge() {
        StringBuilder sbImageData = new StringBuilder();
        try {
            String packageStr = sbCamImageData.toString();
            for (int i = 0; i < 72; i++) {
                String packageIndex = Integer.toHexString(i).toUpperCase();
                if (packageIndex.length() < 2) {
                    packageIndex = "0" + packageIndex;
                }
                Pattern pattern = Pattern.compile("FA" + packageIndex + "(((?!FA).){360})FB");
                Matcher matcher = pattern.matcher(packageStr);
                if (matcher.find()) {
                    String str = matcher.group(1);
                    if (str.length() == 360) sbImageData.append(str);
                } else {
                    sbImageData.append(getString(R.string.EmptyPackage));
                }
            }
        } catch (Exception e) {
        }
        try {
            int strLen = sbImageData.length();
            if (strLen < 25600) {
                for (int l = 0; l < 25600 - strLen; l++) {
                    sbImageData.append("0");
                }
            }
            Bitmap bmp = CommonUtility.Data2Bmp(sbImageData.toString().substring(0, 25600), 320, 40);
            CommonUtility.SaveClientImage(Integer.valueOf(nodeID, 16).toString(), Integer.valueOf(month, 16).toString(), bmp);
        } catch (Exception e) {
        }
        CommonUtility.currCam++;
        CommonUtility.FrozenCamProgress = String.format("%02X", Math.round(CommonUtility.currCam * 100 / CommonUtility.totalCam));
        String percentCmd = CmdClass.SendFrozenCamProgress.replace("RRRRRR", CommonUtility.HexRepeaterID).replace("PP", CommonUtility.FrozenCamProgress);
        CommonUtility.SendTcpCmd(percentCmd);
        wakeUpCamFrozenCamData();
    }

    /**
     * Each call sends up to three requests, one package each and 4 s apart, and stops early once a
     * reply has set GetLostPackageSuccess. It then clears the flag and calls itself until the list
     * is empty, waits 3 s for late chunks and builds the image. With five lost packages and no
     * replies: three requests (12 s), then two more (8 s; the third try finds the list empty and
     * its exception is swallowed), then the 3 s wait. Packages already requested are not checked
     * again.
     */
    private void GetLostPackage() {
        // Replies now go to the GetCamDataGetLostPackage branch, which appends them and sets the
        // success flag.
        OpType = EnumOpType.GetCamDataGetLostPackage.name();
        if (!lostPackage.isEmpty()) {
            for (int i = 0; i < 3; i++) {
                try {
                    if (GetLostPackageSuccess) continue;
                    String packageIndex = lostPackage.get(0);
                    lostPackage.remove(0);
                    CommonUtility.UpdateActivity("LoraSend:\u53D1\u9001\u5230\u91C7\u96C6\u5668" + Integer.valueOf(nodeID, 16) + "\u8865\u5305" + Integer.valueOf(packageIndex, 16));
                    SendToClientBridge(CmdClass.SerialGetImagePackage.replace("NNNN", nodeID).replace("PP", packageIndex), sleepTime);//补包指令
                    try {
                        Thread.sleep(4000);
                    } catch (InterruptedException e) {
                        break;
                    }
                } catch (Exception ex) {
                }
            }
            GetLostPackageSuccess = false;
            GetLostPackage();
        } else {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
            }

            OpType = EnumOpType.NULL.name();
            CombinePackageToImage();
        }
    }

    /**
     * Unlike GetLostPackage, the 4 s wait runs on every step even after a reply, so each pass
     * takes about 12 s.
     */
    private void GetLostPackageFrozen() {
        OpType = EnumOpType.GetCamDataGetLostPackageFrozen.name();
        if (!lostPackage.isEmpty()) {
            for (int i = 0; i < 3; i++) {
                try {
                    if (!GetLostPackageFrozenSuccess) {
                        String packageIndex = lostPackage.get(0);
                        lostPackage.remove(0);
                        CommonUtility.UpdateActivity("LoraSend:\u53D1\u9001\u5230\u91C7\u96C6\u5668" + Integer.valueOf(nodeID, 16) + "\u8865\u5305" + Integer.valueOf(packageIndex, 16));
                        SendToClientBridge(CmdClass.SerialGetImagePackage.replace("NNNN", nodeID).replace("PP", packageIndex), sleepTime);//补包指令
                    }
                    try {
                        Thread.sleep(4000);
                    } catch (InterruptedException ex) {
                        break;
                    }
                } catch (Exception e) {
                }
            }
            GetLostPackageFrozenSuccess = false;
            GetLostPackageFrozen();
        } else {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
            }

            OpType = EnumOpType.NULL.name();
            CombinePackageToImageFrozen();
        }
    }

    /**
     * Opens the port at 9600 baud, takes its streams and powers the module on, and only then
     * starts RecvThread.
     */
    private void open() {
        int baud = 9600;
        try {
            mSerialPort = new SerialPort(port, baud);
            is = mSerialPort.getInputStream();
            os = mSerialPort.getOutputStream();
            mSerialPort.rfidPoweron();
            recvThread = new RecvThread();
            recvThread.start();
        } catch (Exception ex) {
            CommonUtility.SetLog("openSerialPort " + ex.getMessage());
        }
    }

    /**
     * Stops RecvThread first, then cuts power and closes the streams and the port. Stream close
     * errors are ignored, so the port is still closed.
     */
    private void close() {
        try {
            if (recvThread != null) {
                recvThread.interrupt();
                recvThread = null;
            }
            if (mSerialPort != null) {
                mSerialPort.power3v3off();
                try {
                    is.close();
                    os.close();
                } catch (IOException e) {
                }
                mSerialPort.close(port);
            }
        } catch (Exception ex) {
            CommonUtility.SetLog("closeSerialPort " + ex.getMessage());
        }
    }

    /**
     * Writes a plain frame to the handset after a fixed 300 ms pause. Unlike SendToClientBridge,
     * nothing is encrypted, and write errors are dropped.
     */
    private void SendToHS(String commandStr) {
        try {
            Thread.sleep(300);
        } catch (InterruptedException ex) {

        }
        byte[] cmd = Tools.HexString2Bytes(commandStr);
        try {
            os.write(cmd);
        } catch (IOException ignored) {

        }
    }

    /**
     * Writes a plain hex frame to the module after the given pause; 0 sends at once.
     */
    private void SendToModule(String commandStr, int sleeptime) {
        if (sleeptime > 0) {
            try {
                Thread.sleep(sleeptime);
            } catch (InterruptedException e) {

            }
        }
        try {
            byte[] cmd = Tools.HexString2Bytes(commandStr);
            os.write(cmd);
        } catch (IOException ex) {
            CommonUtility.SetLog("SendToModule " + ex.getMessage());
        }
    }

    /**
     * Keeps the first four hex characters, the target address. The whole command, including those
     * four, is padded with "00" to 32 hex characters (16 bytes) and encrypted with AesKey, and the
     * address is then put in front again unencrypted. A 20-character command gets six "00" pairs
     * before encryption.
     */
    private void SendToClientBridge(String commandStr, int sleeptime) {
        if (sleeptime > 0) {
            try {
                Thread.sleep(sleeptime);
            } catch (InterruptedException e) {

            }
        }
        try {
            String sendToNodeID = commandStr.substring(0, 4);
            while (commandStr.length() < 32) {
                commandStr = commandStr + "00";
            }
            commandStr = AESUtils.Encrypt(commandStr, AesKey);
            commandStr = sendToNodeID + commandStr;
            byte[] cmd = Tools.HexString2Bytes(commandStr);
            os.write(cmd);
        } catch (IOException ex) {
            CommonUtility.SetLog("SendToModule " + ex.getMessage());
        }
    }

    /**
     * Only a chunk of exactly 32 hex characters (16 bytes) that does not start with AFAF is
     * decrypted. Module frames starting with AFAF, and chunks of other lengths, are parsed as
     * received.
     */
    private void onDataReceived(final byte[] buffer, final int size) {
        String recv = Tools.Bytes2HexString(buffer, size);
        try {
            if (recv.length() == 32 && !recv.substring(0, 4).equals("AFAF")) {
                recv = AESUtils.Decrypt(recv, AesKey);
            }
            parseSerialReceive(recv);
        } catch (Exception ex) {
            CommonUtility.SetLog("onDataReceived " + ex.getMessage());
        }
    }
}
