package com.melnezo.repeaterservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Hands the battery level to the screen, which shows it beside the 4G strength.
 */
public class BatteryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        CommonUtility.UpdateActivity("Battery:" + intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0));
    }
}
