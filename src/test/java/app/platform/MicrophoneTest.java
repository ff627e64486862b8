/*
 * Runs the microphone capture behind pulse/listen_audio through PulseHost and the Robolectric
 * audio shadows. It checks the frames sent to Dart, the error on a failed read, and the
 * lastBackgroundMic and lastMicFailure rows stored in preferences. The mic line chooses what reads
 * return, and the background and foreground lines move the app between states. Capture runs on its
 * own thread, so tests poll with await or gate reads with a semaphore instead of assuming when
 * frames arrive.
 */
package app.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import host.PulseHost;

import java.time.Duration;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class MicrophoneTest {
    static final String FRAME = "event pulse/listen_audio [";

    /**
     * Matches by prefix, unlike BleTest.count, and holds the lock on host.lines while counting.
     */
    static long count(PulseHost host, String prefix) {
        synchronized (host.lines) {
            return host.lines.stream().filter(line -> line.startsWith(prefix)).count();
        }
    }

    /** Lets time pass until `count` lines start with prefix (at most 20 s real). */
    static void await(PulseHost host, String prefix, int count) throws Exception {
        // Each pass advances 10 ms of app time. The 20 s bound is on real time, so a capture that
        // never delivers ends with the failing assertion instead of hanging.
        for (long end = System.nanoTime() + 20_000_000_000L; count(host, prefix) < count && System.nanoTime() < end; ) {
            host.run("wait 10");
        }
        assertTrue(prefix, count(host, prefix) >= count);
    }

    JSONObject row(PulseHost host, String key) throws Exception {
        return new JSONObject(host.app.engine.prefs.getString(key, null));
    }

    @Test
    public void listensAndStoresTheBackgroundMicSession() throws Exception {
        PulseHost host = new PulseHost(line -> {}).start();
        host.run("mic 16384 -8192");
        host.run("listen pulse/listen_audio");
        await(host, FRAME, 2);
        // Samples are scaled by 1/32768: 16384 gives 0.5, and -8192 gives -0.25.
        assertEquals(FRAME + "0.5, -0.25]", host.last(FRAME));
        // Going to the background opens the session row as in_progress; the 100 ms wait becomes
        // its durationMs once the foreground line completes it.
        host.run("background");
        assertEquals("in_progress", row(host, "lastBackgroundMic").getString("outcome"));
        host.run("wait 100");
        host.run("foreground");
        host.run("cancel pulse/listen_audio");
        host.run("call pulse/ble diagnostics");
        String diagnostics = host.last("reply pulse/ble diagnostics: ").substring(28);
        JSONObject session = new JSONObject(diagnostics).getJSONObject("lastBackgroundMic");
        assertEquals("complete", session.getString("outcome"));
        assertEquals(100, session.getLong("durationMs"));
        assertTrue(session.getLong("sampleCount") > 0);
    }

    @Test
    public void aFailedReadSendsMicErrorAndStoresTheFailure() throws Exception {
        PulseHost host = new PulseHost(line -> {}).start();
        host.run("mic error");
        host.run("listen pulse/listen_audio");
        await(host, "event pulse/listen_audio error", 1);
        // The read error code, -3, appears both in the message and in the stored failure, and no
        // frame is sent.
        assertEquals("event pulse/listen_audio error MIC_ERROR 麦克风读取失败 (-3)", host.last("event pulse/listen_audio error"));
        JSONObject failure = row(host, "lastMicFailure");
        assertEquals("READ", failure.getString("type"));
        assertEquals(-3, failure.getInt("code"));
        assertEquals(0, count(host, FRAME));
    }

    @Test
    public void postsAtMostTwoFramesAndDropsAnOlderGenerationsFrames() throws Exception {
        PulseHost host = new PulseHost(line -> {}).start();
        Semaphore reads = new Semaphore(0);
        AtomicInteger done = new AtomicInteger();
        // Each read blocks until the test releases a permit and then returns one sample, so the
        // test decides exactly how many reads happen.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                reads.acquireUninterruptibly();
                buffer[offset] = 8192;
                done.incrementAndGet();
                return 1;
            }
        });
        host.messenger().dartListen("pulse/listen_audio", null);
        AudioCaptureManager audio = host.app.engine.listenAudioChannel;
        // Kept so that the test can join the capture thread after cancelling.
        Thread capture = (Thread) audio.thread;
        // Five reads while the main thread is busy: only two frames wait for it.
        reads.release(5);
        for (long end = System.nanoTime() + 20_000_000_000L; done.get() < 5 && System.nanoTime() < end; ) Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, count(host, FRAME));
        // Two more frames wait; the capture is cancelled before they run, so they are not sent.
        reads.release(3);
        for (long end = System.nanoTime() + 20_000_000_000L; done.get() < 8 && System.nanoTime() < end; ) Thread.sleep(5);
        audio.onCancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, count(host, FRAME));
        // Extra permits let a capture thread still blocked in readInShortArray return so it can
        // end; the join waits at most 20 s.
        reads.release(10);
        capture.join(20_000);
    }

    @Test
    public void theSessionSummaryGivesItsOutcomeAndLongestReadGap() throws Exception {
        PulseHost host = new PulseHost(line -> {}).start();
        AudioCaptureManager audio = host.app.engine.listenAudioChannel;
        // Both sinks are driven by hand: activeStateSink with open or closed, and readCountSink
        // with the sample count of one read.
        MicEventAdapter read = (MicEventAdapter) audio.readCountSink;
        MicEventAdapter open = (MicEventAdapter) audio.activeStateSink;
        open.invoke(true);
        read.invoke(480);
        // A read in the foreground stores no row. The session starts only at background, so those
        // 480 samples are not counted.
        assertNull(host.app.engine.prefs.getString("lastBackgroundMic", null));
        host.run("background");
        // Timeline after background: read 480 at 100 ms, read 480 at 450 ms, a read of 0 at 500
        // ms, and close at 700 ms. That gives durationMs 700 and sampleCount 960 from the two
        // nonzero reads, and the longest gap, 350, lies between the first two reads.
        for (long step : new long[] {100, 350, 50}) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(step));
            read.invoke(step == 50 ? 0 : 480);
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        open.invoke(false);
        JSONObject session = row(host, "lastBackgroundMic");
        assertEquals("interrupted", session.getString("outcome"));
        assertEquals("mic_closed", session.getString("reason"));
        assertEquals(700, session.getLong("durationMs"));
        assertEquals(960, session.getLong("sampleCount"));
        assertEquals(350, session.getLong("maxReadGapMs"));
        // The gap still open at the close counts; back in the foreground the session is complete.
        open.invoke(true);
        ShadowSystemClock.advanceBy(Duration.ofMillis(900));
        host.run("foreground");
        session = row(host, "lastBackgroundMic");
        assertEquals("complete", session.getString("outcome"));
        assertEquals(900, session.getLong("maxReadGapMs"));
        assertEquals(false, session.has("reason"));
    }
}
