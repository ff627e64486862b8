/*
 * Drives the BLE bridge through PulseHost's text commands the way Dart would. Each test feeds
 * lines such as peripheral, call, notify, wait and bluetooth off to host.run, then checks the
 * reply, error and event lines that the host keeps in host.lines. The helpers build those lines:
 * masked wraps a payload in the protocol frame, write turns a frame into a write call, and hex
 * with notify turns frame bytes into a peripheral notification. connect announces a matching
 * peripheral and waits until its connect call succeeds. Timeouts, such as the 12 s scan limit and
 * the connect retry, are checked by waiting to just before and just after their limits.
 */
package app.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanCallback;

import host.PulseHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Scan, connect, frames, battery and diagnostics through pulse/ble as Dart calls it. */
@RunWith(RobolectricTestRunner.class)
public class BleTest {
    /**
     * Connect call for the peripheral that the connect helper announces; the id is given in lower
     * case here, while device events report ids in upper case.
     */
    private static final String CONNECT = "call pulse/ble connect {\"id\":\"aa:bb:cc:dd:ee:01\"}";
    /** A zero-intensity frame of sequence 3 and the peripheral's matching B1 answer. */
    private static final int[] ZERO = {0xB0, 0x3F, 0, 0, 20, 20, 20, 20, 0, 0, 0, 0, 20, 20, 20, 20, 0, 0, 0, 0};
    /**
     * Its second byte, 3, is the sequence that confirmTransport is asked to prove. A B1 naming
     * another sequence, or one naming 3 with a nonzero last byte, does not prove it, as
     * zeroProbeParsesFramesAcrossSplitNotifications shows.
     */
    private static final int[] B1 = {0xB1, 3, 0, 0};

    private PulseHost host;

    @Before
    public void start() throws Exception {
        // A fresh host for each test, with a sink that drops printed lines; the lines still land
        // in host.lines, where last, count and indexOf read them.
        host = new PulseHost(line -> {}).start();
        // Listens on pulse/ble_events before any call, so that events from the very first scan or
        // connect are recorded.
        host.run("listen pulse/ble_events");
    }

    private void run(String... lines) throws Exception {
        // Lines run strictly in the given order, so a call listed after a wait sees the state that
        // the wait produced.
        for (String line : lines) host.run(line);
    }

    private String last(String prefix) {
        return host.last(prefix);
    }

    private long count(String text) {
        // Matches text anywhere in a line, not only as a prefix. It holds the list's monitor, as
        // indexOf does, so the list is read in one consistent pass.
        synchronized (host.lines) {
            return host.lines.stream().filter(line -> line.contains(text)).count();
        }
    }

    /** The protocol's masked frame: 255, length, each payload byte XOR 18, 52, 86, 120 in turn, 170. */
    private static int[] masked(int... payload) {
        int[] key = {18, 52, 86, 120};
        int[] frame = new int[payload.length + 3];
        frame[0] = 255;
        frame[1] = payload.length;
        // Key byte i % 4 repeats after the fourth payload byte, and frame[1] is the payload
        // length, not the frame length. Example: masked(B1) is 255, 4, 0xB1^18 = 163, 3^52 = 55,
        // 0^86 = 86, 0^120 = 120, 170. As signed Java bytes these seven are the -1, 4, -93, 55,
        // 86, 120, -86 that the data event reports.
        for (int i = 0; i < payload.length; i++) frame[i + 2] = payload[i] ^ key[i % 4];
        frame[frame.length - 1] = 170;
        return frame;
    }

    /**
     * The extra text lands inside the JSON object after the bytes array, so it must begin with a
     * comma, as in ,"tick":5; an empty string leaves just the bytes. Example: write({255, 1, 2},
     * "") gives call pulse/ble write {"bytes":[255,1,2]}.
     */
    private static String write(int[] frame, String more) {
        StringBuilder json = new StringBuilder("call pulse/ble write {\"bytes\":[");
        for (int i = 0; i < frame.length; i++) json.append(i == 0 ? "" : ",").append(frame[i]);
        return json.append("]").append(more).append("}").toString();
    }

    /**
     * Upper-case two-digit hex of frame[from] up to, but not including, frame[to]. hex(masked(B1),
     * 0, 3) and hex(masked(B1), 3, 7) split one seven-byte frame into two notifications.
     */
    private static String hex(int[] frame, int from, int to) {
        StringBuilder hex = new StringBuilder();
        for (int i = from; i < to; i++) hex.append(String.format("%02X", frame[i]));
        return hex.toString();
    }

