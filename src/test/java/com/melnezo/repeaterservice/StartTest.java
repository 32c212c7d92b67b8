package com.melnezo.repeaterservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void screenShowsConfigAndStatus() throws Exception {
        Rig.start();
        assertEquals("集中器编号：00100", Rig.screen(R.id.txtRepeaterID));
        assertEquals("网络编号：10", Rig.screen(R.id.txtNetID));
        assertEquals("摄像表安装数：2", Rig.screen(R.id.txtCamCount));
        assertEquals("数字表安装数：3", Rig.screen(R.id.txtHolCount));
        assertEquals("中继器安装数：1", Rig.screen(R.id.txtBridgeCount));
        assertEquals("小区名称：阳光小区", Rig.screen(R.id.txtCommunityName));
        assertEquals("Ver 1.0", Rig.screen(R.id.txtVersion));
        assertEquals("服务器已连接", Rig.screen(R.id.txtConnectStatus));
        assertTrue(Rig.screen(R.id.txtTime).matches("\\d{4}年\\d\\d月\\d\\d日 \\d\\d:\\d\\d:\\d\\d"));
        Rig.activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 87));
        assertEquals("电量 87", Rig.screen(R.id.txtBattery));
        System.out.println(Rig.device.module);
    }
}
