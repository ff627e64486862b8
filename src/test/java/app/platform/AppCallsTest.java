/*
 * Drives the pulse/files and pulse/app method channels through PulseHost, whose scripted commands
 * ("call", "pick", "wait", "close", "open") play Dart and the user, and checks each answer among
 * the lines the host prints. A pick travels from the call through the system picker to
 * MainActivity.onActivityResult, which reads the file on its own thread, so these tests poll with
 * short waits until the answer appears. Further tests cover the feedback clips, opening settings,
 * URLs and vendor startup screens, and the NO_ACTIVITY error once the screen is closed.
 */
package app.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.MediaPlayer;

import com.example.liquid_glass_app.MainActivity;

import host.PulseHost;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AppCallsTest {
    /**
     * Channel and method joined by a space, the form the host uses both in "call" commands and in
     * the reply and error lines it prints.
     */
    static final String PICK = "pulse/files pickWaveJson";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** Picks a file holding these bytes and returns how the call was answered. */
    String pick(PulseHost host, byte[] bytes) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), bytes);
        // Clearing first makes lines.get(0) below the answer to this pick and not to an earlier
        // call.
        host.lines.clear();
        host.run("call " + PICK);
        host.run("pick " + file);
        // The file is read on a separate thread, so this polls in 10 ms steps for up to 20 s
        // (20_000_000_000 ns); if nothing arrives, get(0) fails the test.
        for (long end = System.nanoTime() + 20_000_000_000L; host.lines.isEmpty() && System.nanoTime() < end; ) {
            host.run("wait 10");
        }
        return host.lines.get(0);
    }

    @Test
    public void picksAWaveFileAndAnswersItsText() throws Exception {
        PulseHost host = new PulseHost(line -> {}).start();
        File file = folder.newFile("wave.json");
        Files.write(file.toPath(), "{\"wave\":[0,50,100]}".getBytes("UTF-8"));
        host.run("call " + PICK);
        // A second call while the first pick is open answers BUSY, and the first caller keeps its
        // pending reply, which is the one answered at the end.
        host.run("call " + PICK);
        assertEquals("error " + PICK + ": BUSY 正在选择文件", host.last("error " + PICK));
        // Turning the phone while the picker is open keeps the screen that waits for the file.
        Configuration turned = new Configuration(host.activity.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        MainActivity shown = host.activity.get();
        host.activity.configurationChange(turned);
        // The same instance after the change means the pickResult held by that activity is still
        // there to receive the file.
        assertSame(shown, host.activity.get());
        host.run("pick " + file);
        for (long end = System.nanoTime() + 20_000_000_000L; host.last("reply") == null && System.nanoTime() < end; ) {
            host.run("wait 10");
        }
        assertEquals("reply " + PICK + ": {\"wave\":[0,50,100]}", host.last("reply"));
    }

    @Test
    public void theFileIsAtMostTwoMegabytesOfUtf8AndACancelAnswersNull() throws Exception {
        PulseHost host = new PulseHost(line -> {}).start();
        // Exactly 2 MiB, 2 * 1024 * 1024 = 2,097,152 bytes, is accepted; one byte more is refused
        // with FILE.
        byte[] limit = new byte[2 * 1024 * 1024];
        Arrays.fill(limit, (byte) 'a');
        assertEquals("reply " + PICK + ": " + new String(limit, "UTF-8"), pick(host, limit));
        assertEquals("error " + PICK + ": FILE 文件不能超过 2 MB", pick(host, Arrays.copyOf(limit, limit.length + 1)));
        // 0xC3 opens a two-byte UTF-8 sequence but '}' is no continuation byte, so strict decoding
        // fails and the error carries the JDK's MalformedInputException message.
        assertEquals("error " + PICK + ": FILE Input length = 1", pick(host, new byte[] {'{', (byte) 0xC3, '}'}));
        // A multi-byte character decodes to its text.
        assertEquals("reply " + PICK + ": 中", pick(host, "中".getBytes("UTF-8")));
        host.run("call " + PICK);
        // A cancelled pick takes the else branch of onActivityResult and answers null.
        host.run("pick cancel");
        assertEquals("reply " + PICK + ": null", host.last("reply"));
        // An unknown method on pulse/files answers notImplemented.
        host.run("call pulse/files readWave");
        assertEquals("not implemented pulse/files readWave", host.last("not implemented"));
        // A picker that cannot open answers FILE and leaves no pick pending.
        shadowOf(host.app).checkActivities(true);
        host.run("call " + PICK);
        host.run("call " + PICK);
        assertEquals(2, host.lines.stream().filter(line -> line.startsWith("error " + PICK + ": FILE")).count());
        // After close no activity is attached, so a pick is refused with NO_ACTIVITY.
        host.run("close");
        host.run("call " + PICK);
        assertEquals("error " + PICK + ": NO_ACTIVITY 请返回应用后再操作", host.last("error"));
    }

    @Test
    public void playsTheFeedbackClipOfEachButton() throws Exception {
        PulseHost host = new PulseHost(line -> {}).start();
        MediaPlayer previous = null;
        // Buttons 1 to 4 each map to the raw clip named feedback_ plus the button number.
        for (int button = 1; button <= 4; button++) {
            host.run("call pulse/app playFeedback {\"button\":" + button + "}");
            assertEquals("reply pulse/app playFeedback: null", host.last("reply pulse/app playFeedback"));
            // engine.mediaPlayer holds the player of the latest tap.
            ShadowMediaPlayer player = shadowOf(host.app.engine.mediaPlayer);
            String name = host.app.getResources().getResourceEntryName(player.getSourceResId());
            assertEquals("feedback_" + button, name);
            assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
            // A new tap releases the clip still playing.
            if (previous != null) assertEquals(ShadowMediaPlayer.State.END, shadowOf(previous).getState());
            previous = host.app.engine.mediaPlayer;
        }
        // After the wait the controller has let go of the last player and released it.
        host.run("wait 200");
        assertNull(host.app.engine.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(previous).getState());
        // Button 5 and a call with no arguments both fall outside 1 to 4 and get the same AUDIO
        // error.
        host.run("call pulse/app playFeedback {\"button\":5}");
        host.run("call pulse/app playFeedback");
        assertEquals(2, host.lines.stream().filter(line -> line.equals("error pulse/app playFeedback: AUDIO Invalid feedback button")).count());
    }

    @Test
    public void opensScreensAndAnswersFacts() throws Exception {
        PulseHost host = new PulseHost(line -> {}).start();
        ShadowActivity activity = shadowOf(host.activity.get());
        host.run("call pulse/app openSystemSettings");
        assertEquals("reply pulse/app openSystemSettings: null", host.last("reply"));
        assertEquals("android.settings.SETTINGS", activity.getNextStartedActivity().getAction());
        host.run("call pulse/app openUrl {\"url\":\"https://example.com/help\"}");
        assertEquals("reply pulse/app openUrl: null", host.last("reply"));
        Intent view = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/help", view.getDataString());
        host.run("call pulse/app openHuaweiStartupSettings");
        assertEquals("reply pulse/app openHuaweiStartupSettings: true", host.last("reply"));
        assertEquals("com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                activity.getNextStartedActivity().getComponent().getClassName());
        // The answer is a plain boolean fact; here it is false.
        host.run("call pulse/app hasHuaweiPowerSettings");
        assertEquals("reply pulse/app hasHuaweiPowerSettings: false", host.last("reply"));
        host.run("call pulse/app sdkInt");
        // sdkInt reports the emulated device's Build.VERSION.SDK_INT, 35 in this run.
        assertEquals("reply pulse/app sdkInt: 35", host.last("reply"));
        // Each of these three methods needs a live activity to start another screen, so after
        // close each answers NO_ACTIVITY.
        host.run("close");
        for (String method : new String[] {"openSystemSettings", "openUrl {\"url\":\"https://example.com\"}", "openHuaweiStartupSettings"}) {
            host.run("call pulse/app " + method);
            assertTrue(host.last("error").endsWith(": NO_ACTIVITY 请返回应用后再操作"));
        }
    }

    @Test
    public void onlyHttpsUrlsWithAHostAndTheFirstStartupScreenThatOpens() throws Exception {
        PulseHost host = new PulseHost(line -> {}).start();
        // Plain http, https with no host, a bare host with no scheme, and no arguments at all are
        // each refused with the URL error before anything is started.
        for (String url : new String[] {"{\"url\":\"http://example.com\"}", "{\"url\":\"https:///path\"}", "{\"url\":\"example.com\"}", ""}) {
            // Cleared each round so lines.get(0) is this call's answer.
            host.lines.clear();
            host.run("call pulse/app openUrl " + url);
            assertEquals("error pulse/app openUrl: URL 仅允许 HTTPS 地址", host.lines.get(0));
        }
        ShadowActivity activity = shadowOf(host.activity.get());
        ShadowPackageManager packages = shadowOf(host.app.getPackageManager());
        // With nothing installed to resolve them, both the startup screens and general settings
        // fail with OPEN_FAILED.
        shadowOf(host.app).checkActivities(true);
        host.run("call pulse/app openHuaweiStartupSettings");
        assertTrue(host.last("error").startsWith("error pulse/app openHuaweiStartupSettings: OPEN_FAILED"));
        host.run("call pulse/app openSystemSettings");
        assertTrue(host.last("error").startsWith("error pulse/app openSystemSettings: OPEN_FAILED"));
        // Android only resolves an implicit startActivity to activities whose filter holds
        // CATEGORY_DEFAULT, so the fake settings activity gets that category.
        IntentFilter settings = new IntentFilter("android.settings.SETTINGS");
        settings.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addActivityIfNotPresent(new ComponentName("com.android.settings", "com.android.settings.Settings"));
        packages.addIntentFilterForActivity(new ComponentName("com.android.settings", "com.android.settings.Settings"), settings);
        // With no vendor screen present, the startup call falls back to general settings.
        host.run("call pulse/app openHuaweiStartupSettings");
        assertEquals("android.settings.SETTINGS", activity.getNextStartedActivity().getAction());
        // The vendor screens come first: Huawei's two, then Honor's two.
        packages.addActivityIfNotPresent(new ComponentName("com.hihonor.systemmanager",
                "com.hihonor.systemmanager.appcontrol.activity.StartupAppControlActivity"));
        // Once a vendor screen exists it is chosen over the settings fallback.
        host.run("call pulse/app openHuaweiStartupSettings");
        assertEquals("com.hihonor.systemmanager.appcontrol.activity.StartupAppControlActivity",
                activity.getNextStartedActivity().getComponent().getClassName());
        packages.addActivityIfNotPresent(new ComponentName("com.hihonor.systemmanager",
                "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
        // Adding the other vendor screen moves the choice to it, which shows it is tried earlier
        // in the list.
        host.run("call pulse/app openHuaweiStartupSettings");
        assertEquals("com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                activity.getNextStartedActivity().getComponent().getClassName());
        assertEquals("reply pulse/app openHuaweiStartupSettings: true", host.last("reply"));
    }
}
