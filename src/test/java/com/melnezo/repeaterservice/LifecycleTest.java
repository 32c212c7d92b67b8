/*
 * Checks that destroying the screen or the service leaves no extra threads running their code, by
 * comparing a snapshot of such threads taken before with one polled after, and that the screen's
 * handler drops an update when its screen is gone.
 */
package com.melnezo.repeaterservice;

import static org.junit.Assert.assertEquals;

import android.os.Message;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** What the screen and the service leave running once Android destroys them. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    @Test
    public void destroyedScreenStopsItsClock() throws Exception {
        // Taken before the build, so threads left by earlier tests are not counted against this
        // one.
        Set<Thread> before = running(MainActivity.class);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screen.pause().stop().destroy();
        assertEquals(before, awaitEnd(MainActivity.class, before));
    }

    @Test
    public void updateForACollectedScreenIsDropped() {
        Message msg = new Message();
        msg.obj = "Result:成功";
        // Passes only if handling with a null screen throws nothing.
        new MainActivity.MyHandler(null).handleMessage(msg);
    }

    @Test
    public void destroyedServiceStopsItsWorkers() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Set<Thread> before = running(RepeaterService.class);
        // Only onCreate runs here, so the workers checked are those it starts.
        ServiceController<RepeaterService> service = Robolectric.buildService(RepeaterService.class).create();
        service.destroy();
        assertEquals(before, awaitEnd(RepeaterService.class, before));
    }

    /** The live threads running code of the class or its inner classes. */
    private static Set<Thread> running(Class<?> type) {
        Set<Thread> threads = new HashSet<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            for (StackTraceElement frame : stack) {
                // A prefix match also catches inner classes, whose names add $ and more.
                if (frame.getClassName().startsWith(type.getName())) {
                    threads.add(thread);
                }
            }
        });
        return threads;
    }

    private static Set<Thread> awaitEnd(Class<?> type, Set<Thread> before) throws InterruptedException {
        Set<Thread> now = running(type);
        // Gives up after 30 polls, about 3 s, and returns the last snapshot so a failure shows the
        // leftover threads.
        for (int i = 0; i < 30 && !now.equals(before); i++) {
            Thread.sleep(100);
            now = running(type);
        }
        return now;
    }
}
