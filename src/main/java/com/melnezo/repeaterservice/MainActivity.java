/*
 * Shows the repeater's state on one full-screen page and starts RepeaterService. onCreate fills
 * static fields that other classes read: the application context, the data folder, the handler and
 * the test flag. It then starts a once-a-second clock thread, shows the configured values, starts
 * the service, and subscribes to signal-strength and battery updates. Messages given to the static
 * handler carry strings shaped "Type:text". MyHandler passes them to UpdateUI, which picks the
 * TextView by type and sets its label. These static fields are null until onCreate runs.
 */
package com.melnezo.repeaterservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public class MainActivity extends Activity {
    /**
     * Null until onCreate assigns it; readers must also allow get() to return null.
     */
    public static WeakReference<Context> context;
    /**
     * Created in onCreate on the main thread, so a Handler built with no arguments is bound to the
     * main looper, and messages sent to it are handled there.
     */
    public static MyHandler handler;// 异步消息处理
    /**
     * Raw config string, stored just before the service is started, so it is set by the time the
     * service starts.
     */
    public static String isTest;
    /**
     * Overwritten by every UpdateUI call; it only ever refers to the last label written.
     */
    static WeakReference<TextView> tv;// 需要刷新的文本
    SignalStrengthListener signalStrengthListener;
    TelephonyManager telephonyManager;
    BatteryReceiver batteryReceiver;
    /**
     * Interrupted in onDestroy; a new thread replaces it on each onCreate.
     */
    Thread timeThread;

    /**
     * Order matters: the static fields and the handler are set before the service starts.
     * DataFolder strips the app-specific suffix from the external files dir, so
     * /storage/emulated/0/Android/data/<package>/files becomes /storage/emulated/0/RepeaterData.
     * If getExternalFilesDir returns null, requireNonNull throws and onCreate fails.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//设置无标题栏  这里需要放在setContentView前面
        // 获取应用的Context(贯穿全局)
        context = new WeakReference<>(getApplicationContext());
        // 获取APP安装的外部存储的路径
        // sdcard/Android/data/包名/files
        CommonUtility.DataFolder = Objects.requireNonNull(context.get().getExternalFilesDir(null)).getPath()
                .replace("/Android/data/" + context.get().getPackageName() + "/files", "") + "/" + "RepeaterData";
        // Assigned before ReadConfigThenStartService starts the service, so the static handler
        // already exists when the service begins.
        handler = new MyHandler(this);

        //隐藏顶部状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Must come before UpdateTime, ReadConfigThenStartService and ShowVersion, which all call
        // findViewById on this layout.
        setContentView(R.layout.activity_main);
        // Starts a thread that refreshes the clock once a second until onDestroy interrupts it.
        UpdateTime();// 更新系统时间
        ReadConfigThenStartService();// 读取配置并启动服务

        // A fresh instance always has a null listener, so this branch always runs in onCreate. The
        // inner check covers getSystemService returning null.
        if (signalStrengthListener == null) {
            signalStrengthListener = new SignalStrengthListener();
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                telephonyManager.listen(signalStrengthListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            }
        }

        // Registered here and unregistered in onDestroy; the two calls must stay paired, or
        // unregisterReceiver throws IllegalArgumentException.
        batteryReceiver = new BatteryReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        this.registerReceiver(batteryReceiver, filter);
        ShowVersion();//显示APP版本号
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so on first start the same listener is
        // subscribed twice with the same events.
        telephonyManager.listen(signalStrengthListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume listens again.
        telephonyManager.listen(signalStrengthListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A recreated activity starts its own clock thread and receiver in onCreate.
        timeThread.interrupt();
        // Undoes the registerReceiver call from onCreate.
        unregisterReceiver(batteryReceiver);
    }

    /*显示APP版本号*/
    @SuppressLint("SetTextI18n")
    private void ShowVersion() {
        // The lookup is for this app's own package; if it fails, the version label keeps its
        // layout text.
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            String version = info.versionName;
            TextView tvVer = findViewById(R.id.txtVersion);
            tvVer.setText("Ver " + version);
        } catch (PackageManager.NameNotFoundException ignored) {

        }
    }

    /**
     * Reads six config values and shows them with fixed Chinese prefixes. Later messages of the
     * same types (NetID, RepeaterID, CamCount, HolCount, BridgeCount, CommunityName) overwrite
     * these labels. The test flag is only stored, not shown.
     */
    @SuppressLint("SetTextI18n")
    private void ReadConfigThenStartService() {
        //1.集中器编号
        String RepeaterID = CommonUtility.ReadConfig(EnumInfoType.RepeaterID);
        TextView tv = findViewById(R.id.txtRepeaterID);
        tv.setText("集中器编号：" + RepeaterID);

        //2.网络编号
        String NetID = CommonUtility.ReadConfig(EnumInfoType.NetID);
        tv = findViewById(R.id.txtNetID);
        tv.setText("网络编号：" + NetID);

        //3.摄像表安装数
        String CamCount = CommonUtility.ReadConfig(EnumInfoType.CamCount);
        tv = findViewById(R.id.txtCamCount);
        tv.setText("摄像表安装数：" + CamCount);

        //4.数字表安装数
        String HolCount = CommonUtility.ReadConfig(EnumInfoType.HolCount);
        tv = findViewById(R.id.txtHolCount);
        tv.setText("数字表安装数：" + HolCount);

        //5.中继器安装数
        String BridgeCount = CommonUtility.ReadConfig(EnumInfoType.BridgeCount);
        tv = findViewById(R.id.txtBridgeCount);
        tv.setText("中继器安装数：" + BridgeCount);

        //6.小区名称
        String CommunityName = CommonUtility.ReadConfig(EnumInfoType.CommunityName);
        tv = findViewById(R.id.txtCommunityName);
        tv.setText("小区名称：" + CommunityName);

        //7.是否为测试版
        isTest = CommonUtility.ReadConfig(EnumInfoType.IsTest);

        //8.开启服务
        Intent serviceIntent = new Intent(this, RepeaterService.class);
        // Started last, so everything above is in place before the service runs; if the service is
        // already running, Android only delivers a new start command.
        startService(serviceIntent);
    }

    /**
     * Maps the message type to a code, then the code to a view. For example, "Result:OK:12" splits
     * into type "Result" and text "OK:12", and sets txtResult to "结果：OK:12". A string with no
     * colon gives empty text.
     */
    @SuppressLint("SetTextI18n")
    private static void UpdateUI(WeakReference<MainActivity> wMainActivity, String str) {
        // The limit of 2 keeps any further colons inside the text part.
        String[] infos = str.split(":", 2);
        String msgType = infos[0];
        String msgStr = "";
        if (infos.length == 2) {
            msgStr = infos[1];
        }
        int msgTypeInt;
        switch (msgType) {
            case "Result"://结果
                msgTypeInt = 0;
                break;
            case "CmdListCount"://指令队列个数
                msgTypeInt = 1;
                break;
            case "RepeaterStatus"://集中器状态
                msgTypeInt = 2;
                break;
            case "NetID"://网络编号
                msgTypeInt = 3;
                break;
            case "RepeaterID"://集中器编号
                msgTypeInt = 4;
                break;
            case "LoraReceive"://Lora接收
                msgTypeInt = 5;
                break;
            case "LoraSend"://Lora发送
                msgTypeInt = 6;
                break;
            case "TcpReceive"://TCP接收
                msgTypeInt = 7;
                break;
            case "TcpSend"://TCP发送
                msgTypeInt = 8;
                break;
            case "CamCount"://摄像表安装数
                msgTypeInt = 9;
                break;
            case "HolCount"://数字表安装数
                msgTypeInt = 10;
                break;
            case "BridgeCount"://中继器安装数
                msgTypeInt = 11;
                break;
            case "CommunityName"://小区名称
                msgTypeInt = 12;
                break;
            case "ConnectionStatusSuccess"://TCP连接状态
                msgTypeInt = 13;
                break;
            case "Battery"://电量
                msgTypeInt = 14;
                break;
            default:
                // Unknown types get -1, which matches no case below, so the message is dropped
                // without error.
                msgTypeInt = -1;
                break;
        }
        switch (msgTypeInt) {
            case 0://结果
                // handleMessage has just checked that get() is non-null, so no check is repeated
                // here.
                tv = new WeakReference<>(wMainActivity.get().findViewById(R.id.txtResult));
                tv.get().setText("结果：" + msgStr);
                break;
            case 1://指令队列个数
                tv = new WeakReference<>(wMainActivity.get().findViewById(R.id.txtCmdListCount));
                tv.get().setText("指令队列数量：" + msgStr);
                break;
            case 2://集中器状态
                tv = new WeakReference<>(wMainActivity.get().findViewById(R.id.txtStatus));
                tv.get().setText("集中器状态:" + msgStr);
                break;
            case 3://网络编号
                tv = new WeakReference<>(wMainActivity.get().findViewById(R.id.txtNetID));
                tv.get().setText("网络编号：" + msgStr);
                break;
            case 4://集中器编号
                tv = new WeakReference<>(wMainActivity.get().findViewById(R.id.txtRepeaterID));
                tv.get().setText("集中器编号：" + msgStr);
                break;
            case 5://Lora接收
                tv = new WeakReference<>(wMainActivity.get().findViewById(R.id.txtLoraReceive));
                tv.get().setText("Lora接收：" + msgStr);
                break;
            case 6://Lora发送
                tv = new WeakReference<>(wMainActivity.get().findViewById(R.id.txtLoraSend));
                tv.get().setText("Lora发送：" + msgStr);
                break;
            case 7://TCP接收
                tv = new WeakReference<>(wMainActivity.get().findViewById(R.id.txtTcpReceive));
                tv.get().setText("TCP接收：" + msgStr);
                break;
            case 8://TCP发送
                tv = new WeakReference<>(wMainActivity.get().findViewById(R.id.txtTcpSend));
                tv.get().setText("TCP发送：" + msgStr);
                break;
            case 9://摄像表安装数
                tv = new WeakReference<>(wMainActivity.get().findViewById(R.id.txtCamCount));
                tv.get().setText("摄像表安装数：" + msgStr);
                break;
            case 10://数字表安装数
                tv = new WeakReference<>(wMainActivity.get().findViewById(R.id.txtHolCount));
                tv.get().setText("数字表安装数：" + msgStr);
                break;
            case 11://中继器安装数
                tv = new WeakReference<>(wMainActivity.get().findViewById(R.id.txtBridgeCount));
                tv.get().setText("中继器安装数：" + msgStr);
                break;
            case 12://小区名称
                tv = new WeakReference<>(wMainActivity.get().findViewById(R.id.txtCommunityName));
                tv.get().setText("小区名称：" + msgStr);
                break;
            case 13://TCP连接状态
                // TcpClient sends connected, failed and disconnected texts all under this one
                // type, so the text itself carries the state and is shown without a prefix.
                tv = new WeakReference<>(wMainActivity.get().findViewById(R.id.txtConnectStatus));
                tv.get().setText(msgStr);
                break;
            case 14://电量
                tv = new WeakReference<>(wMainActivity.get().findViewById(R.id.txtBattery));
                tv.get().setText("电量 " + msgStr);
                break;
        }
    }

    /*更新页面的系统时间*/
    private void UpdateTime() {
        // The loop stops only through interrupt. An interrupt during sleep throws at once. An
        // interrupt that arrives while runOnUiThread is running leaves the flag set, so the next
        // sleep throws at once.
        timeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop ends when the thread is interrupted. Each UI update is posted to the
                // main thread.
                while (true) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A new formatter per tick is needed because SimpleDateFormat is not
                            // thread-safe, and this one stays local to the UI-thread runnable.
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
                            Date curDate = new Date(System.currentTimeMillis());
                            String strTime = formatter.format(curDate);
                            TextView tv = findViewById(R.id.txtTime);
                            tv.setText(strTime);
                        }
                    });
                    try {
                        // One tick per second, so the shown seconds may lag the system clock by up
                        // to about a second.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        timeThread.start();
    }

    /*接收Service发送过来的异步更新消息*/
    static class MyHandler extends Handler {
        private WeakReference<MainActivity> weakReference;

        MyHandler(MainActivity handlerActivity) {
            this.weakReference = new WeakReference<>(handlerActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // obj must be a String; any other type throws ClassCastException here. A null obj
            // passes this cast and then fails in split inside UpdateUI.
            String str = (String) msg.obj;
            // Once the activity is collected there is no screen to update.
            if (this.weakReference.get() == null) {
                return;
            }
            UpdateUI(this.weakReference, str);
        }
    }

    private class SignalStrengthListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            // getGsmSignalStrength returns the ASU value, 0 to 31, or 99 when unknown, and it is
            // shown as is.
            final String SignalNumber = String.valueOf(signalStrength.getGsmSignalStrength());
            // The telephony callback may arrive off the main thread, so the view update is posted
            // to the UI thread.
            runOnUiThread(new Runnable() {
                @SuppressLint("SetTextI18n")
                @Override
                public void run() {
                    TextView tv = findViewById(R.id.txtSignal);
                    tv.setText("4G强度 " + SignalNumber);
                }
            });
        }
    }
}
