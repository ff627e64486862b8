/*
 * Calls AudioCaptureManager, PermissionRequest, SystemUiTask, ResultPost, GattTask and
 * HexFormatter directly, as their callers would, and checks what reaches a MethodChannel.Result or
 * a listener. Each Result call becomes one line in answers, so an assertion on that list checks
 * both content and order. Several deliveries are posted to the main looper. Tests therefore assert
 * the list before idling it, to show nothing arrived early, and again after.
 */
package app.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ContextThemeWrapper;

import access.PermissionCallback;
import access.PermissionRequest;

import app.ble.gatt.EventHolder;
import app.ble.gatt.EventListener;

import io.flutter.embedding.engine.dart.DartMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformPlugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import operation.OperationCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The parts of these classes that serve a caller, called as it would. */
@RunWith(RobolectricTestRunner.class)
public class CallerCallsTest {
    private static final String WRITE_CALENDAR = "android.permission.WRITE_CALENDAR";
    private static final String READ_CALENDAR = "android.permission.READ_CALENDAR";
    private static final String READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";
    /**
     * Shared by every reply in a test, including replies from different managers, so a size check
     * counts all answers so far.
     */
    private final List<String> answers = new ArrayList<>();
    private final MethodChannel.Result reply = new MethodChannel.Result() {
        @Override public void notImplemented() { answers.add("not implemented"); }
        @Override public void error(String code, String message, Object details) { answers.add("error " + code + " " + message + " " + details); }
        @Override public void success(Object value) { answers.add("success " + value); }
    };
    /**
     * A created, started and resumed Activity, used as context, permission host and theme source.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @SuppressWarnings("unchecked")
    private PermissionRequest pending(AudioCaptureManager manager, int remaining) {
        PermissionRequest request = new PermissionRequest(activity, remaining, new PermissionCallback(new OperationCallback(reply)));
        ((HashSet<PermissionRequest>) manager.readCountSink).add(request);
        return request;
    }

    @Test
    public void permissionResultsFillThePendingRequestAndAnswerItsReply() {
        AudioCaptureManager manager = new AudioCaptureManager(activity, null);
        pending(manager, 3);
        // Request code 24 with two results leaves one of the three outstanding; the camera result
        // below brings the count to zero.
        assertTrue(manager.onRequestPermissionsResult(24, new String[] {"android.permission.RECORD_AUDIO",
                "android.permission.ACCESS_FINE_LOCATION"}, new int[] {0, -1}));
        assertTrue(manager.onRequestPermissionsResult(24, new String[] {"android.permission.CAMERA"}, new int[] {0}));
        // Even with every result in, nothing is answered until the main looper runs.
        assertTrue(answers.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // Granted is 1, permanently denied 4: microphone 7 and speech 14, location 3 and when-in-use 5, camera 1.
        assertEquals(List.of("success {1=1, 3=4, 5=4, 7=1, 14=1}"), answers);
    }

    @Test
    public void calendarPhoneInterruptedAndForeignResults() {
        AudioCaptureManager manager = new AudioCaptureManager(activity, null);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, true);
        pending(manager, 4);
        // One call with four results brings the pending count from 4 to 0 at once.
        assertTrue(manager.onRequestPermissionsResult(24, new String[] {WRITE_CALENDAR, READ_CALENDAR,
                "android.permission.CALL_PHONE", READ_PHONE_STATE}, new int[] {0, -1, 0, -1}));
        shadowOf(Looper.getMainLooper()).idle();
        // Write-only 36 is granted; full access 37 and calendar 0 take the stricter read result; phone 8 the
        // stricter of its two (denied, 0, as a rationale may still be shown).
        assertEquals(List.of("success {0=4, 36=1, 37=4, 8=0}"), answers);

        manager = new AudioCaptureManager(activity, null);
        PermissionRequest interrupted = pending(manager, 2);
        // An empty result, as when the dialog is interrupted, returns false and zeroes the pending
        // count.
        assertFalse(manager.onRequestPermissionsResult(24, new String[0], new int[0]));
        assertEquals(0, interrupted.remaining);
        PermissionRequest foreign = pending(manager, 1);
        // Request code 7 also returns false and zeroes the count, but records no result.
        assertFalse(manager.onRequestPermissionsResult(7, new String[] {READ_CALENDAR}, new int[] {0}));
        assertEquals(0, foreign.remaining);
        assertTrue(foreign.results.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // Still only the first manager's answer: neither zeroed request posted a reply.
        assertEquals(1, answers.size());
    }

    @Test
    public void tintListsAndTintFromTheAppTheme() {
        AudioCaptureManager tints = new AudioCaptureManager();
        int[] disabled = {-android.R.attr.state_enabled};
        int[] checked = {android.R.attr.state_enabled, android.R.attr.state_checked};
        int[] pressed = {android.R.attr.state_enabled, android.R.attr.state_pressed};
        // Looked up by resource id against the activity's theme; an id with no list gives null.
        ColorStateList editText = tints.getColorStateListById(activity, 2131165204);
        assertEquals(0xFF1E88E5, editText.getColorForState(checked, 0));
        assertEquals(0xFF616161, editText.getDefaultColor());
        assertEquals(0xFF616161, tints.getColorStateListById(activity, 2131165208).getDefaultColor());
        assertEquals(0xFF81C784, tints.getColorStateListById(activity, 2131165254).getColorForState(checked, 0));
        assertNull(tints.getColorStateListById(activity, 2131165185));

        // The colored button: colorAccent, pressed under colorControlHighlight (#40000000), disabled from
        // colorButtonNormal at the theme's disabled alpha.
        ColorStateList button = tints.getColorStateListById(activity, 2131165191);
        assertEquals(0xFF1E88E5, button.getDefaultColor());
        // Each channel of colorAccent is multiplied by (255 − 64) / 255 and truncated: 0x1E gives
        // 22 (0x16), 0x88 gives 101 (0x65), and 0xE5 gives 171 (0xAB).
        assertEquals(0xFF1665AB, button.getColorForState(pressed, 0));
        assertEquals(0x42BDBDBD, button.getColorForState(disabled, 0));
        // createColorStateList gives the focused state the same color as the pressed one.
        assertEquals(button.getColorForState(pressed, 0), AudioCaptureManager.createColorStateList(activity, 0xFF1E88E5)
                .getColorForState(new int[] {android.R.attr.state_enabled, android.R.attr.state_focused}, 0));

        ColorDrawable drawable = new ColorDrawable(0xFFFFFFFF);
        // A null last argument leaves the filter in SRC_IN mode.
        AudioCaptureManager.applyTint(drawable, 0xFF43A047, null);
        assertEquals(new PorterDuffColorFilter(0xFF43A047, PorterDuff.Mode.SRC_IN), drawable.getColorFilter());
    }

    @Test
    public void switchThumbFromPlainOrStatefulTheme() {
        AudioCaptureManager tints = new AudioCaptureManager();
        int[] disabled = {-android.R.attr.state_enabled};
        int[] checked = {android.R.attr.state_enabled, android.R.attr.state_checked};
        // With the activity's own theme the disabled thumb is 0xF5F5F5 at alpha 0x42. Wrapping the
        // context in SwitchThumbList changes the disabled and default colors but keeps the checked
        // one.
        ColorStateList plain = tints.getColorStateListById(activity, 2131165253);
        assertEquals(0x42F5F5F5, plain.getColorForState(disabled, 0));
        assertEquals(0xFF43A047, plain.getColorForState(checked, 0));
        assertEquals(0xFFF5F5F5, plain.getDefaultColor());
        ColorStateList themed = tints.getColorStateListById(
                new ContextThemeWrapper(activity, com.example.liquid_glass_app.R.style.SwitchThumbList), 2131165253);
        assertEquals(0x61000000, themed.getColorForState(disabled, 0));
        assertEquals(0xFF43A047, themed.getColorForState(checked, 0));
        assertEquals(0xFF9E9E9E, themed.getDefaultColor());
    }

    @Test
    public void systemUiChangeGoesToThePlatformChannel() {
        DartMessenger messenger = new DartMessenger();
        List<String> sent = new ArrayList<>();
        // The messenger's dart hook records each channel message and its channel instead of
        // sending it.
        messenger.dart = (channel, message, reply) -> sent.add(channel + " " + message);
        PlatformPlugin plugin = new PlatformPlugin(new systemui.SystemUiChannel(messenger));
        // Each task sends one systemUIChange message: flags 0 report true, and flags 4 | 2 report
        // false.
        new SystemUiTask(plugin, 0).run();
        new SystemUiTask(plugin, 4 | 2).run();
        assertEquals(List.of("flutter/platform SystemChrome.systemUIChange [true]",
                "flutter/platform SystemChrome.systemUIChange [false]"), sent);
    }

    @Test
    public void mainThreadDeliveries() {
        // ResultPost.run answers at once, while OperationCallback's success and error wait for the
        // main looper; that is why two answers are present before the idle.
        new ResultPost(0, reply, "{\"wave\":1}").run();
        // Kind 1 turns the exception into error FILE with a fixed message and null details.
        new ResultPost(1, reply, new IllegalStateException()).run();
        OperationCallback wrapper = new OperationCallback(reply);
        wrapper.success(42);
        wrapper.error("CODE", "message", "details");
        assertEquals(2, answers.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("success {\"wave\":1}", "error FILE 文件读取失败 null", "success 42", "error CODE message details"), answers);

        Typeface[] applied = new Typeface[1];
        // Kind 6 hands the typeface to a TypefaceTarget at once.
        new ResultPost(6, (widget.TypefaceTarget) typeface -> applied[0] = typeface, Typeface.MONOSPACE).run();
        assertSame(Typeface.MONOSPACE, applied[0]);
        // GattTask passes its code and value to the holder's listener synchronously, so the event
        // lands at index 4, after the four earlier answers.
        new app.ble.gatt.GattTask(new EventHolder(new EventListener() {
            @Override public void onEvent(int code, Object value) { answers.add("event " + code + " " + value); }
            @Override public void onStateChanged() {}
        }), 3, "arg").run();
        assertEquals("event 3 arg", answers.get(4));
        // Two lower-case digits of the unsigned byte value: -1 gives ff, and 10 gives 0a.
        assertEquals("ff 0a", new HexFormatter().invoke((byte) -1) + " " + new HexFormatter().invoke((byte) 10));
    }
}
