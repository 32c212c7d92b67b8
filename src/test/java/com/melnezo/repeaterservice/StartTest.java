/*
 * Checks the app as Rig.start leaves it: the screen lines filled from the stored config and
 * status, the battery and signal lines updated from system events, the exact set-up frames sent to
 * the LoRa module with valid checksums, and the service's AES key on a known block.
 */
package com.melnezo.repeaterservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.example.uartdemo.Tools;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

/** MainActivity as Android starts it, and the service it starts (Rig.start waits for the heartbeat). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        // Rig.start runs once; later tests in the run reuse its screen and service.
        if (Rig.service == null) {
            Rig.start();
        }
    }

    @Test
    public void screenShowsConfigAndStatus() throws Exception {
        assertEquals("集中器编号：00100", Rig.screen(R.id.txtRepeaterID));
        assertEquals("网络编号：10", Rig.screen(R.id.txtNetID));
        assertEquals("摄像表安装数：2", Rig.screen(R.id.txtCamCount));
        assertEquals("数字表安装数：3", Rig.screen(R.id.txtHolCount));
        assertEquals("中继器安装数：1", Rig.screen(R.id.txtBridgeCount));
        assertEquals("小区名称：阳光小区", Rig.screen(R.id.txtCommunityName));
        assertEquals("Ver 1.0", Rig.screen(R.id.txtVersion));
        assertEquals("服务器已连接", Rig.screen(R.id.txtConnectStatus));
        assertEquals("集中器状态:闲", Rig.screen(R.id.txtStatus));
        assertTrue(Rig.screen(R.id.txtTime).matches("\\d{4}年\\d\\d月\\d\\d日 \\d\\d:\\d\\d:\\d\\d"));
        Rig.activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 87));
        assertEquals("电量 87", Rig.screen(R.id.txtBattery));
        TelephonyManager telephony = Rig.activity.getSystemService(TelephonyManager.class);
        // A default SignalStrength from Robolectric is what the screen turns into 99.
        shadowOf(telephony).setSignalStrength(Shadow.newInstanceOf(SignalStrength.class));
        assertEquals("4G强度 99", Rig.screen(R.id.txtSignal));
    }

    @Test
    public void moduleIsSetUpWithFramesWhoseChecksumsHold() {
        // five fixed settings, net ID 10 as "0A", its frequency, then the first periodic query
        assertEquals(Arrays.asList("12", "0E", "10", "1A", "1C", "16", "0B", "0A"),
                Rig.device.module.stream().map(f -> f.substring(12, 14)).collect(java.util.stream.Collectors.toList()));
        assertTrue(Rig.device.module.get(5).startsWith("AFAF0000AF8016010A"));
        assertTrue(Rig.device.module.get(6).startsWith("AFAF0000AF800B036B8012"));
        for (String frame : Rig.device.module) {
            byte[] bytes = Tools.HexString2Bytes(frame);
            int sum = 0;
            // Sums every byte but the checksum and the closing 0D 0A, masked to unsigned. For
            // AFAF0000AF8016010A the sum is 686, and 686 % 256 = 174, so its checksum byte must be
            // AE.
            for (int i = 0; i < bytes.length - 3; i++) {
                sum += bytes[i] & 0xFF;
            }
            assertEquals(frame, sum % 256, bytes[bytes.length - 3] & 0xFF);
            assertTrue(frame, frame.endsWith("0D0A"));
        }
    }

    @Test
    public void meterCommandsUseTheServiceKey() {
        // openssl enc -aes-128-ecb -nopad -K 05060701010109090000000000000000
        String plain = "000AD301000000000000000000000000";
        // Both directions are checked with the same key, so the pair round-trips one 16-byte
        // block.
        assertEquals("BBF6DB6F085620251ADF695C5EBEF969", AESUtils.Encrypt(plain, Rig.service.AesKey));
        assertEquals(plain, AESUtils.Decrypt("BBF6DB6F085620251ADF695C5EBEF969", Rig.service.AesKey));
    }
}