    private static String notify(String hex) {
        return "notify aa:bb:cc:dd:ee:01 " + hex;
    }

    private void connect(String flags, long waitMs) throws Exception {
        // Flags follow the service 180c, so an empty flags string leaves a trailing space; tests
        // pass noresponse or nobattery here. A null connect reply is success, so each caller goes
        // on from a ready link.
        run("peripheral aa:bb:cc:dd:ee:01 -50 Pulse 180c " + flags, CONNECT, "wait " + waitMs);
        assertEquals("reply pulse/ble connect: null", last("reply pulse/ble connect"));
    }

    @Test
    public void scanSendsDeviceEventsAndStopsAfter12Seconds() throws Exception {
        // The two peripherals differ in whether they list 180c, and their events report match true
        // and false.
        run("peripheral aa:bb:cc:dd:ee:01 -50 Pulse 180c", "peripheral aa:bb:cc:dd:ee:02 -70 Other", "call pulse/ble scan");
        assertEquals("reply pulse/ble scan: null", last("reply pulse/ble scan"));
        assertNotNull(last("event pulse/ble_events {type=device, id=AA:BB:CC:DD:EE:01, name=Pulse, rssi=-50, match=true}"));
        assertNotNull(last("event pulse/ble_events {type=device, id=AA:BB:CC:DD:EE:02, name=Other, rssi=-70, match=false}"));
        // Announcing ee:02 again during the scan adds no device event, so each address is reported
        // once per scan. At 11 990 ms the scan is still active, and the next 10 ms reaches 12 000
        // and ends it.
        run("peripheral aa:bb:cc:dd:ee:02 -70 Other", "wait 11990");
        assertEquals(2, count("type=device"));
        assertEquals("event pulse/ble_events {type=scan, active=true}", last("event pulse/ble_events {type=scan"));
        run("wait 10");
        assertEquals("event pulse/ble_events {type=scan, active=false}", last("event pulse/ble_events {type=scan"));
        run("bluetooth off", "call pulse/ble scan");
        assertTrue(last("error pulse/ble scan").startsWith("error pulse/ble scan: BLUETOOTH_OFF"));
    }

    @Test
    public void connectRunsTheStagesAndDisconnectEndsTheLink() throws Exception {
        // The second CONNECT arrives while the first is still running and is refused with BUSY.
        run("peripheral aa:bb:cc:dd:ee:01 -50 Pulse 180c", CONNECT, CONNECT);
        assertTrue(last("error pulse/ble connect").startsWith("error pulse/ble connect: BUSY"));
        // A scan started meanwhile leaves the connect's stages alone.
        run("call pulse/ble scan", "wait 1000");
        assertEquals("reply pulse/ble connect: null", last("reply pulse/ble connect"));
        // Only checks that each stage was reported for attempt 1; the order of the stages is not
        // checked.
        for (String stage : new String[] {"LINK", "SERVICES", "SUBSCRIBE", "SETTLE"}) {
            assertTrue(stage, count("stage=" + stage + ", attempt=1") > 0);
        }
        assertEquals("event pulse/ble_events {type=connection, ready=true}", last("event pulse/ble_events {type=connection"));
        // A malformed address fails with ADDRESS, even while a link is up.
        run("call pulse/ble connect {\"id\":\"12:34\"}");
        assertTrue(last("error pulse/ble connect").startsWith("error pulse/ble connect: ADDRESS"));
        run("call pulse/ble disconnect");
        assertEquals("reply pulse/ble disconnect: null", last("reply pulse/ble disconnect"));
        assertEquals("event pulse/ble_events {type=connection, ready=false}", last("event pulse/ble_events {type=connection"));
        run("bluetooth off", CONNECT);
        assertTrue(last("error pulse/ble connect").startsWith("error pulse/ble connect: BLUETOOTH_OFF"));
    }

