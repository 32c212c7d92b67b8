package com.melnezo.repeaterservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import centralserver.CentralServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Starts the app as Android would, beside the server and device stand-ins. */
class Rig {
    static CentralServer server;
    static Device device;
    static MainActivity activity;
    static RepeaterService service;

    /** Stores the installed repeater 100 (net ID 10, 2 cameras, 3 meters, 1 bridge), then starts. */
    static void start() throws Exception {
        server = new CentralServer(6001);
        device = new Device();
        Application app = RuntimeEnvironment.getApplication();
        CommonUtility.DataFolder = app.getExternalFilesDir(null).getPath()
                .replace("/Android/data/" + app.getPackageName() + "/files", "") + "/RepeaterData";
        CommonUtility.WriteConfig(EnumInfoType.RepeaterID, "00100");
        CommonUtility.WriteConfig(EnumInfoType.NetID, "10");
        CommonUtility.WriteConfig(EnumInfoType.CamCount, "2");
        CommonUtility.WriteConfig(EnumInfoType.HolCount, "3");
        CommonUtility.WriteConfig(EnumInfoType.BridgeCount, "1");
        CommonUtility.WriteConfig(EnumInfoType.CommunityName, "阳光小区");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(RepeaterService.class, started).create().startCommand(0, 1).get();
        await("FAFA0000000064000F0F", 0);
    }

    /** Waits for a frame matching regex among what the server got after position from. */
    static String await(String regex, int from) throws InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        for (int i = 0; i < 600; i++) {
            Matcher matcher = pattern.matcher(server.received().substring(from));
            if (matcher.find()) {
                return matcher.group();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("server never got " + regex + " in " + server.received().substring(from));
    }

    /** Sends a command frame "FAFA0000" + 000064 + code and data + "0F0F", as the server does, and
     * returns where the answers will start. */
    static int command(String codeAndData) throws Exception {
        int from = server.received().length();
        server.send("FAFA0000000064" + codeAndData + "0F0F");
        return from;
    }

    /** Waits until the repeater is idle with an empty queue. */
    static void idle() throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            synchronized (CommonUtility.lockCmdMemoryList) {
                if (CommonUtility.CmdMemoryList.isEmpty() && !CommonUtility.RepeaterIsBusy) {
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the repeater stayed busy");
    }

    /** The text a screen line shows, once the main looper has run what was posted to it. */
    static String screen(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
