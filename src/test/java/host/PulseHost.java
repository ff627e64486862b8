/*
 * Stands in for everything around the app under Robolectric. Commands passed to run act on the
 * Dart side, by calling methods or listening on channels through the engine's DartMessenger, or on
 * the device, through Bluetooth peripherals, the microphone, the picker, the permission dialog,
 * the lifecycle, the clock and the update host. Every reply, event, Dart call and error is both
 * added to lines and passed to the printer. After each command settle drains the main and BLE
 * loopers and the recorded service starts and stops, so results are visible when run returns.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import com.example.liquid_glass_app.MainActivity;
import com.example.liquid_glass_app.PulseApplication;
import com.example.liquid_glass_app.PulsePlaybackService;

import io.flutter.embedding.engine.dart.DartMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Array;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the host around the app under Robolectric: the Dart side (through the Flutter stand-in's
 * messenger) and the phone's side (Bluetooth peripherals, microphone, document picker, permission
 * dialog, activity lifecycle, passing time). Each typed line is one command; everything the app
 * answers or sends is printed as one line.
 */
public final class PulseHost {
    /**
     * Synchronized because lines can be printed off the test thread while a test polls it; last
     * holds the list's lock while scanning.
     */
    public final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    private final Consumer<String> printer;
    /**
     * Keyed by upper-case address, so notify finds a device whatever case it is typed in.
     */
    private final Map<String, Peripheral> peripherals = new LinkedHashMap<>();
    public ActivityController<MainActivity> activity;
    /** The running PulsePlaybackService, or null. */
    public ServiceController<PulsePlaybackService> service;
    public PulseApplication app;
    /** How the Dart side answers the native side's calls: "ok" or "error". */
    public String dartAnswer = "ok";

    public PulseHost(Consumer<String> printer) {
        this.printer = printer;
    }