    @Test
    public void framesPassTheZeroProbeAndNotificationsArriveAsData() throws Exception {
        connect("", 1000);
        // No zero frame has been written yet, so no sequence can be proven.
        run("call pulse/ble confirmTransport {\"sequence\":3}");
        assertTrue(last("error pulse/ble confirmTransport").startsWith("error pulse/ble confirmTransport: ZERO_PROBE_UNCONFIRMED"));
        run(write(masked(ZERO), ""));
        assertEquals("reply pulse/ble write: null", last("reply pulse/ble write"));
        // The data event carries the notification's raw bytes, mask and framing included, as
        // signed values.
        run(notify(hex(masked(B1), 0, 7)));
        assertEquals("event pulse/ble_events {type=data, bytes=[-1, 4, -93, 55, 86, 120, -86]}", last("event pulse/ble_events {type=data"));
        // Proof here is in compatibility mode at the default MTU of 23, which is reported as not
        // verified.
        run("call pulse/ble confirmTransport {\"sequence\":3}");
        assertEquals("reply pulse/ble confirmTransport: {compatibilityMode=true, proven=true, mtuVerified=false, mtu=23}",
                last("reply pulse/ble confirmTransport"));
    }

    @Test
    public void batteryIsReadAndItsFailuresKeepTheLink() throws Exception {
        connect("", 1000);
        run("call pulse/ble battery");
        assertEquals("reply pulse/ble battery: null", last("reply pulse/ble battery"));
        assertEquals("event pulse/ble_events {type=battery, value=87}", last("event pulse/ble_events {type=battery"));
        BluetoothGatt gatt = host.app.engine.bleController.gatt;
        // Clears the value of the characteristic that the battery read uses. The next call then
        // fails with BATTERY_TIMEOUT within 2000 ms, while the last connection event still says
        // ready=true, so the link is kept.
        gatt.getService(PulseHost.uuid("180a")).getCharacteristic(PulseHost.uuid("1500")).setValue((byte[]) null);
        run("call pulse/ble battery", "wait 2000");
        assertTrue(last("error pulse/ble battery").startsWith("error pulse/ble battery: BATTERY_TIMEOUT"));
        assertEquals("event pulse/ble_events {type=connection, ready=true}", last("event pulse/ble_events {type=connection"));
        run("call pulse/ble disconnect");
        // A peripheral announced with nobattery fails at once with BATTERY_UNAVAILABLE, with no
        // wait needed.
        connect("nobattery", 1000);
        run("call pulse/ble battery");
        assertTrue(last("error pulse/ble battery").startsWith("error pulse/ble battery: BATTERY_UNAVAILABLE"));
    }

