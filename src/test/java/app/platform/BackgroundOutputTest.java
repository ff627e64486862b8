/*
 * Exercises PulseController's background output through PulseHost: a pulse/ble background call
 * from an owner ("ble" or "remote") starts PulsePlaybackService in the foreground with a wake
 * lock, the controller then sends ticks to Dart on pulse/output_clock, and each BLE write must
 * name a recent tick. An error answer to the current tick stops output and sends a stop event, and
 * once the last owner leaves, the engine is torn down after five seconds. Other tests pin down
 * ClockMonitor's 100 ms grid, its write window and timeout, the queueing and cancelling of start
 * requests, and the stop token that keeps an old stop from ending newer output.
 */
package app.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;

import com.example.liquid_glass_app.PulsePlaybackService;

import host.PulseHost;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class BackgroundOutputTest {
    /**
     * nativeTicks asks for ticks driven from the native clock; TICK is the line the host prints
     * when Dart receives one.
     */
    private static final String BLE_TICKS = "call pulse/ble background {\"owner\":\"ble\",\"active\":true,\"nativeTicks\":true}";
    private static final String TICK = "dart call pulse/output_clock tick";
    /** B0 1F 00 00 0A.. masked with SysexFrameParser.keyTable: the probe frame, channel 1. */
    private static final String PROBE = "[255,20,162,43,86,120,24,62,92,114,18,52,86,120,24,62,92,114,18,52,86,120,170]";

    @Test
    public void backgroundOutputTicksToDartAndStopsWhenDartFails() throws Exception {
        PulseHost host = new PulseHost(line -> { }).start();
        // Background BLE output is accepted only after this whole sequence: a listener, an
        // advertising peripheral, a scan, a connect with 3 s to settle, a probe write, the
        // device's notified answer and confirmTransport.
        for (String line : new String[] {"listen pulse/ble_events", "peripheral aa:bb:cc:dd:ee:01 -50 Pulse 180c",
                "call pulse/ble scan", "wait 100", "call pulse/ble connect {\"id\":\"aa:bb:cc:dd:ee:01\"}", "wait 3000",
                "call pulse/ble write {\"bytes\":" + PROBE + "}", "notify aa:bb:cc:dd:ee:01 ff04a3355678aa",
                "call pulse/ble confirmTransport {\"sequence\":1}", BLE_TICKS}) {
            host.run(line);
        }
        PulseController c = host.app.engine;
        assertEquals("reply pulse/ble background: true", host.last("reply pulse/ble background"));
        assertNotNull(shadowOf(host.service.get()).getLastForegroundNotification());
        // The manifest declares each type the service asks for: connected device and microphone.
        assertEquals(0x90, host.app.getPackageManager().getServiceInfo(
                new ComponentName(host.app, PulsePlaybackService.class), 0).getForegroundServiceType());
        assertTrue(host.service.get().wakeLock.isHeld());
        // The controller keeps a JSON snapshot of the clock state in prefs under lastOutputClock.
        JSONObject stored = new JSONObject(c.prefs.getString("lastOutputClock", "{}"));
        assertTrue(stored.getBoolean("enabled") && stored.getBoolean("foregroundService") && stored.getBoolean("wakeLockHeld"));

        // awaitNew with before null waits for the first tick line; stripping every non-digit
        // leaves the tick value, which relies on the line holding no other digits.
        long tick = Long.parseLong(awaitNew(host, TICK, null).replaceAll("\\D+", ""));
        host.run("call pulse/ble write {\"bytes\":" + PROBE + ",\"tick\":" + tick + "}");
        assertEquals("reply pulse/ble write: null", host.last("reply pulse/ble write"));
        // A tick is taken only once, so writing again with the same tick is OUTPUT_EXPIRED.
        host.run("call pulse/ble write {\"bytes\":" + PROBE + ",\"tick\":" + tick + "}");
        assertTrue(host.last("error pulse/ble write").startsWith("error pulse/ble write: OUTPUT_EXPIRED"));

        // "answer error" makes Dart answer the pending tick with an error, which stops output and
        // emits the stop event.
        host.run("answer error");
        awaitNew(host, "event pulse/ble_events {type=stop}", null);
        // While that stop is still running, a new background start is refused with
        // ANDROID_EXCEPTION.
        host.run(BLE_TICKS);
        assertTrue(host.last("error pulse/ble background").startsWith("error pulse/ble background: ANDROID_EXCEPTION"));
        // Within 4.5 s the service is gone, the BLE controller is no longer ready and the stored
        // snapshot gives the reason "stopped".
        host.run("wait 4500");
        assertNull(host.service);
        assertFalse(c.bleController.ready);
        assertEquals("stopped", new JSONObject(c.prefs.getString("lastOutputClock", "{}")).getString("reason"));
    }

    @Test
    public void idleEngineIsTornDownFiveSecondsAfterTheLastHolderLeaves() throws Exception {
        PulseHost host = new PulseHost(line -> { }).start();
        PulseController c = host.app.engine;
        // An active remote owner keeps the engine alive even with the screen closed, here for 5 s.
        host.run("call pulse/ble background {\"owner\":\"remote\",\"active\":true}");
        host.run("close");
        host.run("wait 5000");
        assertSame(c, host.app.engine);
        host.run("call pulse/ble background {\"owner\":\"remote\",\"active\":false}");
        // The teardown delay starts when the owner goes inactive: the engine is still there at
        // 4990 ms and gone at 5000 ms.
        host.run("wait 4990");
        assertSame(c, host.app.engine);
        host.run("wait 10");
        assertNull(host.app.engine);
        // Teardown ends the BLE thread, detaches the engine from JNI and removes it from
        // FlutterEngine's registry.
        c.bleThread.join(5000);
        assertFalse(c.bleThread.isAlive());
        assertFalse(c.flutterEngine.flutterJNI.attached);
        assertFalse(FlutterEngine.engines.containsValue(c.flutterEngine));
        // Opening the screen again builds a fresh controller.
        host.run("open");
        assertNotNull(host.app.engine);
        assertNotSame(c, host.app.engine);
    }

    @Test
    public void deactivationCancelsOnlyThatOwnersQueuedRequests() throws Exception {
        PulseHost host = new PulseHost(line -> { }).start();
        PulseController c = host.app.engine;
        List<String> log = new ArrayList<>();
        // Called straight on the messenger, so the service is not started in between.
        background(host, log, "ble1", "ble", true);
        background(host, log, "remote", "remote", true);
        background(host, log, "ble2", "ble", true);
        background(host, log, "off", "ble", false);
        // Deactivating "ble" answers CANCELLED to both queued ble requests and null to its own
        // call, leaving only the remote request queued.
        assertEquals(Arrays.asList("ble1 CANCELLED", "ble2 CANCELLED", "off null"), log);
        assertEquals(1, c.pendingResults.size());
        assertEquals("remote", ((StartRequest) c.pendingResults.get(0)).owner);

        // The foreground start fails: what is still queued gets FOREGROUND_SERVICE.
        Intent start = shadowOf(host.app).getNextStartedService();
        ServiceController<PulsePlaybackService> service = Robolectric.buildService(PulsePlaybackService.class, start).create();
        shadowOf(service.get()).setThrowInStartForeground(new IllegalStateException("not allowed"));
        service.startCommand(0, 1);
        // The first three entries are from the calls above; the fourth is the queued remote
        // request.
        assertEquals("remote FOREGROUND_SERVICE", log.get(3));
        // After the failure no owners or requests remain, the controller drops the service and
        // asks it to stop.
        assertTrue(c.ownerStates.isEmpty() && c.pendingResults.isEmpty());
        assertNull(c.playbackService);
        assertNotNull(shadowOf(host.app).getNextStoppedService());
        host.settle();
        // After settle the failure is recorded in prefs under lastFailure.
        assertTrue(c.prefs.getString("lastFailure", "").contains("HOST_background"));
    }

    @Test
    public void clockTicksKeepA100MsGridUnlessLate() throws Exception {
        PulseHost host = new PulseHost(line -> { }).start();
        PulseController c = host.app.engine;
        List<Long> delays = new ArrayList<>();
        // heldClock replaces the scheduler, so clock tasks run only through tick() and each
        // requested delay is recorded.
        c.scheduler = heldClock(delays);
        host.run(BLE_TICKS);
        ClockMonitor clock = c.clockState;
        long start = SystemClock.elapsedRealtime();
        // Arming sets the first slot 100 ms from now and schedules a 100 ms delay.
        assertEquals(start + 100, clock.nextAllowedMs);
        assertEquals(Long.valueOf(100), delays.get(delays.size() - 1));

        // At start+100 the tick start+100 goes to Dart, stays pending until answered and joins
        // recentTicks.
        tick(host, 100);
        assertEquals(Long.valueOf(start + 100), clock.pendingTick);
        assertTrue(clock.recentTicks.contains(start + 100));
        // At start+130 the first tick is still unanswered, so no new tick is sent; the next run is
        // scheduled 70 ms ahead for the start+200 slot.
        tick(host, 30);
        assertEquals(1, clock.tickCount);
        assertEquals(Long.valueOf(70), delays.get(delays.size() - 1));
        tick(host, 80);
        // 10 ms late keeps the grid; the slot passes while the tick awaits Dart.
        assertEquals(start + 300, clock.nextAllowedMs);
        assertEquals(1, clock.tickCount);
        host.settle();
        assertNull(clock.pendingTick);
        // At start+360 the tick sent is the current time, not the missed slot start+300.
        tick(host, 150);
        // 60 ms late restarts the grid from now.
        assertEquals(start + 460, clock.nextAllowedMs);
        assertEquals(Long.valueOf(start + 360), clock.pendingTick);
        assertEquals(2, clock.tickCount);
        // Deactivating ends output so the armed clock does not outlive the test.
        host.run("call pulse/ble background {\"owner\":\"ble\",\"active\":false}");
    }

    @Test
    public void acceptWriteTakesEachQueuedTickOnceWithinItsWindow() {
        ClockMonitor clock = new ClockMonitor();
        clock.armed = true;
        clock.recentTicks.addLast(1000L);
        clock.recentTicks.addLast(1100L);
        clock.recentTicks.addLast(1200L);
        // acceptWrite(tick, now) refuses a tick that lies after now, such as 1200 at 1199.
        assertFalse(clock.acceptWrite(1200, 1199));
        // 1150 is not one of the queued ticks.
        assertFalse(clock.acceptWrite(1150, 1300));
        assertTrue(clock.acceptWrite(1100, 1300));
        // 1100 was taken just before, so it is refused the second time, and the older 1000 is
        // refused after it.
        assertFalse(clock.acceptWrite(1100, 1300));
        assertFalse(clock.acceptWrite(1000, 1300));
        // The window is under 1500 ms from the tick: 2700 - 1200 = 1500 is refused, 2699 is still
        // accepted.
        assertFalse(clock.acceptWrite(1200, 2700));
        assertTrue(clock.acceptWrite(1200, 2699));
        assertEquals(2, clock.writeCount);
        // The largest gap between accepted writes is 2699 - 1300 = 1399.
        assertEquals(1399, clock.maxWriteGapMs);
        // Output times out 1500 ms after the last accepted write at 2699, not 1 ms before.
        assertFalse(clock.isOutputTimedOut(2699 + 1499));
        assertTrue(clock.isOutputTimedOut(2699 + 1500));
    }

    @Test
    public void lateReplyToAnEarlierTickIsIgnored() throws Exception {
        PulseHost host = new PulseHost(line -> { }).start();
        PulseController c = host.app.engine;
        c.scheduler = heldClock(new ArrayList<>());
        host.run("listen pulse/ble_events");
        host.run(BLE_TICKS);
        List<MethodChannel.Result> replies = new ArrayList<>();
        DartMessenger.Dart dart = host.messenger().dart;
        // Replies on pulse/output_clock are held so the test decides when and how Dart answers
        // each tick; other channels pass through.
        host.messenger().dart = (channel, message, reply) -> {
            if (channel.equals("pulse/output_clock")) replies.add(reply);
            else dart.receive(channel, message, reply);
        };
        tick(host, 100);
        host.settle();
        // Answering the first tick lets the clock send the second.
        replies.get(0).success(null);
        tick(host, 100);
        host.settle();
        assertEquals(2, replies.size());
        // An error to the earlier tick is ignored: no stop token appears and the pending start
        // time stays.
        replies.get(0).error("DART", "late", null);
        assertNull(c.stoppingToken);
        assertNotNull(c.pendingStartTime);
        // An error to the current tick stops output: a stop token is set, the pending start time
        // is cleared and the stop event is sent.
        replies.get(1).error("DART", "failed", null);
        assertNotNull(c.stoppingToken);
        assertNull(c.pendingStartTime);
        assertEquals("event pulse/ble_events {type=stop}", host.last("event pulse/ble_events"));
    }

    @Test
    public void anOlderStopTokenNoLongerStopsANewerOutput() throws Exception {
        PulseHost host = new PulseHost(line -> { }).start();
        PulseController c = host.app.engine;
        List<String> log = new ArrayList<>();
        background(host, log, "first", "ble", true);
        // Stopping cancels the queued start; a second stop keeps the same token.
        c.stopPlayback();
        Object token = c.stoppingToken;
        c.stopPlayback();
        assertSame(token, c.stoppingToken);
        assertEquals(Arrays.asList("first CANCELLED"), log);
        host.settle();
        assertNull(c.playbackService);
        // A start while that token is set is refused with ANDROID_EXCEPTION.
        background(host, log, "during", "ble", true);
        assertEquals("during ANDROID_EXCEPTION", log.get(1));
        // Deactivating the owner clears the stop token.
        background(host, log, "off", "ble", false);
        assertNull(c.stoppingToken);
        host.settle();
        assertNull(host.service);
        // A new start after the stop is not ended by it: 4.6 s later the service is still attached
        // and the ble owner kept.
        host.run("call pulse/ble background {\"owner\":\"ble\",\"active\":true}");
        assertNotNull(host.service);
        host.run("wait 4600");
        assertNotNull(host.service);
        assertSame(host.service.get(), c.playbackService);
        assertTrue(c.ownerStates.containsKey("ble"));
    }

    /** Dart calls background straight on the messenger; the answer goes to log as "NAME CODE|VALUE". */
    private static void background(PulseHost host, List<String> log, String name, String owner, boolean active) {
        Map<String, Object> args = new LinkedHashMap<>();
        args.put("owner", owner);
        args.put("active", active);
        host.messenger().dartCall("pulse/ble", "background", args, new MethodChannel.Result() {
            @Override public void notImplemented() { log.add(name + " not implemented"); }
            @Override public void error(String code, String message, Object details) { log.add(name + " " + code); }
            @Override public void success(Object value) { log.add(name + " " + value); }
        });
    }

    /** Lets time pass until a new line with this prefix is printed; returns it. */
    private static String awaitNew(PulseHost host, String prefix, String before) throws Exception {
        // Polls at most 500 times 10 ms, about 5 s, and fails if no new line appeared.
        for (int i = 0; i < 500 && Objects.equals(before, host.last(prefix)); i++) host.run("wait 10");
        assertFalse(Objects.equals(before, host.last(prefix)));
        return host.last(prefix);
    }

    /** One clock step by hand: ms pass, then the clock task runs as the scheduler would run it; Dart gets the tick on settle. */
    private static void tick(PulseHost host, long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        // Runs the controller's clock task directly, as the scheduler would after the delay.
        host.app.engine.clockTick.run();
    }

    /** A clock executor that records each delay and runs nothing: the test runs the ticks. */
    private static ScheduledThreadPoolExecutor heldClock(List<Long> delays) {
        return new ScheduledThreadPoolExecutor(1) {
            // The task is never run and a null future is returned.
            @Override public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
                delays.add(delay);
                return null;
            }
        };
    }
}
