/*
 * Runs the whole app under Robolectric: a CentralServer on the app's ServerPort, a daemon thread
 * reading standard input, MainActivity, and the RepeaterService that the activity asked to start.
 * Lines beginning "serial " are fed as bytes to SerialPort, and every other non-blank line goes to
 * server.send. About every 200 ms the loop prints the frames the app wrote to the serial port,
 * advances the main looper, and prints screen lines that changed.
 */
package com.melnezo.repeaterservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import centralserver.CentralServer;

import com.example.uartdemo.SerialPort;
import com.example.uartdemo.Tools;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Not a test: the app's run, started by AppMain (app.seconds 0 runs until the input ends). */
@RunWith(RobolectricTestRunner.class)
public class AppSession {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CentralServer server = new CentralServer(app.getResources().getInteger(R.integer.ServerPort));
        Thread input = new Thread(() -> {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("serial ")) {
                        SerialPort.feed(Tools.HexString2Bytes(line.substring(7).trim()));
                    } else if (!line.trim().isEmpty()) {
                        server.send(line);
                    }
                }
            } catch (Exception e) {
                System.out.println("input: " + e);
            }
        });
        input.setDaemon(true);
        input.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric records a started service but does not run it, so the intent from the
        // activity's setup is used to create and start the service by hand.
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(RepeaterService.class, started).create().startCommand(0, 1);
        // The first child of the content view; the loop below casts each of its children to
        // TextView.
        ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Map<Integer, String> shown = new HashMap<>();
        long seconds = Long.parseLong(System.getProperty("app.seconds", "0"));
        // With 0 seconds there is no deadline, and the loop ends only when the input thread
        // finishes at end of input.
        long end = seconds > 0 ? System.currentTimeMillis() + 1000 * seconds : Long.MAX_VALUE;
        while (System.currentTimeMillis() < end && (seconds > 0 || input.isAlive())) {
            // Drains every frame queued since the last pass.
            for (byte[] frame; (frame = SerialPort.written.poll()) != null; ) {
                System.out.println("serial<- " + Tools.Bytes2HexString(frame, frame.length));
            }
            // Runs the main-looper tasks due within the next 200 ms of the simulated clock, which
            // is how handler messages reach the screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            for (int i = 0; i < screen.getChildCount(); i++) {
                TextView line = (TextView) screen.getChildAt(i);
                String text = line.getText().toString();
                // the clock is printed once, not every second
                if (line.getId() == R.id.txtTime && shown.containsKey(i)) {
                    continue;
                }
                // put returns the previous text, so a line prints only when it changes and is not
                // empty; on the first pass each non-empty line prints.
                if (!text.equals(shown.put(i, text)) && !text.isEmpty()) {
                    System.out.println("screen: " + text);
                }
            }
            Thread.sleep(200);
        }
    }
}