    @Test
    public void diagnosticsGiveTheSnapshotWithStoredRows() throws Exception {
        String process = host.app.getApplicationInfo().processName;
        // Seeds the inputs that the diagnostics snapshot reads: one recorded process exit with
        // reason code 4, and three stored rows, one of which is not valid JSON.
        shadowOf(host.app.getSystemService(ActivityManager.class)).addApplicationExitInfo(process, 1, 4, 0);
        host.app.getSharedPreferences("ble_diagnostics", 0).edit()
                .putString("lastMicFailure", "{\"type\":\"read\"}")
                .putString("lastOutputClock", "not json")
                .putString("lastCrash", "{\"thread\":\"main\"}").commit();
        run("call pulse/ble scan");
        // Reports scan failure code 2 to each registered callback directly; the resulting error
        // event carries code SCAN_2, and the scan ends.
        for (ScanCallback callback : shadowOf(host.adapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanFailed(2);
        }
        // The callbacks ran outside host.run, so settle comes before their events are checked.
        host.settle();
        assertTrue(last("event pulse/ble_events {type=error").contains("code=SCAN_2"));
        assertEquals("event pulse/ble_events {type=scan, active=false}", last("event pulse/ble_events {type=scan"));
        run("call pulse/ble diagnostics");
        String reply = last("reply pulse/ble diagnostics: ");
        JSONObject json = new JSONObject(reply.substring("reply pulse/ble diagnostics: ".length()));
        assertEquals("SCAN_2", json.getJSONObject("previousFailure").getString("code"));
        JSONArray trace = json.getJSONArray("trace");
        assertEquals("SCAN_2", trace.getJSONObject(trace.length() - 1).getString("code"));
        assertEquals("read", json.getJSONObject("lastMicFailure").getString("type"));
        // The row holding not json is left out of the snapshot instead of failing the call.
        assertTrue(!json.has("lastOutputClock"));
        assertEquals("main", json.getJSONObject("previousAndroidCrash").getString("thread"));
        assertEquals(4, json.getJSONObject("previousMainProcessExit").getInt("reasonCode"));
    }

    @Test
    public void writeChecksRunInOrder() throws Exception {
        // With no link, the write answers DISCONNECTED before the frame itself is looked at.
        run(write(new int[] {255, 1, 2}, ""));
        assertTrue(last("error pulse/ble write").startsWith("error pulse/ble write: DISCONNECTED"));
        connect("", 1000);
        // Each case fails with its own code. The 21-byte payload masks to a 24-byte frame and
        // fails PACKET_MTU, while ZERO's 20 bytes give 23 and pass. The two 0xB4 cases differ only
        // in the tick.
        String[][] cases = {
                {write(new int[] {255, 1, 2}, ""), "PACKET_MTU"},
                {write(masked(0xB0, 0x3F, 0, 0, 20, 20, 20, 20, 0, 0, 0, 0, 20, 20, 20, 20, 0, 0, 0, 0, 0), ""), "PACKET_MTU"},
                {write(masked(0xB0, 0x3F, 0, 0), ""), "OUTPUT_STOPPED"},
                {write(masked(0xB4, 0, 1), ",\"tick\":5"), "OUTPUT_EXPIRED"},
                {write(masked(0xB4, 0, 1), ""), "ZERO_PROBE_REQUIRED"},
        };
        for (String[] c : cases) {
            run(c[0]);
            assertTrue(c[1], last("error pulse/ble write").startsWith("error pulse/ble write: " + c[1]));
        }
        // A 0xBF frame is accepted before any zero probe has been written.
        run(write(masked(0xBF, 100, 100, 0, 0, 0, 0), ""));
        assertEquals("reply pulse/ble write: null", last("reply pulse/ble write"));
        // A link that writes without response answers 40 ms later; until then writes and reads are busy.
        run("call pulse/ble disconnect", "peripheral aa:bb:cc:dd:ee:05 -50 Quick 180c noresponse",
                "call pulse/ble connect {\"id\":\"aa:bb:cc:dd:ee:05\"}", "wait 5000");
        // The second write fails with BUSY rather than PACKET_MTU, so the busy check comes before
        // the frame checks.
        run(write(masked(ZERO), ""), write(new int[] {255, 1, 2}, ""), "call pulse/ble battery");
        assertTrue(last("error pulse/ble write").startsWith("error pulse/ble write: BUSY"));
        assertTrue(last("error pulse/ble battery").startsWith("error pulse/ble battery: BUSY"));
        // The one reply counted is the earlier 0xBF write's; the ZERO write's reply is still
        // pending and only appears after the 40 ms wait.
        assertEquals(1, count("reply pulse/ble write: null"));
        run("wait 40");
        assertEquals(2, count("reply pulse/ble write: null"));
    }

    @Test
    public void zeroProbeParsesFramesAcrossSplitNotifications() throws Exception {
        connect("", 1000);
        // A B1 before any zero frame names no sequence yet.
        run(notify(hex(masked(B1), 0, 7)), write(masked(ZERO), ""));
        // After the zero frame, a B1 naming sequence 2 and one naming 3 but ending in 5 still
        // leave sequence 3 unproven.
        run(notify(hex(masked(0xB1, 2, 0, 0), 0, 7)), notify(hex(masked(0xB1, 3, 0, 5), 0, 7)));
        run("call pulse/ble confirmTransport {\"sequence\":3}");
        assertTrue(last("error pulse/ble confirmTransport").startsWith("error pulse/ble confirmTransport: ZERO_PROBE_UNCONFIRMED"));
        // A stray 255 with a bad terminator is dropped byte by byte; the split frame behind it passes.
        run(notify("FF04" + hex(masked(B1), 0, 3)), notify(hex(masked(B1), 3, 7)));
        // Data events count notifications, not frames: one each for the three earlier
        // notifications and two for this split pair, five in all.
        assertEquals(5, count("type=data"));
        // A B1 naming 2 did arrive, but the zero frame written was ZERO, which is sequence 3, so 2
        // stays unconfirmed.
        run("call pulse/ble confirmTransport {\"sequence\":2}");
        assertTrue(last("error pulse/ble confirmTransport").startsWith("error pulse/ble confirmTransport: ZERO_PROBE_UNCONFIRMED"));
        run("call pulse/ble confirmTransport {\"sequence\":3}");
        assertTrue(last("reply pulse/ble confirmTransport").contains("proven=true"));
    }

    @Test
    public void onlyAFirstConnectAttemptIsRetried() throws Exception {
        // The silent peripheral never answers, so no error is out at 18 000 ms. By 18 900 ms
        // exactly one second LINK attempt has begun, and 18 000 ms after that it fails with
        // TIMEOUT_LINK at attempt=2.
        run("peripheral aa:bb:cc:dd:ee:03 -50 Mute 180c silent", "call pulse/ble connect {\"id\":\"aa:bb:cc:dd:ee:03\"}", "wait 18000");
        assertNull(last("error pulse/ble connect"));
        run("wait 900");
        assertEquals(1, count("stage=LINK, attempt=2"));
        run("wait 18000");
        String error = last("error pulse/ble connect");
        assertTrue(error, error.startsWith("error pulse/ble connect: TIMEOUT_LINK") && error.contains("attempt=2"));
        assertTrue(last("event pulse/ble_events {type=error").contains("code=TIMEOUT_LINK, stage=LINK"));
        // A failure that is not retryable ends the first attempt; disconnect cancels a running connect.
        long retried = count("stage=LINK, attempt=2");
        run("call pulse/ble connect {\"id\":\"aa:bb:cc:dd:ee:03\"}");
        BleManager ble = host.app.engine.bleController;
        // Posted to bleHandler rather than called from the test thread; the wait below lets it run
        // before the error is checked.
        host.app.engine.bleHandler.post(() -> ble.fail("SERVICE_MISMATCH", "no 180C", false));
        run("wait 2000");
        assertTrue(last("error pulse/ble connect").contains("attempt=1, mtu=23, code=SERVICE_MISMATCH"));
        assertEquals(retried, count("stage=LINK, attempt=2"));
        // A disconnect sent right after the connect, with no wait between, ends the running
        // connect with CANCELLED.
        run("call pulse/ble connect {\"id\":\"aa:bb:cc:dd:ee:03\"}", "call pulse/ble disconnect");
        assertTrue(last("error pulse/ble connect").startsWith("error pulse/ble connect: CANCELLED"));
        // Other operations never retry: a write that does not start closes the link.
        connect("", 1000);
        // From here on, writeCharacteristic on the link's gatt returns 257. The write reports
        // WRITE_NOT_STARTED, and the last connection event shows ready=false.
        shadowOf(ble.gatt).setWriteCharacteristicResult(257);
        run(write(masked(ZERO), ""));
        assertTrue(last("error pulse/ble write").startsWith("error pulse/ble write: WRITE_NOT_STARTED"));
        assertTrue(last("event pulse/ble_events {type=error").contains("code=WRITE_NOT_STARTED"));
        assertEquals("event pulse/ble_events {type=connection, ready=false}", last("event pulse/ble_events {type=connection"));
    }

    @Test
    public void firstAttemptProvesAtTheDefaultMtuAndTheRetryRequestsMtu64AfterServices() throws Exception {
        // Waits 5000 ms so that both attempts can finish: attempt 1 ends with
        // COMPAT_REQUIRES_WRITE_RESPONSE, and attempt 2 connects.
        connect("noresponse", 5000);
        // Attempt 1 is the compatibility mode (which needs writes with response) and requests no MTU.
        assertEquals(1, count("code=COMPAT_REQUIRES_WRITE_RESPONSE, level=error"));
        // The whole log holds a single requestMtu line, and it belongs to attempt 2 at elapsedMs
        // 1500.
        assertEquals(1, count("requestMtu("));
        assertEquals(1, count("stage=MTU, attempt=2, elapsedMs=1500, message=requestMtu(64)"));
        int services = indexOf("stage=SERVICES, attempt=2");
        // The >= 0 check keeps a missing SERVICES line, which gives index -1, from passing as
        // earlier than MTU.
        assertTrue(services >= 0 && services < indexOf("stage=MTU, attempt=2"));
        // Without a sequence, confirmTransport still reports proven at the negotiated MTU of 64,
        // which is marked verified.
        run("call pulse/ble confirmTransport {}");
        assertEquals("reply pulse/ble confirmTransport: {compatibilityMode=false, proven=true, mtuVerified=true, mtu=64}",
                last("reply pulse/ble confirmTransport"));
    }

    /**
     * Index of the first recorded line containing text, or -1 if there is none; it takes the same
     * lock as count.
     */
    private int indexOf(String text) {
        synchronized (host.lines) {
            for (int i = 0; i < host.lines.size(); i++) if (host.lines.get(i).contains(text)) return i;
        }
        return -1;
    }
}
