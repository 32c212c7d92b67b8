/*
 * Runs as a daemon thread that takes each frame the repeater writes to SerialPort.written and
 * answers through SerialPort.feed. LoRa module frames are recorded and answered only for 0C and
 * 0B, and handset frames are only recorded. Any other frame is a four-digit address plus AES
 * ciphertext under KEY; it is decrypted, recorded in meterCommands, and then answered with one
 * encrypted block or with image packages, unless silent or unanswered holds it back. The
 * collections are concurrent because the tests read and change them while run() works.
 */
package com.melnezo.repeaterservice;

import com.example.uartdemo.SerialPort;
import com.example.uartdemo.Tools;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** Plays what sits on the serial port: the LoRa module, the meters, the bridges and the handset. */
class Device extends Thread {
    /**
     * Used both to decrypt requests and to encrypt answers, so the repeater's frames decode here
     * only under this same key.
     */
    static final String KEY = "05060701010109090000000000000000";
    final List<String> module = new CopyOnWriteArrayList<>();
    final List<String> handset = new CopyOnWriteArrayList<>();
    final List<String> meterCommands = new CopyOnWriteArrayList<>();
    /** Addresses (meters or bridges) that never answer. */
    final Set<String> silent = ConcurrentHashMap.newKeySet();
    /** Command codes (such as "D2") and how many of their next requests go unanswered. */
    final Map<String, Integer> unanswered = new ConcurrentHashMap<>();
    /** An image package left out of the first whole-image answer, or null. */
    volatile String lostPackage;
    String reading = "00001234";
    String volt = "33";

    Device() {
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        try {
            while (true) {
                // The one-second timeout keeps the loop polling; an interrupt ends the thread.
                byte[] frame = SerialPort.written.poll(1, TimeUnit.SECONDS);
                if (frame != null) {
                    answer(Tools.Bytes2HexString(frame, frame.length));
                }
            }
        } catch (InterruptedException ignored) {
        }
    }

    private void answer(String hex) {
        if (hex.startsWith("AFAF0000AF80")) {
            module.add(hex);
            // The command byte sits after the 12-digit head; 0C is answered with strength 1F, and
            // 0B echoes the six frequency digits that follow the length byte.
            String cmd = hex.substring(12, 14);
            if (cmd.equals("0C")) {
                feed(moduleReply("0C011F"));
            } else if (cmd.equals("0B")) {
                feed(moduleReply("0B03" + hex.substring(16, 22)));
            }
            return;
        }
        if (hex.startsWith("BFBF")) {
            handset.add(hex);
            return;
        }
        // Only the address is sent in plain text; the decrypted block repeats it, then has the
        // command at 4–6 and, for bridge commands, the collector at 6–10, so "0B0BB3000C…" gives
        // B3 and 000C.
        String address = hex.substring(0, 4);
        String plain = AESUtils.Decrypt(hex.substring(4), KEY);
        meterCommands.add(plain);
        // A silent address is still recorded in meterCommands, but it gets no reply.
        if (silent.contains(address)) {
            return;
        }
        String cmd = plain.substring(4, 6);
        String node = plain.length() >= 10 ? plain.substring(6, 10) : "";
        // Each pending count swallows one request with that code, then answers resume.
        if (unanswered.getOrDefault(cmd, 0) > 0) {
            unanswered.merge(cmd, -1, Integer::sum);
            return;
        }
        switch (cmd) {
            case "A1": block(address + "A15A" + volt); break;
            case "A2": block(address + "A25A"); break;
            case "A3": image(plain.substring(6, 8), "", "FA4800FB"); break;
            case "A4": block(address + "A45A64"); break;
            case "A5": block(address + "A55A00"); break;
            case "D1": block(address + "D15A"); break;
            case "D2": block(address + "D25A000000" + reading); break;
            case "D3": block(address + "D35A01"); break;
            case "B1": block(address + "B15A00" + volt); break;
            // Bridge commands also stay unanswered when the collector behind the bridge is silent.
            case "B2": if (!silent.contains(node)) block(address + "B2" + node + "AA00" + reading); break;
            case "B3": if (!silent.contains(node)) block(address + "B3" + node + "0001" + volt); break;
            case "B4": if (!silent.contains(node)) image("AA", "FE00", "FE4800FD"); break;
        }
    }

    /** The 72 packages "FA" + index + 360 digits + "FB" (grey = index % 100), then the end frame. */
    static String imagePackage(int i) {
        // 180 two-digit decimal pairs give 360 digits; for i = 71 each pair is "71", read as the
        // byte 0x71, and the index is written as hex 47.
        StringBuilder data = new StringBuilder();
        for (int j = 0; j < 180; j++) {
            data.append(String.format("%02d", i % 100));
        }
        return String.format("FA%02X", i) + data + "FB";
    }

    private void image(String which, String prefix, String end) {
        StringBuilder sb = new StringBuilder(prefix);
        // Any code other than AA returns that single package with no prefix or end frame; AA sends
        // all 72 in order, leaving out lostPackage.
        if (!which.equals("AA")) {
            sb.append(imagePackage(Integer.parseInt(which, 16)));
            feed(sb.toString());
            return;
        }
        for (int i = 0; i < 72; i++) {
            if (!String.format("%02X", i).equals(lostPackage)) {
                sb.append(imagePackage(i));
            }
        }
        feed(sb + end);
    }

    static String moduleReply(String body) {
        byte[] bytes = Tools.HexString2Bytes("AFAF0000AF00" + body);
        int sum = 0;
        for (byte b : bytes) {
            sum += b & 0xFF;
        }
        // Sums every byte from AFAF to the end of the body and keeps the low byte, as the module's
        // checksum rule requires.
        return "AFAF0000AF00" + body + String.format("%02X", sum % 256) + "0D0A";
    }

    private void block(String plain) {
        // Zero-fills to 32 digits, one 16-byte block, since AESUtils encrypts without padding.
        while (plain.length() < 32) {
            plain += "0";
        }
        feed(AESUtils.Encrypt(plain, KEY));
    }

    void feed(String hex) {
        try {
            // leaves the repeater time to read the last answer on its own
            Thread.sleep(300);
        } catch (InterruptedException ignored) {
        }
        SerialPort.feed(Tools.HexString2Bytes(hex));
    }
}
