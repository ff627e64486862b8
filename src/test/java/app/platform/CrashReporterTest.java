/*
 * Checks the crash reporting that the app's onCreate sets up. Rows a previous run left open are
 * marked interrupted. An uncaught exception is stored for diagnostics and passed on to the handler
 * that was installed before. The default handler is swapped inside try and restored in finally, so
 * later tests keep their own.
 */
package app.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import host.PulseHost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
    @Test
    public void storesTheCrashHandsItOnAndTheNextStartMarksOpenRowsInterrupted() throws Exception {
        PulseHost host = new PulseHost(line -> {}).start();
        SharedPreferences prefs = host.app.engine.prefs;
        prefs.edit().putString("lastOutputClock", "{\"enabled\":true}")
                .putString("lastBackgroundMic", "{\"outcome\":\"in_progress\"}").commit();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        try {
            // Installed before onCreate, so the reporter has a previous handler to pass crashes on
            // to.
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
            // A restart: the rows left open are marked, and the reporter goes over the handler in place.
            host.app.onCreate();
            // An enabled output clock gains interruptedBeforeShutdown; an in-progress mic session
            // becomes interrupted with reason unfinished_interval.
            assertTrue(new JSONObject(prefs.getString("lastOutputClock", null)).getBoolean("interruptedBeforeShutdown"));
            JSONObject mic = new JSONObject(prefs.getString("lastBackgroundMic", null));
            assertEquals("interrupted", mic.getString("outcome"));
            assertEquals("unfinished_interval", mic.getString("reason"));
            IllegalStateException crash = new IllegalStateException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), crash);
            assertEquals(1, handedOn.size());
            assertSame(crash, handedOn.get(0));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        host.run("call pulse/ble diagnostics");
        // Offset 28 skips the text up to and including the colon; JSONObject skips the leftover
        // leading space.
        JSONObject stored = new JSONObject(host.last("reply pulse/ble diagnostics: ").substring(28))
                .getJSONObject("previousAndroidCrash");
        assertEquals("worker", stored.getString("thread"));
        assertEquals("java.lang.IllegalStateException", stored.getString("type"));
        assertTrue(stored.getString("stack").startsWith("java.lang.IllegalStateException: boom"));
    }
}
