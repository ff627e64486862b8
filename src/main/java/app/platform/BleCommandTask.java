/*
 * Runs one of several deferred jobs chosen by kind, reading its inputs from the untyped slots
 * first, second and third, so the slot order a caller passes must match the casts in the chosen
 * case. Kind 0 reports an update download's outcome, and kinds 1 and 2 forward scan results only
 * while the callback that produced them is still the session's current scan callback. Kind 3 reads
 * a picked file as UTF-8 text and posts the outcome through the activity's main handler. Kind 4
 * dispatches a Flutter method call against the BLE session, checking connection, busy and packet
 * rules before starting a GATT operation whose reply is sent later through the session's stored
 * resultCallback. Any other kind records a host exception on the session.
 */
package app.platform;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import app.compat.GattFactory;

import com.example.liquid_glass_app.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class BleCommandTask implements Runnable {
    /**
     * Untyped payload slots whose meaning depends only on kind; a wrong combination shows up only
     * as a ClassCastException inside run.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    /**
     * The kind selector comes last in the argument list, after the three payload slots.
     */
    public BleCommandTask(Object p0, Object p1, Object p2, int p3) {
        this.kind = p3;
        this.first = p0;
        this.second = p1;
        this.third = p2;
    }

    @Override
    public final void run() {
        // Kinds 0 to 4 have explicit cases, and every other value, including negatives, takes the
        // default branch.
        switch (this.kind) {
            case 0: {
                Object obj = this.first;
                MethodChannel.Result callback = (MethodChannel.Result) this.third;
                UpdateDownloader updateDownloader = (UpdateDownloader) obj;
                // The downloading flag is cleared and the file, possibly null, is stored on the
                // downloader before either callback fires, so the downloader's state is settled by
                // the time Dart sees the result.
                updateDownloader.downloading = false;
                File file = (File) this.second;
                updateDownloader.pendingFile = file;
                // A null file is how a failed download or check arrives here, and it is reported
                // under the VERIFY error code; a non-null file succeeds with no payload.
                if (file == null) {
                    callback.error("VERIFY", "下载或校验失败，请检查网络和存储空间后重试", null);
                    return;
                } else {
                    callback.success(null);
                    return;
                }
            }
            case 1: {
                BleManager bleSession = (BleManager) this.first;
                BleScanCallback bleScanCallback = (BleScanCallback) this.second;
                ScanResult scanResult = (ScanResult) this.third;
                // A later scan request installs a new callback on the session, so results still
                // queued from a replaced callback fail this identity check and are dropped instead
                // of refilling the device list.
                if (bleSession.scanCallback != bleScanCallback) {
                    return;
                }
                BleManager.handleScanResult(bleSession, scanResult);
                return;
            }
            case 2: {
                BleManager bleSession = (BleManager) this.first;
                BleScanCallback bleScanCallback = (BleScanCallback) this.second;
                // Batched results get the same stale-callback check once for the whole list, and
                // then each result goes through the same handler as a single result.
                List<ScanResult> results = (List) this.third;
                if (bleSession.scanCallback != bleScanCallback) {
                    return;
                }
                for (ScanResult scanResult : results) {
                    BleManager.handleScanResult(bleSession, scanResult);
                }
                return;
            }
            case 3: {
                MainActivity outer = (MainActivity) this.first;
                Handler handler = outer.mainHandler;
                Uri uri = (Uri) this.second;
                MethodChannel.Result callback = (MethodChannel.Result) this.third;
                // Every failure in this block, including the size limit and a missing stream,
                // becomes a kind 1 ResultPost carrying the exception; success posts kind 0 with
                // the decoded text.
                try {
                    InputStream input = outer.getContentResolver().openInputStream(uri);
                    if (input == null) throw new IllegalArgumentException("无法读取文件");
                    byte[] bytes;
                    try {
                        // Reads the whole file, at most 2 MB
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        byte[] argument = new byte[8192];
                        while (true) {
                            int n2 = input.read(argument);
                            if (n2 < 0) break;
                            // The limit is checked before writing, so a file of exactly 2097152
                            // bytes passes: after 255 full chunks the buffer holds 2088960 bytes,
                            // the 256th chunk brings it to 2097152, which is not greater than the
                            // limit, and any further byte throws.
                            if (output.size() + n2 > 2097152) throw new IllegalArgumentException("文件不能超过 2 MB");
                            output.write(argument, 0, n2);
                        }
                        bytes = output.toByteArray();
                    } catch (Throwable th2) {
                        kotlin.io.CloseableKt.closeFinally(input, th2);
                        throw th2;
                    }
                    // The normal path closes the stream explicitly, because the inner try has no
                    // finally clause.
                    input.close();
                    // A decoder from newDecoder reports malformed input by throwing rather than
                    // substituting characters, so a file that is not valid UTF-8 ends up as an
                    // error result instead of garbled text.
                    String text = kotlin.text.Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
                    // The result is handed to the activity's main handler rather than sent on the
                    // callback directly from this thread.
                    handler.post(new ResultPost(0, callback, text));
                    return;
                } catch (Exception e) {
                    handler.post(new ResultPost(1, callback, e));
                }
                return;
            }
            case 4: {
                PulseController controller = (PulseController) this.first;
                MethodCall methodCall = (MethodCall) this.second;
                MethodChannel.Result callback = (MethodChannel.Result) this.third;
                // Everything below works on the shared BLE session state, and much of it is
                // guarded by resultCallback, which holds the single pending reply; a non-null
                // value means another operation is still in flight.
                BleManager session = controller.bleController;
                Handler handler = session.handler;
                ClockMonitor monitor = session.clockMonitor;
                SharedPreferences prefs = session.prefs;
                SysexFrameParser parser = session.zeroProbe;
                String method = methodCall.method;
                try {
                    if (method != null) {
                        // A matching hash alone is not enough. Each case re-checks equals, and a
                        // mismatch, an unknown name or a null method falls through to
                        // callback.notImplemented() after the switch.
                        switch (method.hashCode()) {
                            case -740386388:
                                if (!method.equals("diagnostics")) {
                                    break;
                                }
                                // The snapshot is copied into a new JSONObject, and a missing exit
                                // record becomes JSON null so the previousMainProcessExit key is
                                // always present in the output.
                                JSONObject json = new JSONObject(session.buildDiagnosticsSnapshot());
                                Object pair = session.getExitInfoJson();
                                if (pair == null) {
                                    pair = JSONObject.NULL;
                                }
                                json.put("previousMainProcessExit", pair);
                                // Each of these stored records is added under its own key only
                                // when present and parseable as a JSON object; an absent or
                                // malformed one is left out entirely, unlike previousFailure and
                                // previousAndroidCrash below, which fall back to JSON null.
                                List<String> keys = (List<String>) kotlin.collections.CollectionsKt.listOf(new String[]{"lastMicFailure", "lastMicSilenceChange", "lastBackgroundMic", "lastOutputClock", "lastOutputTimeout"});
                                for (String curr : keys) {
                                    String string = prefs.getString(curr, null);
                                    if (string != null) {
                                        Object rawJson;
                                        try {
                                            rawJson = new JSONObject(string);
                                        } catch (Throwable th) {
                                            // A parse error is wrapped as a failure value instead
                                            // of propagating, so one corrupt preference cannot
                                            // abort the whole diagnostics report.
                                            rawJson = kotlin.ResultKt.createFailure(th);
                                        }
                                        JSONObject castMap;
                                        if (rawJson instanceof kotlin.Result.Failure) {
                                            castMap = null;
                                        } else {
                                            castMap = (JSONObject) rawJson;
                                        }
                                        JSONObject knownKeys = castMap;
                                        if (knownKeys != null) {
                                            json.put(curr, knownKeys);
                                        }
                                    }
                                }
                                // lastFailure maps to JSON null both when the preference is
                                // missing and when it does not parse as an object.
                                String string2 = prefs.getString("lastFailure", null);
                                Object previousFailure;
                                if (string2 != null) {
                                    Object rawExceptionJson;
                                    try {
                                        rawExceptionJson = new JSONObject(string2);
                                    } catch (Throwable th) {
                                        rawExceptionJson = kotlin.ResultKt.createFailure(th);
                                    }
                                    previousFailure = rawExceptionJson instanceof kotlin.Result.Failure ? null : (JSONObject) rawExceptionJson;
                                    if (previousFailure == null) {
                                        previousFailure = JSONObject.NULL;
                                    }
                                } else {
                                    previousFailure = JSONObject.NULL;
                                }
                                json.put("previousFailure", previousFailure);
                                // lastCrash follows the same rule as lastFailure but is reported
                                // under the key previousAndroidCrash.
                                String string3 = prefs.getString("lastCrash", null);
                                Object previousCrash;
                                if (string3 != null) {
                                    Object rawCrashJson;
                                    try {
                                        rawCrashJson = new JSONObject(string3);
                                    } catch (Throwable th) {
                                        rawCrashJson = kotlin.ResultKt.createFailure(th);
                                    }
                                    previousCrash = rawCrashJson instanceof kotlin.Result.Failure ? null : (JSONObject) rawCrashJson;
                                    if (previousCrash == null) {
                                        previousCrash = JSONObject.NULL;
                                    }
                                } else {
                                    previousCrash = JSONObject.NULL;
                                }
                                json.put("previousAndroidCrash", previousCrash);
                                // The report is returned as a string indented by two spaces per
                                // level, not as a map.
                                callback.success(json.toString(2));
                                return;
                            case 3524221:
                                if (!method.equals("scan")) {
                                    break;
                                } else {
                                    // A missing adapter is treated the same as a disabled one.
                                    BluetoothAdapter adapter = session.getBluetoothAdapter();
                                    boolean enabled = adapter != null ? adapter.isEnabled() : false;
                                    if (!enabled) {
                                        callback.error("BLUETOOTH_OFF", "请打开系统蓝牙", null);
                                        return;
                                    }
                                    int intValue = Build.VERSION.SDK_INT;
                                    // On SDK 30 and below, scanning is refused unless system
                                    // location is on.
                                    if (intValue <= 30 && !session.isLocationEnabled()) {
                                        callback.error("LOCATION_OFF", "Android 11 及以下扫描需要打开系统定位", null);
                                        return;
                                    }
                                    // Any running scan is stopped and the device cache emptied
                                    // first, so results from an earlier scan do not mix into this
                                    // one.
                                    session.stopScan();
                                    ((LinkedHashMap) session.deviceCache.entries).clear();
                                    // A scan during a connect or another operation keeps that
                                    // operation's stage, which its callbacks and timeout match.
                                    if (session.resultCallback == null) {
                                        session.stage = "SCAN";
                                        session.stageStartMs = SystemClock.elapsedRealtime();
                                    }
                                    BluetoothAdapter adapter2 = session.getBluetoothAdapter();
                                    BluetoothLeScanner bluetoothLeScanner = adapter2 != null ? adapter2.getBluetoothLeScanner() : null;
                                    if (bluetoothLeScanner == null) {
                                        // This throw goes to the outer catch, which also calls
                                        // stopScan because the method name is scan.
                                        throw new IllegalStateException("蓝牙扫描不可用");
                                    }
                                    session.scanner = bluetoothLeScanner;
                                    BleManager.logInfo$default(session, "开始扫描，Android " + intValue, null, 6);
                                    // Mode 2 is the platform's low-latency scan mode.
                                    ScanSettings.Builder builder = new ScanSettings.Builder().setScanMode(2);
                                    if (intValue >= 26) {
                                        // Extended advertising settings only where the adapter supports them
                                        BluetoothAdapter adapter3 = session.getBluetoothAdapter();
                                        boolean isLeExtendedAdvertisingSupported = adapter3 != null ? adapter3.isLeExtendedAdvertisingSupported() : false;
                                        if (isLeExtendedAdvertisingSupported) {
                                            GattFactory.enableExtended(GattFactory.configure(builder));
                                        }
                                    }
                                    // The new callback is stored on the session before scanning
                                    // starts, so the identity check in kinds 1 and 2 accepts its
                                    // results from the first delivery.
                                    BleScanCallback callback2 = new BleScanCallback(session);
                                    session.scanCallback = callback2;
                                    BluetoothLeScanner scanner = session.scanner;
                                    // Passing null filters means every advertising device is
                                    // reported.
                                    scanner.startScan(null, builder.build(), callback2);
                                    // The session's scanTimeout runnable is scheduled 12 seconds
                                    // out.
                                    handler.postDelayed(session.scanTimeout, 12000L);
                                    kotlin.Pair[] entries = new kotlin.Pair[2];
                                    entries[0] = new kotlin.Pair("type", "scan");
                                    entries[1] = new kotlin.Pair("active", Boolean.TRUE);
                                    // Dart is told that scanning is active before the call itself
                                    // completes.
                                    session.sendEvent(entries);
                                    callback.success(null);
                                    return;
                                }
                            case 113399775:
                                if (!method.equals("write")) {
                                    break;
                                } else {
                                    // The optional tick separates timed output frames from untimed
                                    // ones, and later checks branch on whether it is present.
                                    byte[] data = (byte[]) methodCall.argument("bytes");
                                    Number number2 = (Number) methodCall.argument("tick");
                                    Long valueOf = number2 != null ? Long.valueOf(number2.longValue()) : null;
                                    BluetoothGattCharacteristic writeCharacteristic = session.writeCharacteristic;
                                    BluetoothGatt bluetoothGatt = session.gatt;
                                    // A write needs a ready link plus both the GATT handle and the
                                    // write characteristic; any of them missing is reported as
                                    // DISCONNECTED.
                                    if (!session.ready || writeCharacteristic == null || bluetoothGatt == null) {
                                        callback.error("DISCONNECTED", "设备未连接", null);
                                        return;
                                    }
                                    // Only one GATT operation may be pending, because its reply is
                                    // delivered later through the single resultCallback slot.
                                    if (session.resultCallback != null) {
                                        callback.error("BUSY", "蓝牙写入忙", null);
                                        return;
                                    }
                                    // Frames must be 4 to 23 bytes; outside compatibility mode
                                    // they must also fit in mtu minus the 3-byte ATT header, so
                                    // with mtu 23 the limit is 20 bytes and a 23-byte frame is
                                    // refused, while mtu 26 allows exactly 23.
                                    if (data == null || data.length < 4 || data.length >= 24 || (!session.defaultMtuCompatibility && data.length > session.mtu - 3)) {
                                        callback.error("PACKET_MTU", "协议帧不合法或超出 MTU=" + session.mtu, null);
                                        return;
                                    }
                                    // An untimed frame must pass the parser's packet check.
                                    if (valueOf == null && !parser.isValidPacket(data)) {
                                        callback.error("OUTPUT_STOPPED", "实时输出已停止，请重新开始", null);
                                        return;
                                    }
                                    // A timed frame requires a confirmed transport and the
                                    // monitor's acceptance of its tick at the current elapsed
                                    // time, otherwise it is refused as expired.
                                    if (valueOf != null && (!session.transportConfirmed || !monitor.acceptWrite(valueOf.longValue(), SystemClock.elapsedRealtime()))) {
                                        callback.error("OUTPUT_EXPIRED", "当前输出帧已过期，请重新开始", null);
                                        return;
                                    }
                                    // Every frame, timed or not, must also be accepted by the
                                    // parser's acceptFrame check.
                                    if (!parser.acceptFrame(data)) {
                                        callback.error("ZERO_PROBE_REQUIRED", "兼容连接尚未验证，仅允许参数初始化与全零测试帧", null);
                                        return;
                                    }
                                    // An untimed 23-byte frame suspends the clock monitor and
                                    // clears its tick history and last write time under the
                                    // monitor's lock, so no older timing data is carried past it.
                                    if (valueOf == null && data.length == 23) {
                                        synchronized (monitor) {
                                            monitor.suspended = true;
                                            monitor.recentTicks.clear();
                                            monitor.lastWriteMs = null;
                                        }
                                    }
                                    session.writeStartMs = SystemClock.elapsedRealtime();
                                    // In compatibility mode, before the parser is ready, a 23-byte
                                    // frame is logged as a whole zero-probe write together with
                                    // the parser's channel.
                                    if (session.defaultMtuCompatibility && !parser.ready && data.length == 23) {
                                        StringBuilder sb = new StringBuilder();
                                        sb.append("发送完整 ");
                                        sb.append(data.length);
                                        sb.append(" 字节零强度测试帧，序列 ");
                                        sb.append(parser.channel);
                                        sb.append("；不在 APP 拆包");
                                        BleManager.logInfo$default(session, sb.toString(), "ZERO_PROBE_WRITE", 4);
                                    }
                                    // The callback and operation name are stored before the write
                                    // starts, so the reply can be sent once the operation
                                    // finishes, under a WRITE stage with a 2000 ms limit.
                                    session.resultCallback = callback;
                                    session.operation = "write";
                                    session.beginStage("WRITE", "发送协议帧", 2000L, false);
                                    // Type 2 is the default write with response and type 1 is
                                    // write without response.
                                    int writeType = 2;
                                    if (session.writeWithoutResponse) {
                                        writeType = 1;
                                    }
                                    boolean started;
                                    // From SDK 33 the call returns a status code where 0 means
                                    // started, and other codes are logged; older releases set the
                                    // write type and value on the characteristic and return a
                                    // boolean.
                                    if (Build.VERSION.SDK_INT >= 33) {
                                        int e = bluetoothGatt.writeCharacteristic(writeCharacteristic, data, writeType);
                                        if (e != 0) {
                                            session.logDiagnostic("writeCharacteristic 返回 " + e, "WRITE_API_" + e, "warning");
                                        }
                                        started = e == 0;
                                    } else {
                                        writeCharacteristic.setWriteType(writeType);
                                        writeCharacteristic.setValue(data);
                                        started = bluetoothGatt.writeCharacteristic(writeCharacteristic);
                                    }
                                    if (!started) {
                                        // A write that never starts is failed through the session,
                                        // which also owns replying on the stored callback.
                                        session.fail("WRITE_NOT_STARTED", "蓝牙写入未启动", true);
                                        return;
                                    }
                                    if (session.writeWithoutResponse) {
                                        // For writes without response, a SystemUiTask capturing
                                        // the current generation is scheduled 40 ms later.
                                        handler.postDelayed(new SystemUiTask(session.generation, session, 0), 40L);
                                    }
                                    return;
                                }
                            case 530405532:
                                if (!method.equals("disconnect")) {
                                    break;
                                } else {
                                    // Disconnect resets the session and replies at once, even when
                                    // no operation is pending.
                                    session.reset();
                                    callback.success(null);
                                    return;
                                }
                            case 951351530:
                                if (!method.equals("connect")) {
                                    break;
                                } else if (session.resultCallback != null) {
                                    callback.error("BUSY", "蓝牙操作尚未完成", null);
                                    return;
                                } else {
                                    BluetoothAdapter adapter4 = session.getBluetoothAdapter();
                                    if (adapter4 == null || !adapter4.isEnabled()) {
                                        callback.error("BLUETOOTH_OFF", "请打开系统蓝牙", null);
                                        return;
                                    }
                                    String id = (String) methodCall.argument("id");
                                    if (id == null) {
                                        // A missing id throws before resultCallback is set, so the
                                        // outer catch replies directly with a BLE error instead of
                                        // going through fail.
                                        throw new IllegalArgumentException("设备地址缺失");
                                    }
                                    Locale root = Locale.ROOT;
                                    // The address is upper-cased with the root locale because
                                    // checkBluetoothAddress accepts only upper-case hex, so
                                    // aa:bb:cc:dd:ee:ff passes as AA:BB:CC:DD:EE:FF.
                                    String upperCase = id.toUpperCase(root);
                                    boolean checkBluetoothAddress = BluetoothAdapter.checkBluetoothAddress(upperCase);
                                    if (!checkBluetoothAddress) {
                                        callback.error("ADDRESS", "设备地址无效，请重新扫描", null);
                                        return;
                                    }
                                    // Any scan and old GATT connection are torn down, the
                                    // generation counter is bumped and attempt state is cleared
                                    // before the new target and pending callback are stored; the
                                    // reply comes later from the connect flow.
                                    session.stopScan();
                                    session.closeGatt();
                                    session.generation++;
                                    session.targetAddress = upperCase;
                                    session.attempt = 0;
                                    session.lastTrace = "";
                                    session.attemptFailures.clear();
                                    session.resultCallback = callback;
                                    session.operation = "connect";
                                    session.connect();
                                    return;
                                }
                            case 1714778527:
                                if (!method.equals("stopScan")) {
                                    break;
                                } else {
                                    session.stopScan();
                                    callback.success(null);
                                    return;
                                }
                            case 1983629385:
                                if (!method.equals("confirmTransport")) {
                                    break;
                                } else {
                                    Integer num = (Integer) methodCall.argument("sequence");
                                    // Confirming requires a ready link with no operation pending.
                                    if (!session.ready || session.resultCallback != null) {
                                        callback.error("TRANSPORT_NOT_READY", "链路尚未就绪", null);
                                        return;
                                    }
                                    // In compatibility mode the parser must be ready and the given
                                    // sequence must equal parser.channel; a missing sequence
                                    // argument is null and never equals a non-null channel.
                                    if (session.defaultMtuCompatibility && (!parser.ready || !kotlin.jvm.internal.Intrinsics.areEqual(num, parser.channel))) {
                                        callback.error("ZERO_PROBE_UNCONFIRMED", "尚未收到匹配的 B1 归零确认，不能播放", null);
                                        return;
                                    }
                                    boolean z2 = session.defaultMtuCompatibility;
                                    // Outside compatibility mode a verified MTU of at least 26 is
                                    // needed, which is the MTU that fits a 23-byte frame after the
                                    // 3-byte header.
                                    if (!z2 && (!session.mtuVerified || session.mtu < 26)) {
                                        callback.error("MTU_UNCONFIRMED", "MTU 尚未确认，不能播放", null);
                                        return;
                                    } else {
                                        // Setting transportConfirmed is what later allows timed
                                        // writes that carry a tick.
                                        session.transportConfirmed = true;
                                        callback.success(kotlin.collections.MapsKt.mapOf(new kotlin.Pair[]{new kotlin.Pair("compatibilityMode", z2), new kotlin.Pair("proven", Boolean.TRUE), new kotlin.Pair("mtuVerified", session.mtuVerified), new kotlin.Pair("mtu", session.mtu)}));
                                        return;
                                    }
                                }
                            case -331239923:
                                if (!method.equals("battery")) {
                                    break;
                                } else {
                                    BluetoothGatt bluetoothGatt2 = session.gatt;
                                    BluetoothGattCharacteristic bluetoothGattCharacteristic = null;
                                    // The characteristic is looked up under the 180a service; if
                                    // the GATT handle, service or characteristic is missing, the
                                    // lookup stays null.
                                    BluetoothGattService service = bluetoothGatt2 != null ? bluetoothGatt2.getService(BleManager.shortUuid("180a")) : null;
                                    if (service != null) {
                                        bluetoothGattCharacteristic = service.getCharacteristic(BleManager.shortUuid("1500"));
                                    }
                                    // The error text says the connection stays usable, because the
                                    // battery reading is optional.
                                    if (!session.ready || bluetoothGatt2 == null || bluetoothGattCharacteristic == null) {
                                        callback.error("BATTERY_UNAVAILABLE", "设备未提供电量特征，连接仍可使用", null);
                                        return;
                                    } else if (session.resultCallback != null) {
                                        callback.error("BUSY", "蓝牙操作忙", null);
                                        return;
                                    } else {
                                        session.resultCallback = callback;
                                        session.operation = "battery";
                                        // The BATTERY stage gets a 2000 ms limit and is started
                                        // only after the callback is stored, so the read result
                                        // can be answered.
                                        session.beginStage("BATTERY", "读取可选电量信息", 2000L, true);
                                        if (!bluetoothGatt2.readCharacteristic(bluetoothGattCharacteristic)) {
                                            // A read that never starts is aborted rather than
                                            // failed, keeping the link up.
                                            session.abortOperation("BATTERY_NOT_STARTED", "电量读取未启动，连接仍可使用");
                                            return;
                                        }
                                        return;
                                    }
                                }
                        }
                    }
                    // Reached on a hash collision with a different name, an unknown method or a
                    // null method name.
                    callback.notImplemented();
                } catch (Exception e2) {
                    String stackTraceString = Log.getStackTraceString(e2);
                    session.lastTrace = stackTraceString;
                    // The stack trace is kept on the session, and a failed scan is stopped so no
                    // half-started scan keeps running.
                    if (kotlin.jvm.internal.Intrinsics.areEqual(method, "scan")) {
                        session.stopScan();
                    }
                    // If this call already owns the pending operation, the session's fail path
                    // replies and clears it; otherwise the failure is saved and this callback is
                    // answered directly, with SecurityException mapped to PERMISSION.
                    if (session.resultCallback == callback) {
                        session.fail(e2 instanceof SecurityException ? "PERMISSION" : "ANDROID_EXCEPTION", e2.getClass().getSimpleName() + ": " + e2.getMessage(), false);
                    } else {
                        session.saveFailure("ANDROID_EXCEPTION", method + ": " + e2.getClass().getSimpleName() + ": " + e2.getMessage());
                        callback.error(e2 instanceof SecurityException ? "PERMISSION" : "BLE", e2.getMessage(), null);
                    }
                }
                return;
            }
            default: {
                PulseController controller = (PulseController) this.first;
                MethodCall methodCall = (MethodCall) this.second;
                Exception exception = (Exception) this.third;
                BleManager session = controller.bleController;
                String method = methodCall.method;
                // The default kind passes the method name and exception to the session for
                // recording and does not reply on any callback.
                session.recordHostException(method, exception);
                return;
            }
        }
    }
}
