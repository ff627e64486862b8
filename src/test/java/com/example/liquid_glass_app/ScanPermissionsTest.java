/*
 * Checks the pulse/ble permissions call under Robolectric. The first call opens Android's dialog
 * for Bluetooth scan and connect and answers only when the dialog is answered; a second call
 * meanwhile gets BUSY. An already granted call answers at once, and a call with the activity
 * closed gets NO_ACTIVITY.
 */
package com.example.liquid_glass_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import host.PulseHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanPermissionsTest {
    @Test
    public void asksForScanAndConnectAndAnswersWhetherAllAreGranted() throws Exception {
        PulseHost host = new PulseHost(line -> {}).start();
        String reply = "reply pulse/ble permissions: ";
        host.run("call pulse/ble permissions");
        // No reply yet: the answer waits for the dialog.
        assertNull(host.last(reply));
        // A second request while the dialog is open is refused; the first caller keeps its answer.
        host.run("call pulse/ble permissions");
        assertEquals("error pulse/ble permissions: BUSY 正在请求权限", host.last("error pulse/ble permissions"));
        // Both Bluetooth scan and connect are asked for in one dialog.
        assertArrayEquals(new String[] {"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"},
                shadowOf(host.activity.get()).getLastRequestedPermission().requestedPermissions);
        // Denying answers the waiting caller with false; a new call after that opens a fresh
        // dialog, which is then granted.
        host.run("permission deny");
        assertEquals(reply + "false", host.last(reply));
        host.run("call pulse/ble permissions");
        host.run("permission grant");
        assertEquals(reply + "true", host.last(reply));
        // Already granted: answered at once, no dialog.
        host.lines.clear();
        host.run("call pulse/ble permissions");
        assertEquals(reply + "true", host.last(reply));
        // No activity was started for a result, so no dialog opened for the granted case.
        assertNull(shadowOf(host.activity.get()).getNextStartedActivityForResult());
        // Destroying the activity leaves no activity to show a dialog on.
        host.run("close");
        host.run("call pulse/ble permissions");
        assertEquals("error pulse/ble permissions: NO_ACTIVITY 请返回应用后再操作", host.last("error pulse/ble permissions"));
    }
}
