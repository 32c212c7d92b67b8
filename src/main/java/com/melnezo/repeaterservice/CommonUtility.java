/*
 * Keeps the repeater's shared state in static fields and stores it as files under DataFolder, each
 * path built by file(), which creates the parent folder first. Config is a Properties file that is
 * reloaded in full on every read and write, and touching the RepeaterID key also refreshes
 * RepeaterID and HexRepeaterID. Fault records are appended one per line, and ReadError removes the
 * oldest by rewriting the rest. TCP output goes through the single TcpClient made by
 * StartTcpClient and is dropped while TcpClient.isOpen is false. Screen text is posted as messages
 * to MainActivity.handler.
 */
package com.melnezo.repeaterservice;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Message;

import com.example.uartdemo.Tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Shared state of the repeater and its store under DataFolder: config.properties, log.txt,
 * error.txt (one fault record a line, oldest first), Frozen/NODE_MONTH.txt (digital-meter
 * readings) and Image/NODE_MONTH.png (camera images).
 */
class CommonUtility {
    /**
     * Root of every path built by file(); it has to be set before the first config, log, error or
     * image call.
     */
    static String DataFolder;
    static String RepeaterID = "";
    /**
     * Six upper-case hex digits kept in step with RepeaterID by setRepeaterID, and used in the
     * heartbeat frame; it stays "000000" until the ID is read or written.
     */
    static String HexRepeaterID = "000000";
    /**
     * Written under lockRepeaterIsBusy in SetRepeaterIsBusy; volatile lets other threads read it
     * without taking the lock.
     */
    static volatile boolean RepeaterIsBusy = false;
    static final Object lockRepeaterIsBusy = new Object();
    static final List<String> CmdMemoryList = new ArrayList<>();
    static final Object lockCmdMemoryList = new Object();
    static int WarningCount;
    /**
     * Two hex digits each, starting at "00".
     */
    static String CamProgress = "00";
    static String FrozenCamProgress = "00";
    static String BatchHolProgress = "00";
    static int currHol, totalHol, currCam, totalCam;
    /**
     * Milliseconds between heartbeats in SendHeartBeat.
     */
    private static final int HeartBeatDelay = 30000;
    private static TcpClient tcpClient;

    /*配置*/
    static synchronized String ReadConfig(EnumInfoType type) {
        // A missing key reads as "", so callers see unset and empty alike; reading RepeaterID also
        // updates the two ID fields.
        String value = loadConfig().getProperty(type.name(), "");
        if (type == EnumInfoType.RepeaterID) {
            setRepeaterID(value);
        }
        return value;
    }

    static synchronized void WriteConfig(EnumInfoType type, String value) {
        // The whole file is reloaded, one key is changed and everything is stored again;
        // synchronized, so two writers cannot drop each other's keys.
        Properties config = loadConfig();
        config.setProperty(type.name(), value);
        try (FileOutputStream out = new FileOutputStream(file("config.properties"))) {
            config.store(out, null);
        } catch (IOException e) {
            SetLog("WriteConfig " + e.getMessage());
        }
        // Runs even when storing failed, so the ID in memory can differ from the file.
        if (type == EnumInfoType.RepeaterID) {
            setRepeaterID(value);
        }
    }

    /**
     * A missing file gives empty Properties; a read error keeps whatever keys were loaded before
     * it.
     */
    private static Properties loadConfig() {
        Properties config = new Properties();
        File f = file("config.properties");
        if (f.exists()) {
            try (FileInputStream in = new FileInputStream(f)) {
                config.load(in);
            } catch (IOException ignored) {
            }
        }
        return config;
    }

    private static void setRepeaterID(String id) {
        RepeaterID = id;
        // Example: "300" gives hex "12C", and ("000000" + "12C").substring(3) is "00012C"; an
        // empty ID gives "000000". A non-numeric ID throws NumberFormatException, and more than
        // six hex digits keep only the last six.
        String hex = id.isEmpty() ? "0" : Integer.toHexString(Integer.parseInt(id)).toUpperCase();
        HexRepeaterID = ("000000" + hex).substring(hex.length());
    }

