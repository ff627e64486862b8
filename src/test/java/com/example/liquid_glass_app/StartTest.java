/*
 * Boots the app through PulseHost and checks the wiring: the application's engine is the
 * activity's controller, the controller points back at that activity, and all five pulse channels
 * have handlers. It then makes one call that answers and one that is not implemented.
 */
package com.example.liquid_glass_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import host.PulseHost;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsOneControllerWhoseChannelsAnswer() throws Exception {
        PulseHost host = new PulseHost(line -> { }).start();
        assertSame(host.app.engine, host.activity.get().controller);
        assertSame(host.activity.get(), host.app.engine.activity);
        assertTrue(host.messenger().handlers.keySet().containsAll(Arrays.asList(
                "pulse/ble", "pulse/ble_events", "pulse/files", "pulse/app", "pulse/listen_audio")));
        host.run("call pulse/app sdkInt");
        // sdkInt answers with the SDK level Robolectric runs under.
        assertEquals("reply pulse/app sdkInt: " + Build.VERSION.SDK_INT, host.last("reply"));
        // An unknown method on a registered channel reaches the result's notImplemented.
        host.run("call pulse/files other");
        assertEquals("not implemented pulse/files other", host.last("not implemented"));
    }
}