    /** Boots the app as Android does: Bluetooth and location on, the launcher activity shown. */
    public PulseHost start() {
        // The application Robolectric created for this test; its engine and messenger exist only
        // once open has built the activity.
        app = (PulseApplication) RuntimeEnvironment.getApplication();
        shadowOf(adapter()).setEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        // Robolectric's media player is told the feedback clips res/raw/feedback_1..4 (100 ms each).
        for (int n = 1; n <= 4; n++) {
            // Each feedback clip is registered with a 100 ms duration so the shadow media player
            // can prepare and play it.
            int id = app.getResources().getIdentifier("feedback_" + n, "raw", app.getPackageName());
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + id),
                    new ShadowMediaPlayer.MediaInfo(100, 0));
        }
        open();
        return this;
    }

    public void print(String line) {
        lines.add(line);
        printer.accept(line);
    }

    /** The last printed line that starts with the given prefix, or null. */
    public String last(String prefix) {
        synchronized (lines) {
            for (int i = lines.size() - 1; i >= 0; i--) {
                if (lines.get(i).startsWith(prefix)) return lines.get(i);
            }
        }
        return null;
    }

    public void run(String line) throws Exception {
        // At most four words, so a call's JSON argument keeps its spaces as the fourth word.
        // Commands that need every word split the trimmed line again.
        String[] words = line.trim().split("\\s+", 4);
        switch (words[0]) {
            case "call": call(words[1], words[2], words.length > 3 ? words[3] : null); break;
            case "listen": messenger().dartListen(words[1], null); break;
            case "cancel": messenger().dartCancel(words[1]); break;
            case "answer": dartAnswer = words[1]; break;
            // wait settles after each step itself, so it returns without the final settle.
            case "wait": waitMs(Long.parseLong(words[1])); return;
            case "bluetooth": shadowOf(adapter()).setEnabled(words[1].equals("on")); break;
            case "peripheral": peripheral(line.trim().split("\\s+")); break;
            case "notify": notifyBytes(words[1], hex(words[2])); break;
            // Everything after "pick " is the path, so a path may contain spaces.
            case "pick": pick(line.trim().substring(5)); break;
            case "permission": answerPermissions(words[1].equals("grant")); break;
            case "mic": microphone(line.trim().split("\\s+")); break;
            case "background": activity.windowFocusChanged(false).pause().stop(); break;
            case "foreground": activity.restart().start().resume().windowFocusChanged(true); break;
            case "close": activity.pause().stop().destroy(); activity = null; break;
            case "open": open(); break;
            case "serve": serve(line.trim().split("\\s+")); break;
            case "installs": shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(words[1].equals("allow")); break;
            case "started": started(); break;
            default: print("? unknown line: " + line);
        }
        // Runs what the command scheduled, so its replies are printed before run returns.
        settle();
    }

    private void open() {
        // setup creates, starts and resumes the activity, and focus is then given as a shown
        // window has it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        // Replaces the messenger's Dart side. A method call from native code is printed and
        // answered by dartAnswer: "ok" succeeds with null, anything else errors with code DART. A
        // map with an "error" key prints as an event error; any other message prints its "event"
        // value when it is a map, otherwise the message itself.
        messenger().dart = (channel, message, reply) -> {
            if (message instanceof MethodCall) {
                MethodCall call = (MethodCall) message;
                print("dart call " + channel + " " + call.method + " " + show(call.arguments));
                if (dartAnswer.equals("ok")) reply.success(null);
                else reply.error("DART", "answered with an error", null);
            } else if (message instanceof Map && ((Map<?, ?>) message).containsKey("error")) {
                Map<?, ?> error = (Map<?, ?>) message;
                print("event " + channel + " error " + error.get("error") + " " + error.get("message"));
            } else {
                print("event " + channel + " " + show(message instanceof Map ? ((Map<?, ?>) message).get("event") : message));
            }
        };
    }

    public DartMessenger messenger() {
        // Fails when there is no engine rather than returning a null messenger.
        if (app.engine == null) throw new IllegalStateException("no engine: open starts one");
        return app.engine.flutterEngine.dartExecutor.dartMessenger;
    }

    private void call(String channel, String method, String json) throws Exception {
        // With no JSON the method gets null arguments; otherwise the JSON is converted as the Dart
        // codec would deliver it.
        Object args = json == null ? null : toJava(new JSONTokener(json).nextValue());
        String name = channel + " " + method;
        // Each outcome prints one line naming channel and method, for example "reply pulse/app
        // sdkInt: 33".
        messenger().dartCall(channel, method, args, new MethodChannel.Result() {
            @Override public void notImplemented() { print("not implemented " + name); }
            @Override public void error(String code, String message, Object details) {
                print("error " + name + ": " + code + " " + message + (details == null ? "" : " " + show(details)));
            }
            @Override public void success(Object value) { print("reply " + name + ": " + show(value)); }
        });
    }

    /** Lets time pass in 10 ms steps; while the output clock runs, at the pace of real time. */
    public void waitMs(long ms) throws InterruptedException {
        // For example waitMs(25) advances 10, 10 and then 5 ms. Each step sleeps 10 ms of real
        // time while the engine's output clock is enabled, 1 ms otherwise, and then settles.
        for (long left = ms; left > 0; left -= 10) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(Math.min(10, left)));
            boolean clock = app.engine != null && app.engine.clockState.enabled;
            Thread.sleep(clock ? 10 : 1);
            settle();
        }
    }

    /** Runs what is due on the main and BLE threads until both are quiet. */
    public void settle() {
        // At most 20 rounds, so work that keeps rescheduling itself cannot hold settle forever; it
        // then returns even if not quiet.
        for (int i = 0; i < 20; i++) {
            if (app.engine != null && app.engine.bleThread.isAlive()) {
                shadowOf(app.engine.bleThread.getLooper()).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Quiet needs no service to have started or stopped this round and both loopers idle;
            // a finished BLE thread counts as idle.
            boolean quiet = !services() && shadowOf(Looper.getMainLooper()).isIdle()
                    && (app.engine == null || !app.engine.bleThread.isAlive() || shadowOf(app.engine.bleThread.getLooper()).isIdle());
            if (quiet) return;
        }
    }

    /** Android's side of the service: a recorded start creates and starts it, a stop destroys it. */
    private boolean services() {
        boolean any = false;
        Intent intent;
        // The first recorded start creates the service from its intent. Each start then runs
        // startCommand with start id 1 and prints whether a foreground notification was posted.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            any = true;
            if (service == null) service = Robolectric.buildService(PulsePlaybackService.class, intent).create();
            service.startCommand(0, 1);
            print("service started, foreground " + (shadowOf(service.get()).getLastForegroundNotification() != null));
        }
        while (shadowOf(app).getNextStoppedService() != null) {
            any = true;
            // A stop with no running service is consumed without output.
            if (service == null) continue;
            service.destroy();
            service = null;
            print("service stopped");
        }
        // True when any start or stop was handled, which keeps settle running another round.
        return any;
    }

    public BluetoothAdapter adapter() {
        return app.getSystemService(BluetoothManager.class).getAdapter();
    }

    /** peripheral ADDRESS RSSI NAME [180c] [silent] [nobattery] [noresponse]: a device advertising nearby. */
    private void peripheral(String[] words) {
        // The name is optional and the flags begin at the fifth word; Math.min keeps subList in
        // range when fewer words are given.
        Peripheral device = new Peripheral(words[1], Integer.parseInt(words[2]), words.length > 3 ? words[3] : "");
        List<String> flags = Arrays.asList(words).subList(Math.min(4, words.length), words.length);
        device.service = flags.contains("180c");
        device.answers = !flags.contains("silent");
        device.battery = !flags.contains("nobattery");
        device.writeResponse = !flags.contains("noresponse");
        peripherals.put(device.address, device);
        ScanResult result = device.scanResult();
        // Added to the scanner so later scans find it, and delivered with callback type 1 to every
        // callback already scanning.
        shadowOf(adapter().getBluetoothLeScanner()).addScanResult(result);
        for (ScanCallback callback : shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(1, result);
        }
    }

    private void notifyBytes(String address, byte[] value) {
        // The device must have been connected, since gatt is set only once the app connects; the
        // value arrives as a notification on 150B of service 180C.
        Peripheral device = peripherals.get(address.toUpperCase());
        BluetoothGatt gatt = device.gatt;
        BluetoothGattCharacteristic characteristic = gatt.getService(uuid("180c")).getCharacteristic(uuid("150b"));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
    }

    /** pick PATH answers the document picker with that file; pick cancel cancels it. */
    private void pick(String what) {
        ShadowActivity shadow = shadowOf(activity.get());
        // Answers the newest activity started for a result, which is expected to be the picker.
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        if (what.equals("cancel")) {
            shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        } else {
            shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(what))));
        }
    }

    /** serve PATH BUILD VERSION [PACKAGE [SIGNER]]: the update host serves that file, an archive with those facts. */
    private void serve(String[] words) throws Exception {
        // Without a package or signer the archive carries the app's own package and
        // UpdateHost.APP_SIGNER, so "serve PATH 2 1.0.1" makes one that matches.
        String packageName = words.length > 4 ? words[4] : app.getPackageName();
        String signer = words.length > 5 ? words[5] : UpdateHost.APP_SIGNER;
        print("served " + UpdateHost.serve(app, new File(words[1]), Long.parseLong(words[2]), words[3], packageName, signer));
    }

    /** Prints the next activity the app started: its action, data and type, or none. */
    private void started() {
        // Each call consumes one started activity; absent data or type prints as null.
        Intent intent = shadowOf(app).getNextStartedActivity();
        print(intent == null ? "started none" : "started " + intent.getAction() + " " + intent.getData() + " " + intent.getType());
    }

    /** Answers the dialog as Android does (through the activity's result), so a later request opens a new one. */
    private void answerPermissions(boolean grant) {
        ShadowActivity shadow = shadowOf(activity.get());
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // 0 and -1 are PackageManager's granted and denied codes; every requested permission gets
        // the same answer.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? 0 : -1);
        // Granting in the application's shadow makes later permission checks see the grant, so the
        // next request answers at once.
        if (grant) shadowOf(app).grantPermissions(request.requestedPermissions);
        // The answer goes back through the activity result of the intent the request started, with
        // the names and results extras the platform uses.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** mic S1 S2 ...: every 10 ms read gives these samples; mic error: reads fail. */
    private void microphone(String[] words) {
        boolean error = words[1].equals("error");
        // For "mic error" no samples are parsed, and reads fail instead.
        short[] samples = new short[error ? 0 : words.length - 1];
        for (int i = 0; i < samples.length; i++) samples[i] = Short.parseShort(words[i + 1]);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                try {
                    // Each read takes about 10 ms of real time, like a device delivering audio.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // A negative return is an AudioRecord error code instead of a sample count.
                if (error) return -3;
                // Every read copies from the start of the same samples, at most size of them, so
                // the input repeats on each read.
                int count = Math.min(size, samples.length);
                System.arraycopy(samples, 0, buffer, offset, count);
                return count;
            }
        });
    }

    public static UUID uuid(String shortId) {
        // Expands a 16-bit Bluetooth id with the Bluetooth base UUID, for example "180c" to
        // 0000180c-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    public static byte[] hex(String text) {
        // Two hex digits per byte, and a trailing odd digit is dropped; for example "0aff" gives
        // {10, -1}.
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    /** JSON as the Dart codec would hand it over: maps, lists of numbers as byte arrays. */
    static Object toJava(Object json) throws Exception {
        // Objects become maps in key order as org.json yields them, converted value by value.
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            byte[] bytes = new byte[((JSONArray) json).length()];
            // Arrays become byte arrays, so a number above 127 wraps, for example 200 to -56.
            for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) ((JSONArray) json).getInt(i);
            return bytes;
        }
        // JSON null becomes Java null; strings, numbers and booleans pass through as org.json
        // parsed them.
        return json == JSONObject.NULL ? null : json;
    }

    /** One line for any value: maps, lists and arrays element by element, JSON text compacted. */
    public static String show(Object value) {
        if (value == null) return "null";
        // Arrays, byte arrays included, print element by element, for example [1, 2].
        if (value.getClass().isArray()) {
            List<String> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) items.add(show(Array.get(value, i)));
            return items.toString();
        }
        if (value instanceof Map) {
            List<String> items = new ArrayList<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) items.add(entry.getKey() + "=" + show(entry.getValue()));
            return "{" + String.join(", ", items) + "}";
        }
        if (value instanceof Collection) {
            List<String> items = new ArrayList<>();
            for (Object item : (Collection<?>) value) items.add(show(item));
            return items.toString();
        }
        // Any run of whitespace around a line break becomes one space, keeping multi-line text
        // such as JSON on one printed line.
        return String.valueOf(value).replaceAll("\\s*\\n\\s*", " ");
    }

    /** A peripheral offering 180C (150A write, or write without response; 150B notify) and 180A (1500 battery). */
    final class Peripheral {
        /**
         * A simulated BLE device whose flags decide what it advertises and which services the app
         * finds after connecting.
         */
        final String address;
        final int rssi;
        final String name;
        final BluetoothDevice device;
        /**
         * service: advertises 180C. answers: reports the connection. battery: offers 180A.
         * writeResponse: chooses a write with response on 150A.
         */
        boolean service;
        boolean answers;
        boolean battery;
        boolean writeResponse;
        /**
         * The value the battery characteristic holds when 180A is offered.
         */
        int batteryLevel = 87;
        /**
         * Set when the app connects; until then notify cannot reach this device.
         */
        BluetoothGatt gatt;

        Peripheral(String address, int rssi, String name) {
            this.address = address.toUpperCase();
            this.rssi = rssi;
            this.name = name;
            this.device = adapter().getRemoteDevice(this.address);
            // Connecting to this device runs linked with the new GATT, which builds the services
            // the app then discovers.
            shadowOf(device).setGattConnectionInterceptor(this::linked);
        }

        ScanResult scanResult() {
            ByteArrayOutputStream record = new ByteArrayOutputStream();
            // The advertising record is a series of length, type, data entries: flags first, then
            // the 16-bit service list holding 180C in little-endian order when advertised, then
            // the complete local name when there is one.
            record.write(2);
            record.write(1);
            record.write(6);
            if (service) {
                record.write(3);
                record.write(3);
                record.write(0x0c);
                record.write(0x18);
            }
            byte[] text = name.getBytes();
            if (text.length > 0) {
                record.write(text.length + 1);
                record.write(9);
                record.write(text, 0, text.length);
            }
            // The timestamp comes from the simulated clock, so it moves with waitMs.
            return new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), rssi, SystemClock.elapsedRealtimeNanos());
        }

        private void linked(BluetoothGatt newGatt) {
            gatt = newGatt;
            ShadowBluetoothGatt shadow = shadowOf(newGatt);
            BluetoothGattService pulse = new BluetoothGattService(uuid("180c"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            // Without writeResponse, 150A allows only writes without response.
            int write = writeResponse ? BluetoothGattCharacteristic.PROPERTY_WRITE : BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
            pulse.addCharacteristic(new BluetoothGattCharacteristic(uuid("150a"), write, BluetoothGattCharacteristic.PERMISSION_WRITE));
            BluetoothGattCharacteristic feedback = new BluetoothGattCharacteristic(uuid("150b"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            // 150B carries the 2902 client configuration descriptor, and notifications on it are
            // allowed, so the app can enable them.
            feedback.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            pulse.addCharacteristic(feedback);
            shadow.addDiscoverableService(pulse);
            shadow.allowCharacteristicNotification(feedback);
            if (battery) {
                BluetoothGattService info = new BluetoothGattService(uuid("180a"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
                BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(uuid("1500"), BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
                level.setValue(new byte[] {(byte) batteryLevel});
                info.addCharacteristic(level);
                shadow.addDiscoverableService(info);
            }
            // A silent device is linked but never reports the connection, so the app's connect
            // does not complete.
            if (answers) shadow.notifyConnection(address);
        }
    }
}