    /*日志*/
    static synchronized void SetLog(String msg) {
        append("log.txt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + msg);
    }

    /**
     * The log goes out as raw UTF-8 bytes, not as hex; nothing is sent while disconnected.
     */
    static void getLog() {
        if (tcpClient != null && TcpClient.isOpen) {
            tcpClient.SendTcpCmd(read("log.txt").getBytes(StandardCharsets.UTF_8));
        }
    }

    static synchronized void delLog() {
        file("log.txt").delete();
    }

    /*故障记录: "<msg> <y-M-d&H:m:s>"*/
    static synchronized void WriteError(String msg) {
        // The fields are not zero-padded and the stamp has no spaces, so a record's last
        // space-separated token is its time.
        append("error.txt", msg + " " + new SimpleDateFormat("y-M-d&H:m:s").format(new Date()));
    }

    static synchronized String ReadError() {
        List<String> records = errors();
        if (records.isEmpty()) {
            return "";
        }
        // Example: a file holding "a\nb\n" returns "a" and is left holding "b\n"; the trailing
        // newline keeps later appends on their own line, and removing the last record leaves an
        // empty file.
        String oldest = records.remove(0);
        write("error.txt", records.isEmpty() ? "" : String.join("\n", records) + "\n");
        return oldest;
    }

    static synchronized int ReadErrorCount() {
        return errors().size();
    }

    private static List<String> errors() {
        List<String> records = new ArrayList<>();
        // A missing file reads as "", which splits into one empty string that the filter drops, so
        // the list is empty.
        for (String line : read("error.txt").split("\n")) {
            if (!line.isEmpty()) {
                records.add(line);
            }
        }
        return records;
    }

    /*数字表冻结数据*/
    static synchronized void SaveFrozenData(String node, String month, String data) {
        // Node "12" and month "5" give Frozen/12_5.txt; a second save for the same pair overwrites
        // it.
        write("Frozen/" + node + "_" + month + ".txt", data);
    }

    static synchronized String ReadFrozenData(String node, String month) {
        return read("Frozen/" + node + "_" + month + ".txt");
    }

    /*摄像表图片: 每个十六进制字节为一个灰度像素*/
    static Bitmap Data2Bmp(String hex, int width, int height) {
        // Needs at least width*height*2 hex digits in row-major order, so 320×40 takes 25600; a
        // shorter string throws StringIndexOutOfBoundsException.
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int grey = Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            pixels[i] = Color.rgb(grey, grey, grey);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    static synchronized void SaveClientImage(String node, String month, Bitmap bmp) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file("Image/" + node + "_" + month + ".png"))) {
            // PNG is lossless, so the quality value 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static synchronized String ReadClientImage(String node, String month) {
        // A missing image gives "", because readBytes returns an empty array.
        return byte2HexStr(readBytes(file("Image/" + node + "_" + month + ".png")));
    }

    /*TCP连接*/
    static void StartTcpClient() {
        // Needs a live MainActivity.context; a new client replaces the field on each call.
        Context context = MainActivity.context.get();
        tcpClient = new TcpClient();
        tcpClient.ConnectToServer(context.getString(R.string.ServerIP), context.getResources().getInteger(R.integer.ServerPort));
    }

    static void SendTcpCmd(String hex) {
        if (tcpClient != null && TcpClient.isOpen) {
            tcpClient.SendTcpCmd(Tools.HexString2Bytes(hex));
        }
    }

    /**
     * Blocks its thread, checking isOpen before each send, so it returns within one delay of the
     * link closing. Example: ID 300 sends FAFA000000012C000F0F every 30 s.
     */
    static void SendHeartBeat() throws InterruptedException {
        while (TcpClient.isOpen) {
            SendTcpCmd("FAFA0000" + HexRepeaterID + "000F0F");
            Thread.sleep(HeartBeatDelay);
        }
    }

    static String byte2HexStr(byte[] bytes) {
        return Tools.Bytes2HexString(bytes, bytes.length);
    }

    /*状态*/
    static void SetRepeaterIsBusy(boolean busy) {
        synchronized (lockRepeaterIsBusy) {
            RepeaterIsBusy = busy;
        }
        // Posted outside the lock; 忙 means busy and 闲 means idle.
        UpdateActivity("RepeaterStatus:" + (busy ? "忙" : "闲"));
    }

    static void UpdateActivity(String text) {
        MainActivity.MyHandler handler = MainActivity.handler;
        // Text is dropped until the screen has set its handler.
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.obj = text;
            handler.sendMessage(msg);
        }
    }

    /*每4位十六进制为一个字符, 0000为填充*/
    static String DecodeUnicode(String hex) {
        StringBuilder sb = new StringBuilder();
        // Reads four hex digits per char and skips "0000". Example: "0041004200000000" gives "AB";
        // a tail shorter than four digits is ignored.
        for (int i = 0; i + 4 <= hex.length(); i += 4) {
            char c = (char) Integer.parseInt(hex.substring(i, i + 4), 16);
            if (c != 0) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /*DataFolder下的update.apk比已安装的版本新时, 交给系统安装*/
    static void CheckUpdate() {
        File apk = file("update.apk");
        Context context = MainActivity.context.get();
        // Returns quietly without a file or a live context; any error while checking or installing
        // is only logged.
        if (!apk.exists() || context == null) {
            return;
        }
        try {
            PackageInfo update = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
            PackageInfo installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (update != null && update.versionCode > installed.versionCode) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception ex) {
            SetLog("CheckUpdate " + ex.getMessage());
        }
    }

    /*文件*/
    private static File file(String name) {
        File f = new File(DataFolder, name);
        // Creating the parent on every call lets the Frozen/ and Image/ paths be written without
        // setup; reads create it too.
        f.getParentFile().mkdirs();
        return f;
    }

    private static byte[] readBytes(File f) {
        // A missing or unreadable file gives an empty array, so callers cannot tell it from an
        // empty file.
        if (!f.exists()) {
            return new byte[0];
        }
        try (FileInputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        }
    }

    private static String read(String name) {
        return new String(readBytes(file(name)), StandardCharsets.UTF_8);
    }

    private static void write(String name, String text) {
        // Truncates, replacing the whole file.
        try (FileOutputStream out = new FileOutputStream(file(name))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            SetLog("write " + name + " " + e.getMessage());
        }
    }

    private static void append(String name, String line) {
        // Errors are ignored here because SetLog itself appends, so logging them would loop back
        // through this method.
        try (FileOutputStream out = new FileOutputStream(file(name), true)) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }
}
