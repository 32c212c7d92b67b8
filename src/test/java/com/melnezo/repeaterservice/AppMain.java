package com.melnezo.repeaterservice;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start (not a test): does Android's part under Robolectric through AppSession. Lines typed on
 * the input go to the repeater through the server stand-in; "serial HEX" plays the serial device.
 */
public class AppMain {
    public static void main(String[] args) {
        // AppSession is loaded again by Robolectric's class loader: values cross as properties
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("app.seconds", args.length > 0 ? args[0] : "0");
        Result result = JUnitCore.runClasses(AppSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric's main thread is not a daemon: exec:java would wait for it forever
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
