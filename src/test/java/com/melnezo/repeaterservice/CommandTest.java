/*
 * Sends server commands through Rig.command, which returns a position in the server's received
 * text, and Rig.await then matches the expected reply frame after that position. Device answers on
 * the serial side, and its silent, unanswered and lostPackage settings make meters, bridges or
 * packages fail. The rig starts only once, when Rig.service is null, so error records, config,
 * stored readings and images carry over from test to test. setUp clears unanswered and
 * lostPackage, but silent is never cleared, so each test silences addresses that no other test
 * uses.
 */
package com.melnezo.repeaterservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.uartdemo.Tools;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server's commands, through TcpClient and the queue, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CommandTest {
    /**
     * Prefix that every reply frame checked here starts with.
     */
    static final String P = "FAFA0000000064";

    @Before
    public void setUp() throws Exception {
        if (Rig.service == null) {
            Rig.start();
            RepeaterService s = Rig.service;
            // Set once, on the shared service, because setUp runs before every test.
            s.wakeUpClientDelay = s.wakeUpBridgeDelay = s.wakeUpBridgeDelayForGetHol = 3000;
            s.wakeUpBridgeDelayForHolValveControl = s.wakeUpBridgeDelayForGetCamDataReturnImagePackage = 3000;
        }
        Rig.idle();
        Rig.device.lostPackage = null;
        Rig.device.unanswered.clear();
    }

    @Test
    public void faultRecordsGoOutOldestFirstThenZeros() throws Exception {
        // Drains records left by other tests, so the next record is this test's.
        while (!CommonUtility.ReadError().isEmpty()) {
            // records of the other tests
        }
        Rig.device.silent.add("000B");
        int from = Rig.command("72000B000005");
        Rig.await(P + "7201000000000500 0B0F0F".replace(" ", ""), from);
        Rig.idle();
        from = Rig.command("01");
        // The record comes back with 72, node 00B and 14 digits after it; a second 01 with no
        // records left gives zeros.
        Rig.await(P + "0172010 00B\\d{14}0F0F".replace(" ", ""), from);
        Rig.idle();
        from = Rig.command("01");
        Rig.await(P + "0100000000000000000000000F0F", from);
    }

    @Test
    public void installCountsAreStoredOrRefused() throws Exception {
        // 03, 02 and 01 are stored as the camera, digital-meter and bridge counts; a bare 10 is
        // refused with 01, and BridgeCount keeps its "1".
        int from = Rig.command("10030201");
        Rig.await(P + "10000F0F", from);
        Rig.idle();
        assertEquals("3", CommonUtility.ReadConfig(EnumInfoType.CamCount));
        assertEquals("数字表安装数：2", Rig.screen(R.id.txtHolCount));
        from = Rig.command("10");
        Rig.await(P + "10010F0F", from);
        Rig.idle();
        assertEquals("1", CommonUtility.ReadConfig(EnumInfoType.BridgeCount));
    }

    @Test
    public void versionIsReportedAndShortOrUnknownCommandsDropped() throws Exception {
        int from = Rig.server.received().length();
        Rig.server.send("FAFA00000F0F");
        // apart, or both would arrive in one read and be cut at the first 0F0F
        Thread.sleep(1500);
        // The short frame and the unknown 55 get no reply, so the first frame after from is the 11
        // reply, and the queue count is 0 afterwards.
        Rig.command("55");
        Thread.sleep(1500);
        Rig.command("11");
        assertEquals(P + "1101000F0F", Rig.await(P + "11.*?0F0F", from));
        Rig.idle();
        assertEquals("TCP接收：接收服务器指令 获取集中器版本", Rig.screen(R.id.txtTcpReceive));
        assertEquals("指令队列数量：0", Rig.screen(R.id.txtCmdListCount));
    }

    @Test
    public void valveControlDirectAndBridged() throws Exception {
        int from = Rig.command("71000A000001");
        Rig.await(P + "7100010000000A0F0F", from);
        // Decrypted, the direct command is node 000A with D3 01; the bridged one is bridge 0B0B
        // with B3, collector 000C, then D3 00. The bridged reply carries 33, the voltage Device's
        // bridge returns, where the direct reply has 00.
        assertTrue(Rig.device.meterCommands.contains("000AD301000000000000000000000000"));
        Rig.idle();
        from = Rig.command("71000C0B0B00");
        Rig.await(P + "7100010033000C0F0F", from);
        assertTrue(Rig.device.meterCommands.contains("0B0BB3000CD300000000000000000000"));
    }

    @Test
    public void valveControlFailuresCarryStatus01AndTheHexNode() throws Exception {
        // Three missed D3 requests are enough to fail, while the reading test shows two missed D2
        // still succeed. The other cases silence a meter, a bridge, or a collector behind bridge
        // 0B0B, and each ends in 7101 with the node.
        Rig.device.unanswered.put("D3", 3);
        int from = Rig.command("710016000001");
        Rig.await(P + "710100000016" + "0F0F", from);
        Rig.idle();
        Rig.device.silent.add("0017");
        from = Rig.command("710017000001");
        Rig.await(P + "710100000017" + "0F0F", from);
        Rig.idle();
        Rig.device.silent.add("0C0C");
        from = Rig.command("7100180C0C01");
        Rig.await(P + "710100000018" + "0F0F", from);
        Rig.idle();
        Rig.device.silent.add("0019");
        from = Rig.command("7100190B0B01");
        Rig.await(P + "710100000019" + "0F0F", from);
    }

    @Test
    public void meterReadingAnsweredAtTheLastTryOrFailedThroughABridge() throws Exception {
        Rig.device.unanswered.put("D2", 2);
        int from = Rig.command("720010000009");
        Rig.await(P + "720000001234" + "0900100F0F", from);
        // Waits for any late failure frame that would follow the success.
        Thread.sleep(1500);
        assertFalse(Rig.server.received().substring(from).contains(P + "7201"));
        Rig.idle();
        Rig.device.silent.add("001A");
        from = Rig.command("72001A0B0B05");
        Rig.await(P + "720100000000" + "05001A0F0F", from);
    }

    @Test
    public void meterReadingFromMeterThenStoreAndBridge() throws Exception {
        int from = Rig.command("72000A000008");
        Rig.await(P + "720000001234" + "08000A0F0F", from);
        Rig.idle();
        assertEquals("Lora发送：启动采集器10获取数值", Rig.screen(R.id.txtLoraSend));
        assertEquals("Lora接收：接收采集器10数据", Rig.screen(R.id.txtLoraReceive));
        assertEquals("TCP发送：发送数据到服务器", Rig.screen(R.id.txtTcpSend));
        int sent = Rig.device.meterCommands.size();
        // With the same 08 the reply comes without new meter commands, so it is served from the
        // store; with 00 the meter is asked again.
        from = Rig.command("72000A000008");
        Rig.await(P + "720000001234" + "08000A0F0F", from);
        assertEquals(sent, Rig.device.meterCommands.size());
        Rig.idle();
        from = Rig.command("72000A000000");
        Rig.await(P + "720000001234" + "00000A0F0F", from);
        assertTrue(Rig.device.meterCommands.size() > sent);
        Rig.idle();
        from = Rig.command("72000C0B0B08");
        Rig.await(P + "720000001234" + "08000C0F0F", from);
    }

    @Test
    public void batchReadingDirectAndBridged() throws Exception {
        // Month 05, node 000A direct and node 000C behind 0B0B; each reading is followed by
        // progress 32 (hex for 50) and then 64 (hex for 100).
        int from = Rig.command("7405000A0000000C0B0B");
        Rig.await(P + "7400001234" + "05000A000F0F", from);
        Rig.await(P + "75320F0F", from);
        Rig.await(P + "7400001234" + "05000C000F0F", from);
        Rig.await(P + "75640F0F", from);
        Rig.idle();
        // Node 000C is stored under its decimal form "12" and month 05 under "5".
        assertEquals("00001234", CommonUtility.ReadFrozenData("12", "5"));
    }

    @Test
    public void batchReadingAnsweredAtTheLastTriesGoesOnOnce() throws Exception {
        Rig.device.unanswered.put("D1", 2);
        Rig.device.unanswered.put("D2", 2);
        int from = Rig.command("7406" + "00130000" + "00140000");
        Rig.await(P + "7400001234" + "060013000F0F", from);
        Rig.await(P + "7400001234" + "060014000F0F", from);
        Rig.await(P + "75640F0F", from);
        Rig.idle();
        String got = Rig.server.received().substring(from);
        // Counts occurrences by splitting, which works only because the 7564 frame follows,
        // leaving no empty trailing piece to drop. Exactly one 7532 and no zero reading show that
        // the late answers add no extra frames.
        assertEquals(1, got.split(P + "7532").length - 1);
        assertFalse(got.contains(P + "7400000000"));
    }

    @Test
    public void progressIsCleared() throws Exception {
        // 79 resets BatchHolProgress and 99 resets FrozenCamProgress.
        CommonUtility.BatchHolProgress = "32";
        CommonUtility.FrozenCamProgress = "32";
        int from = Rig.command("79");
        Rig.await(P + "79000F0F", from);
        Rig.idle();
        from = Rig.command("99");
        Rig.await(P + "99000F0F", from);
        assertEquals("00", CommonUtility.BatchHolProgress);
        assertEquals("00", CommonUtility.FrozenCamProgress);
    }

    @Test
    public void cameraHeightIsReadAndWritten() throws Exception {
        int from = Rig.command("90000D");
        Rig.await(P + "90000D64000F0F", from);
        Rig.idle();
        from = Rig.command("91000D000050");
        Rig.await(P + "91000D000F0F", from);
        // The 34-digit literal is cut to the 32 digits of one decrypted block.
        assertTrue(Rig.device.meterCommands.contains("000DA55000000000000000000000000000".substring(0, 32)));
    }

    @Test
    public void cameraImageIsBuiltWithALostPackageThenServedFromStore() throws Exception {
        Rig.device.lostPackage = "05";
        int from = Rig.command("92000E000005");
        Rig.await(P + "96FF0F0F", from);
        // The lazy match ends only at a 0F0F followed by another frame or the end, so a 0F0F
        // inside the image hex cannot stop it; the PNG hex starts at 26, after the 14-digit P and
        // the 12-digit head.
        String frame = Rig.await(P + "92000E000533[0-9A-F]+?0F0F(?=FAFA|$)", from);
        assertTrue(Rig.device.meterCommands.contains("000EA305000000000000000000000000"));
        BufferedImage image = image(frame.substring(26, frame.length() - 4));
        assertEquals(320, image.getWidth());
        assertEquals(40, image.getHeight());
        // Pixel (40,3) is byte 3*320+40 = 1000, which lies in package 1000/180 = 5, grey 05, so
        // the refetched lost package landed in place; (319,39) is byte 12799 in package 71, whose
        // digits "71" give 0x71.
        assertEquals(0xFF050505, image.getRGB(40, 3));
        assertEquals(0xFF717171, image.getRGB(319, 39));
        Rig.idle();
        from = Rig.command("92000E000005");
        // Served from store, with 00 where the live answer had 33 and the same PNG after it.
        Rig.await(P + "92000E000500" + frame.substring(26), from);
    }

    @Test
    public void cameraAnsweringTheLastRequestGetsNoFailureFrame() throws Exception {
        Rig.device.unanswered.put("A3", 2);
        int from = Rig.command("920011000003");
        Rig.await(P + "920011000333[0-9A-F]+?0F0F(?=FAFA|$)", from);
        Thread.sleep(1500);
        assertFalse(Rig.server.received().substring(from).contains(P + "92001102"));
        Rig.idle();
        Rig.device.unanswered.put("A1", 2);
        from = Rig.command("900012");
        Rig.await(P + "90001264000F0F", from);
        Thread.sleep(1500);
        assertFalse(Rig.server.received().substring(from).contains(P + "90001201"));
    }

    @Test
    public void bridgedCameraImage() throws Exception {
        int from = Rig.command("92000F0B0B06");
        Rig.await(P + "96FF0F0F", from);
        String frame = Rig.await(P + "92000F000633[0-9A-F]+?0F0F(?=FAFA|$)", from);
        // Pixel (0,5) is byte 1600, in package 1600/180 = 8.
        assertEquals(0xFF080808, image(frame.substring(26, frame.length() - 4)).getRGB(0, 5));
    }

    @Test
    public void batchFreezeStoresEachImage() throws Exception {
        int from = Rig.command("9306000E0000000D0000");
        // Month 06, nodes 000E and 000D, stored as "14" and "13"; progress 32 and 64 come before
        // the 9306 end frame.
        Rig.await(P + "95320F0F", from);
        Rig.await(P + "95640F0F", from);
        Rig.await(P + "93060F0F", from);
        assertFalse(CommonUtility.ReadClientImage("14", "6").isEmpty());
        assertFalse(CommonUtility.ReadClientImage("13", "6").isEmpty());
    }

    @Test
    public void frozenImagesAreSent() throws Exception {
        StringBuilder grey = new StringBuilder();
        // 12800 bytes, one grey byte for each pixel of 320×40.
        for (int i = 0; i < 12800; i++) {
            grey.append("80");
        }
        CommonUtility.SaveClientImage("20", "7", CommonUtility.Data2Bmp(grey.toString(), 320, 40));
        String stored = CommonUtility.ReadClientImage("20", "7");
        int from = Rig.command("9407001400000015000000");
        // Node 0014 is stored as "20" and sends its PNG; 0015 (21) has none, and its frame ends
        // with no data.
        Rig.await(P + "9400140007" + stored + "0F0F", from);
        Rig.await(P + "94001500070F0F", from);
    }

    @Test
    public void logIsSentAndDeleted() throws Exception {
        CommonUtility.SetLog("marker for viewlog");
        int from = Rig.server.received().length();
        Rig.server.send("viewlog");
        // The log goes out as raw bytes, so the marker is matched as the hex of its 18 bytes.
        Rig.await(Tools.Bytes2HexString("marker for viewlog".getBytes(), 18), from);
        Rig.server.send("dellog");
        File log = new File(CommonUtility.DataFolder, "log.txt");
        // Polls for up to 5 s for dellog to remove the file.
        for (int i = 0; i < 50 && log.exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse(log.exists());
    }

    private static BufferedImage image(String hex) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(Tools.HexString2Bytes(hex)));
    }
}
