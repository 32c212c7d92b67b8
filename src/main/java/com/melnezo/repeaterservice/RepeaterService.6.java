package com.melnezo.repeaterservice;
import android.app.Service;
import android.graphics.Bitmap;

import com.example.uartdemo.SerialPort;
import com.example.uartdemo.Tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RepeaterService extends Service {
    private SerialPort mSerialPort;
    private InputStream is;
    private OutputStream os;
    private RecvThread recvThread;
    String AesKey = "05060701010109090000000000000000";
    private int port = 0;
    int sleepTime = 200;
    private String OpType = EnumOpType.NULL.name();
    private boolean needReceiveSerialData = false;
    Thread StartProcessImageDataFrozenThread, StartProcessImageDataFrozenByBridgeThread, StartProcessImageDataByBridgeThread;
    StringBuilder sbCamImageData = new StringBuilder();
    List<String> lostPackage = new ArrayList<String>();
    String nodeID, month, strVolt;
    boolean GetLostPackageSuccess;
    boolean GetLostPackageFrozenSuccess;


    private void processImageDataFrozen(final String packageStr) {
        try {
            if (StartProcessImageDataFrozenThread != null) {
                StartProcessImageDataFrozenThread.interrupt();
                StartProcessImageDataFrozenThread = null;
            }
            int i;
            for (i = 0; i < 72; i++) {
                String packageIndex = Integer.toHexString(i).toUpperCase();
                if (packageIndex.length() < 2) {
                    packageIndex = "0" + packageIndex;
                }
                try {
                    // Each package is framed as "FA" + two-digit uppercase hex index + payload +
                    // "FB", and the payload may not contain "FA". Index 10 becomes "0A", and index
                    // 71 (the last) becomes "47".
                    Pattern patternCheck = Pattern.compile("FA" + packageIndex + "(((?!FA).)*)FB");
                    if (!patternCheck.matcher(packageStr).find()) {
                        lostPackage.add(packageIndex);
                    }
                    Pattern pattern = Pattern.compile("FA" + packageIndex + "(((?!FA).)*)FB");
                    Matcher matcher = pattern.matcher(packageStr);
                    if (matcher.find()) {
                        // A package that is found but whose payload is not exactly 360 hex chars
                        // (180 bytes) is also requested again. A package not found at all was
                        // already added above and is not found here, so each index is added at
                        // most once per call.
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

    private void CombinePackageToImageFrozen() {
        StringBuilder sbImageData = new StringBuilder();
        try {
            String packageStr = sbCamImageData.toString();
            for (int i = 0; i < 72; i++) {
                String packageIndex = Integer.toHexString(i).toUpperCase();
                if (packageIndex.length() < 2) {
                    packageIndex = "0" + packageIndex;
                }
                // The "{360}" quantifier only accepts full-length payloads, so the length check
                // below always passes when a match is found.
                Pattern pattern = Pattern.compile("FA" + packageIndex + "(((?!FA).){" + 360 + "})FB");
                Matcher matcher = pattern.matcher(packageStr);
                if (matcher.find()) {
                    String str = matcher.group(1);
                    if (str.length() == 360) sbImageData.append(str);
                } else {
                    // A missing package is filled with the placeholder resource so the following
                    // packages keep their offsets in the image.
                    sbImageData.append(getString(R.string.EmptyPackage));
                }
            }
        } catch (Exception e) {
        }

        try {
            int strLen = sbImageData.length();
            // 72 packages × 360 = 25920 chars. Padding with "0" only matters when packages were
            // short or missing, and it keeps substring(0, 25600) from throwing. With all packages
            // present, the last 320 chars are dropped.
            if (strLen < 25600) {
                for (int l = 0; l < 25600 - strLen; l++) {
                    sbImageData.append("0");
                }
            }
            Bitmap bmp = CommonUtility.Data2Bmp(sbImageData.toString().substring(0, 25600), 320, 40);
            // nodeID and month are hex strings and are saved under their decimal form, for example
            // "0A" becomes "10".
            CommonUtility.SaveClientImage(Integer.valueOf(nodeID, 16).toString(), Integer.valueOf(month, 16).toString(), bmp);
        } catch (Exception e) {
        }
        // This runs even when combining or saving failed, because both try blocks above swallow
        // their exceptions.
        CommonUtility.currCam++;
        // The percentage is sent as uppercase hex. For example, 3 of 4 cameras gives 75, which is
        // sent as "4B".
        CommonUtility.FrozenCamProgress = Integer.toHexString(Math.round(CommonUtility.currCam * 100 / CommonUtility.totalCam)).toUpperCase();
        String percentCmd = CmdClass.SendFrozenCamProgress.replace("RRRRRR", CommonUtility.HexRepeaterID).replace("PP", CommonUtility.FrozenCamProgress);
        CommonUtility.SendTcpCmd(percentCmd);
        wakeUpCamFrozenCamData();
    }

    private void processImageDataByBridge() {
        try {
            // The pending thread is interrupted and cleared before combining, so it does not start
            // a second processing of the same data.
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
                Pattern pattern = Pattern.compile("FA" + packageIndex + "(((?!FA).){" + 360 + "})FB");
                Matcher matcher = pattern.matcher(packageStr);
                if (matcher.find()) {
                    String str = matcher.group(1);
                    if (str.length() == 360) sbImageData.append(str);
                } else {
                    sbImageData.append(getString(R.string.EmptyPackage));
                }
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
            String imgData = CommonUtility.ReadClientImage(Integer.valueOf(nodeID, 16).toString(), Integer.valueOf(month, 16).toString());
            CommonUtility.UpdateActivity("TcpSend:\u53D1\u9001\u56FE\u50CF\u6570\u636E\u5230\u670D\u52A1\u5668");
            // Frame: FAFA0000, repeater ID, 92, node, result 00, month, voltage, image, 0F0F. The
            // failure frame below uses result 01 and carries no image.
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
        // The busy flag is cleared on both the success and the failure path.
        needReceiveSerialData = false;
        CommonUtility.SetRepeaterIsBusy(false);
    }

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

    private void CombinePackageToImageFrozenByBridge() {
        StringBuilder sbImageData = new StringBuilder();
        try {
            String packageStr = sbCamImageData.toString();
            for (int i = 0; i < 72; i++) {
                String packageIndex = Integer.toHexString(i).toUpperCase();
                if (packageIndex.length() < 2) {
                    packageIndex = "0" + packageIndex;
                }
                Pattern pattern = Pattern.compile("FA" + packageIndex + "(((?!FA).){" + 360 + "})FB");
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
        CommonUtility.FrozenCamProgress = Integer.toHexString(Math.round(CommonUtility.currCam * 100 / CommonUtility.totalCam)).toUpperCase();
        String percentCmd = CmdClass.SendFrozenCamProgress.replace("RRRRRR", CommonUtility.HexRepeaterID).replace("PP", CommonUtility.FrozenCamProgress);
        CommonUtility.SendTcpCmd(percentCmd);
        wakeUpCamFrozenCamData();
    }

    /**
     * Each call re-requests at most 3 packages, 4 s apart, then recurses until the list is empty.
     * 72 lost packages means about 24 nested calls.
     */
    private void GetLostPackage() {
        OpType = EnumOpType.GetCamDataGetLostPackage.name();
        if (!lostPackage.isEmpty()) {
            for (int i = 0; i < 3; i++) {
                try {
                    // When the flag is set, "continue" also skips the 4 s wait, so the batch ends
                    // immediately.
                    if (GetLostPackageSuccess) continue;
                    String packageIndex = lostPackage.get(0);
                    lostPackage.remove(0);
                    CommonUtility.UpdateActivity("LoraSend:\u53D1\u9001\u5230\u91C7\u96C6\u5668" + Integer.valueOf(nodeID, 16) + "\u8865\u5305" + Integer.valueOf(packageIndex, 16));
                    SendToClientBridge(CmdClass.SerialGetImagePackage.replace("NNNN", nodeID).replace("PP", packageIndex), sleepTime);//补包指令
                    try {
                        Thread.sleep(4000);
                    } catch (InterruptedException e) {
                        // An interrupt only ends the current batch. The recursion below still
                        // continues with the remaining packages.
                        break;
                    }
                } catch (Exception ex) {
                }
            }
            // The flag is reset before the next batch so that batch sends again.
            GetLostPackageSuccess = false;
            GetLostPackage();
        } else {
            try {
                // Waits 3 s after the last request before combining whatever has arrived.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
            }

            OpType = EnumOpType.NULL.name();
            CombinePackageToImage();
        }
    }

    private void GetLostPackageFrozen() {
        OpType = EnumOpType.GetCamDataGetLostPackageFrozen.name();
        if (!lostPackage.isEmpty()) {
            for (int i = 0; i < 3; i++) {
                try {
                    // Unlike GetLostPackage, the 4 s wait here runs even when sending is skipped.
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

    private void open() {
        // The serial link runs at 9600 baud.
        int buad = 9600;
        try {
            mSerialPort = new SerialPort(port, buad);
            is = mSerialPort.getInputStream();
            os = mSerialPort.getOutputStream();
            mSerialPort.rfidPoweron();
            recvThread = new RecvThread();
            recvThread.start();
        } catch (Exception ex) {

        }
    }

    private void close() {
        try {
            if (recvThread != null) {
                recvThread.interrupt();
                recvThread = null;
            }
            if (mSerialPort != null) {
                mSerialPort.power3v3off();
                try {
                    // The streams are closed in their own try so that mSerialPort.close(port)
                    // still runs if one of them fails.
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

    private void SendToHS(String commandStr) {
        try {
            // Every write to this target is preceded by a fixed 300 ms pause.
            Thread.sleep(300);
        } catch (InterruptedException ex) {

        }
        byte[] cmd = Tools.HexString2Bytes(commandStr);
        try {
            os.write(cmd);
        } catch (IOException ignored) {

        }
    }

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
        } catch (IOException ignored) {
            CommonUtility.SetLog("SendToModule " + ignored.getMessage());
        }
    }

    private void SendToClientBridge(String commandStr, int sleeptime) {
        if (sleeptime > 0) {
            try {
                Thread.sleep(sleeptime);
            } catch (InterruptedException e) {

            }
        }
        try {
            // The first 4 hex chars (the node ID) are sent in clear ahead of the ciphertext. A
            // command shorter than 4 chars throws here, and that exception is not caught by the
            // IOException handler.
            String sendToNodeID = commandStr.substring(0, 4);
            // Pads with "00" to 32 hex chars, which is one 16-byte AES block. An even-length
            // command ends at exactly 32, and longer commands are not padded.
            while (commandStr.length() < 32) {
                commandStr = commandStr + "00";
            }
            commandStr = AESUtils.Encrypt(commandStr, AesKey);
            commandStr = sendToNodeID + commandStr;
            byte[] cmd = Tools.HexString2Bytes(commandStr);
            os.write(cmd);
        } catch (IOException ignored) {
            CommonUtility.SetLog("SendToModule " + ignored.getMessage());
        }
    }

    private void onDataReceived(final byte[] buffer, final int size) {
        String recv = Tools.Bytes2HexString(buffer, size);
        try {
            // Only 16-byte frames (32 hex chars) that do not start with "AFAF" are decrypted. All
            // other frames are parsed as received.
            if (recv.length() == 32 && !recv.substring(0, 4).equals("AFAF")) {
                recv = AESUtils.Decrypt(recv, AesKey);
            }
            parseSerialReceive(recv);
        } catch (Exception ex) {
            CommonUtility.SetLog("onDataReceived " + ex.getMessage());
        }
    }

    private class RecvThread extends Thread {
        @Override
        public void run() {
            try {
                // close() ends the loop through interrupt. An interrupt during sleep lands in the
                // outer catch and also ends the thread.
                while (!isInterrupted()) {
                    byte[] buffer = new byte[20480];
                    // The thread exits if the port was never opened.
                    if (is == null) {
                        return;
                    }
                    int avi = is.available();
                    if (avi > 0) {
                        // After data appears, a 100 ms wait lets more of the frame arrive before
                        // reading. A frame split across reads still reaches onDataReceived in
                        // pieces.
                        Thread.sleep(100);
                        int size = is.read(buffer);
                        if (size > 0) {
                            onDataReceived(buffer, size);
                        }
                    }
                    // Polls the stream every 10 ms while it is idle.
                    Thread.sleep(10);
                }
            } catch (Exception e) {
            }
        }
    }
}
