package com.melnezo.repeaterservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.uartdemo.SerialPort;
import com.example.uartdemo.Tools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The handset, through the LoRa module: strength check and install. */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    @Before
    public void setUp() throws Exception {
        // Rig is static, so only the first test starts it; idle() then waits out work left by an
        // earlier test.
        if (Rig.service == null) {
            Rig.start();
        }
        Rig.idle();
    }

    @Test
    public void strengthGoesBackToTheHandset() throws Exception {
        SerialPort.feed(Tools.HexString2Bytes(CmdClass.HSCheckStrength));
        awaitHandset("BFBF0000C31F0D0A");
        assertTrue(Rig.device.module.contains(CmdClass.GetModuleStrength));
        Rig.idle();
    }

    @Test
    public void installStoresIdNetAndNameAndSetsTheModule() throws Exception {
        // repeater 101, net ID 0x5C (its checksum byte is 00), "新城" padded with zeros to 10 characters
        SerialPort.feed(Tools.HexString2Bytes("BFBF0000C10065005C" + "65B057CE" + "0000".repeat(8) + "0D0A"));
        awaitHandset(CmdClass.SendFrqSuccessToHS);
        // 0x65 is stored as 00101, five digits, and the net ID 0x5C as decimal 92.
        assertEquals("00101", CommonUtility.ReadConfig(EnumInfoType.RepeaterID));
        assertEquals("92", CommonUtility.ReadConfig(EnumInfoType.NetID));
        assertEquals("新城", CommonUtility.ReadConfig(EnumInfoType.CommunityName));
        assertEquals("0", CommonUtility.ReadConfig(EnumInfoType.CamCount));
        assertTrue(Rig.device.module.contains("AFAF0000AF8016015C000D0A"));
        assertTrue(Rig.device.module.contains("AFAF0000AF800B03800015300D0A"));
        assertEquals("集中器编号：00101", Rig.screen(R.id.txtRepeaterID));
        assertEquals("小区名称：新城", Rig.screen(R.id.txtCommunityName));
        assertEquals("结果：成功", Rig.screen(R.id.txtResult));
        // Answers are searched only after this mark, so earlier server traffic cannot match.
        int from = Rig.server.received().length();
        Rig.server.send("FAFA000000006511" + "0F0F");
        Rig.await("FAFA00000000651101000F0F", from);
    }

    private static void awaitHandset(String frame) throws InterruptedException {
        // Polls up to 100 times 100 ms, about 10 s, before failing with what the handset got.
        for (int i = 0; i < 100 && !Rig.device.handset.contains(frame); i++) {
            Thread.sleep(100);
        }
        assertTrue("handset never got " + frame + " in " + Rig.device.handset, Rig.device.handset.contains(frame));
    }
}
