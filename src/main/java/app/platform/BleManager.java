/*
 * Runs one Bluetooth LE link at a time for a MethodChannel host. Scan results feed a device
 * registry, and connect() builds a plan for each attempt and opens a GATT link. The setup steps
 * (service discovery, MTU, notification subscription and an optional zero-frame probe) pass
 * control through delayed handler tasks and GATT callbacks. Each step calls beginStage, which
 * replaces the single pending stage timeout, while a separate 45 s timeout bounds the whole
 * connect. The waiting host result sits in resultCallback, and markReady, abortOperation, fail and
 * reset each take and clear it before completing it. Each log entry goes to a 300-entry trace and
 * to the event stream, and saved failures carry a full device snapshot.
 */
package app.platform;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import app.compat.GattFactory;
import app.ble.gatt.ErrorCodes;
import app.compat.ExitReasons;
import app.registry.DeviceRegistry;
import app.support.ConnectionPolicy;

import com.example.liquid_glass_app.PulseApplication;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.UUID;

import kotlin.Pair;
import kotlin.collections.ArrayDeque;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in public mutable fields written from handler tasks and callbacks; the only lock
 * taken in this class is the one on clockMonitor inside closeGatt.
 */
public final class BleManager {
    public final PulseApplication appContext;
    public final Handler handler;
    public final ClockMonitor clockMonitor;
    public final ChannelHandler reporter;
    /**
     * Scan results are registered here by address, and connect() reads the stored ScanResult back
     * to reuse its BluetoothDevice and primary PHY.
     */
    public final DeviceRegistry deviceCache = new DeviceRegistry(14);

    public BluetoothLeScanner scanner;
    public BleScanCallback scanCallback;
    public BluetoothGatt gatt;
    public MethodChannel.Result resultCallback;
    /**
     * Name of the host request in flight, with an empty string meaning none; "connect" and
     * "battery" are the values tested here, and the value decides whether fail() retries and which
     * timeouts markReady() cancels.
     */
    public String operation = "";
    /**
     * Stage label reported in every diagnostic; beginStage sets it together with a timeout, while
     * markReady, abortOperation, fail and reset set their closing labels directly.
     */
    public String stage = "IDLE";
    public long stageStartMs = SystemClock.elapsedRealtime();
    public long connectStartMs = stageStartMs;
    public String targetAddress = "";
    /**
     * connect() increments this first, so the first attempt is 1, and fail() retries only while it
     * is below 2.
     */
    public int attempt;
    /**
     * 23 is the default ATT MTU of a link with no negotiated MTU; connect() resets to it on every
     * attempt.
     */
    public int mtu = 23;
    public boolean ready;
    public boolean defaultMtuCompatibility;
    /**
     * Rebuilds notification bytes into frames while armed and records whether a matching all-zero
     * reply has arrived.
     */
    public final SysexFrameParser zeroProbe = new SysexFrameParser();
    public boolean highPriorityAccepted;
    public boolean mtuBeforeDiscovery;
    public int requestedMtu = 64;
    public long maxWriteMs;
    public boolean mtuRequestAccepted;
    /**
     * Starts as the empty list; fail() and the snapshot report whatever it holds as-is.
     */
    public Object services = kotlin.collections.EmptyList.INSTANCE;
    public boolean transportConfirmed;
    public boolean mtuVerified;
    public boolean writeWithoutResponse;
    public BluetoothGattCharacteristic writeCharacteristic;
    public BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * reset() increments it, and fail() hands the current value to its delayed retry task.
     */
    public int generation;
    public String lastTrace = "";
    /**
     * Rolling trace of diagnostic maps, trimmed to the newest 300 by logDiagnostic.
     */
    public final ArrayDeque diagnosticsLog = new ArrayDeque();
    /**
     * One map per failed connect attempt, kept across attempts and reported in every snapshot.
     */
    public final ArrayList attemptFailures = new ArrayList();
    public final SharedPreferences prefs;
    public long writeStartMs;

    /**
     * Kept as fields because Handler.removeCallbacks cancels by runnable instance; the three
     * differ only by the number passed to TimeoutTask.
     */
    public final TimeoutTask stageTimeout;
    public final TimeoutTask connectTimeout;
    public final TimeoutTask scanTimeout;
    public final BleGattCallback gattCallback;

    public BleManager(
            PulseApplication appContext,
            Handler handler,
            ClockMonitor clockMonitor,
            ChannelHandler reporter
    ) {
        this.appContext = appContext;
        this.handler = handler;
        this.clockMonitor = clockMonitor;
        this.reporter = reporter;
        // Mode 0 is Context.MODE_PRIVATE; this store receives the lastFailure JSON written by
        // saveFailure.
        this.prefs = appContext.getSharedPreferences("ble_diagnostics", 0);
        this.stageTimeout = new TimeoutTask(this, 0);
        this.connectTimeout = new TimeoutTask(this, 1);
        this.scanTimeout = new TimeoutTask(this, 2);
        // One callback object serves every connectGatt call, so onBatteryRead tells stale links
        // apart by comparing its gatt argument with this.gatt.
        this.gattCallback = new BleGattCallback(this);
    }

    public static final void onBatteryRead(
            BleManager bleManager,
            BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic,
            byte[] value,
            int status
    ) {
        // Reads from a link closeGatt already dropped, from another characteristic, or while no
        // battery request is pending are ignored.
        if (gatt == bleManager.gatt
                && Objects.equals(characteristic.getUuid(), shortUuid("1500"))
                && Objects.equals(bleManager.operation, "battery")) {
            // Status 0 is GATT_SUCCESS; the value takes the notification path, so only a one-byte
            // value emits a battery event, yet the request is completed either way.
            if (status == 0) {
                bleManager.handleNotification(characteristic, value);
                bleManager.markReady();
                return;
            }
            // A failed read ends only the battery request with an error; unlike fail(), it leaves
            // the GATT link open.
            bleManager.abortOperation(
                    ErrorCodes.withCode("BATTERY_GATT_", status),
                    "电量读取失败：GATT " + status + "，连接仍可使用");
        }
    }

    public static final void continueSetup(BleManager bleManager, BluetoothGatt gatt) {
        // In compatibility mode no MTU is requested. The transfer is proven instead by the zero
        // probe over notifications, which needs writes with response, so a write-without-response
        // link fails this attempt, and the retry requests an MTU instead.
        if (bleManager.defaultMtuCompatibility) {
            if (bleManager.writeWithoutResponse) {
                bleManager.fail(
                        "COMPAT_REQUIRES_WRITE_RESPONSE",
                        "默认 MTU 兼容验证需要设备支持带响应写入",
                        true);
                return;
            }
            logInfo$default(
                    bleManager,
                    "跳过主动 MTU 请求；先订阅通知，再以完整零强度帧和匹配 B1 验证传输",
                    "ZERO_PROBE_REQUIRED",
                    4);
            bleManager.enableNotifications(gatt);
            return;
        }
        // A verified MTU of at least 26 skips the request; if MTU was planned before discovery and
        // no write characteristic has been found yet, discovery must still run before subscribing.
        if (bleManager.mtuVerified && bleManager.mtu >= 26) {
            if (bleManager.mtuBeforeDiscovery && bleManager.writeCharacteristic == null) {
                bleManager.discoverServices(gatt);
                return;
            }
            bleManager.enableNotifications(gatt);
            return;
        }
        // Reached when compatibility mode is off and no usable verified MTU exists, e.g. a fresh
        // attempt where connect() reset mtu to 23 and mtuVerified to false.
        bleManager.beginStage(
                "MTU",
                "正在协商 MTU=" + bleManager.requestedMtu + "，等待系统确认",
                10000L,
                true);
        // The delay is 1500 ms on the retry, 1000 ms on Huawei and Honor devices and 350 ms
        // otherwise. The MTU stage timeout of 10 s is already armed when the task runs.
        bleManager.handler.postDelayed(
                new GattTask(gatt, bleManager, 1),
                bleManager.attempt > 1 ? 1500L : VendorCheck.isHuaweiOrHonor ? 1000L : 350L);
    }

    public static final void handleScanResult(BleManager bleManager, ScanResult scanResult) {
        // One faulty result only logs a warning here instead of escaping the scan callback;
        // getName has its own catch and falls back to null.
        Throwable error = null;
        try {
            BluetoothDevice device = scanResult.getDevice();
            ScanRecord scanRecord = scanResult.getScanRecord();
            String address = device.getAddress();
            String deviceName = scanRecord == null ? null : scanRecord.getDeviceName();
            String str = null;
            // The system device name is read only when the advertised name is missing or blank,
            // and both names go to the registry.
            if (deviceName == null || kotlin.text.StringsKt.isBlank(deviceName)) {
                try {
                    str = device.getName();
                } catch (Throwable th) {
                    str = null;
                }
            }
            // shortUuid turns "180c" into 0000180c-0000-1000-8000-00805f9b34fb.
            UUID uuidShortUuid = BleManager.shortUuid("180c");
            // a device matches when it advertises the service as a UUID or as service data
            boolean z = false;
            if (scanRecord != null) {
                List<ParcelUuid> serviceUuids = scanRecord.getServiceUuids();
                if (serviceUuids != null) {
                    for (ParcelUuid it : serviceUuids) {
                        if (Objects.equals(it.getUuid(), uuidShortUuid)) {
                            z = true;
                            break;
                        }
                    }
                }
                if (!z) {
                    Map<ParcelUuid, byte[]> serviceData = scanRecord.getServiceData();
                    if (serviceData != null) {
                        for (ParcelUuid it : serviceData.keySet()) {
                            if (Objects.equals(it.getUuid(), uuidShortUuid)) {
                                z = true;
                                break;
                            }
                        }
                    }
                }
            }
            // When register returns an entry, its name, RSSI and match flag form a device event,
            // with a placeholder label when it has no name; a null return sends nothing.
            DeviceRegistry registry = bleManager.deviceCache;
            Advertisement advertisementRegister2 =
                    registry.register(address, scanResult, deviceName, str, scanResult.getRssi(), z);
            if (advertisementRegister2 != null) {
                Pair[] pairArr = new Pair[5];
                pairArr[0] = new Pair("type", "device");
                pairArr[1] = new Pair("id", address);
                String str2 = advertisementRegister2.name;
                pairArr[2] = new Pair("name", str2 == null ? "未命名设备" : str2);
                pairArr[3] = new Pair("rssi", advertisementRegister2.rssi);
                pairArr[4] = new Pair("match", advertisementRegister2.advertisesService);
                bleManager.sendEvent(pairArr);
            }
        } catch (Throwable th2) {
            error = th2;
        }
        if (error != null) {
            bleManager.logDiagnostic("扫描结果读取失败：" + error.getMessage(), "SCAN_RESULT", "warning");
        }
    }

    public static void logInfo$default(
            BleManager bleManager,
            String str,
            String str2,
            int i2
    ) {
        // Bit 2 of the mask replaces the code with an empty string: callers passing 6 log with no
        // code, while callers passing 4 keep theirs, such as ZERO_PROBE_REQUIRED.
        if ((i2 & 2) != 0) {
            str2 = "";
        }
        bleManager.logDiagnostic(str, str2, "info");
    }

    public static UUID shortUuid(String shortId) {
        // Expands a 16-bit assigned number into the Bluetooth base UUID, e.g. "2902" becomes
        // 00002902-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    public final BluetoothAdapter getBluetoothAdapter() {
        // Returns null when the bluetooth service is absent or not a BluetoothManager, which
        // callers treat as having no adapter.
        Object systemService = this.appContext.getSystemService("bluetooth");
        BluetoothManager bluetoothManager =
                systemService instanceof BluetoothManager
                        ? (BluetoothManager) systemService
                        : null;
        if (bluetoothManager != null) {
            return bluetoothManager.getAdapter();
        }
        return null;
    }

    public final boolean isLocationEnabled() {
        Object systemService = this.appContext.getSystemService("location");
        LocationManager locationManager =
                systemService instanceof LocationManager
                        ? (LocationManager) systemService
                        : null;
        if (locationManager != null) {
            // From API 28 LocationManager answers directly; before that, location counts as on
            // when either the GPS or the network provider is enabled.
            if (Build.VERSION.SDK_INT >= 28) {
                return locationManager.isLocationEnabled();
            }
            if (!locationManager.isProviderEnabled("gps")
                    && !locationManager.isProviderEnabled("network")) {
                return false;
            }
            return true;
        }
        return false;
    }

    public final void beginStage(String stageName, String message, long timeoutMs, boolean logToUi) {
        // Removing first keeps at most one stage timeout pending, so each stage gets a fresh
        // budget counted from now.
        this.handler.removeCallbacks(this.stageTimeout);
        this.stage = stageName;
        this.stageStartMs = SystemClock.elapsedRealtime();
        if (logToUi) {
            // Logged after stage and stageStartMs change, so the entry carries the new stage with
            // an elapsed time near zero.
            logInfo$default(this, message, null, 6);
        }
        this.handler.postDelayed(this.stageTimeout, timeoutMs);
    }

    public final void logDiagnostic(String message, String code, String level) {
        Pair[] pairArr = new Pair[7];
        pairArr[0] = new Pair("time", Long.valueOf(System.currentTimeMillis()));
        pairArr[1] = new Pair("stage", this.stage);
        pairArr[2] = new Pair("attempt", Integer.valueOf(this.attempt));
        // elapsedMs counts from the start of the current stage, not from the start of the
        // connection.
        pairArr[3] = new Pair("elapsedMs", SystemClock.elapsedRealtime() - this.stageStartMs);
        pairArr[4] = new Pair("message", message);
        pairArr[5] = new Pair("code", code);
        pairArr[6] = new Pair("level", level);
        Map mapOf = MapsKt.mapOf(pairArr);
        this.diagnosticsLog.addLast(mapOf);
        // Drops the oldest entries so the trace never exceeds 300 while the newest entry stays.
        while (this.diagnosticsLog.size() > 300) {
            this.diagnosticsLog.removeFirst();
        }
        Pair pair = new Pair("type", "diagnostic");
        Map event;
        if (mapOf.isEmpty()) {
            event = MapsKt.mapOf(pair);
        } else {
            // The event is a copy with type added; the stored trace entry stays without it.
            LinkedHashMap linkedHashMap = new LinkedHashMap(mapOf);
            linkedHashMap.put("type", "diagnostic");
            event = linkedHashMap;
        }
        this.reporter.invoke(event);
    }

    public final void connect() {
        Handler handler = this.handler;
        try {
            // Per-attempt fields are reset before the plan is read, so values from a failed first
            // attempt do not reach the retry; attemptFailures and diagnosticsLog are kept.
            this.attempt++;
            this.services = kotlin.collections.EmptyList.INSTANCE;
            this.mtu = 23;
            this.mtuVerified = false;
            this.writeWithoutResponse = false;
            // The plan for this attempt number sets compatibility mode, the order of MTU and
            // discovery, and the MTU to request.
            BleConnectionPlan bleConnectionPlanConnectPolicy =
                    ConnectionPolicy.forAttempt(this.attempt);
            this.defaultMtuCompatibility = bleConnectionPlanConnectPolicy.defaultMtuCompatibility;
            // The probe is armed only in compatibility mode, and its ready flag, channel and
            // buffer are cleared so an earlier pass cannot count.
            this.zeroProbe.armed = bleConnectionPlanConnectPolicy.defaultMtuCompatibility;
            this.zeroProbe.ready = false;
            this.zeroProbe.channel = null;
            this.zeroProbe.buffer.clear();
            this.mtuBeforeDiscovery = bleConnectionPlanConnectPolicy.mtuBeforeDiscovery;
            this.requestedMtu = bleConnectionPlanConnectPolicy.requestedMtu;
            this.maxWriteMs = 0L;
            this.mtuRequestAccepted = false;
            this.connectStartMs = SystemClock.elapsedRealtime();
            logInfo$default(
                    this,
                    "连接策略："
                            + (this.defaultMtuCompatibility
                                    ? "默认 MTU 整帧归零验证"
                                    : this.mtuBeforeDiscovery ? "先 MTU 后服务" : "先服务后 MTU")
                            + "，MTU 策略="
                            + (this.defaultMtuCompatibility ? "不主动请求" : String.valueOf(this.requestedMtu))
                            + "，手机="
                            + Build.MANUFACTURER
                            + "/"
                            + Build.MODEL,
                    null,
                    6);
            // LINK gets 18 s, while connectTimeout bounds the whole connect at 45 s until
            // markReady or fail removes it.
            beginStage(
                    "LINK",
                    "正在建立连接（第 " + this.attempt + "/2 次）",
                    18000L,
                    true);
            handler.postDelayed(this.connectTimeout, 45000L);
            DeviceRegistry deviceRegistry = this.deviceCache;
            String str = this.targetAddress;
            // A registered ScanResult is preferred; otherwise the device comes from the adapter by
            // address, and a missing adapter throws IllegalStateException, handled below as a
            // retryable ANDROID_EXCEPTION.
            AdvertisementEntry advertisementEntry =
                    (AdvertisementEntry) ((LinkedHashMap) deviceRegistry.entries).get(str);
            ScanResult scanResult =
                    (ScanResult) (advertisementEntry != null ? advertisementEntry.device : null);
            BluetoothDevice device = scanResult != null ? scanResult.getDevice() : null;
            if (device == null) {
                BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
                BluetoothDevice remoteDevice =
                        bluetoothAdapter != null
                                ? bluetoothAdapter.getRemoteDevice(this.targetAddress)
                                : null;
                if (remoteDevice == null) {
                    throw new IllegalStateException("此手机不支持蓝牙");
                }
                device = remoteDevice;
            }
            // Primary PHY 3 is BluetoothDevice.PHY_LE_CODED, so z is true only on API 26+ for a
            // device last seen advertising on the coded PHY.
            boolean z =
                    Build.VERSION.SDK_INT >= 26
                            && scanResult != null
                            && scanResult.getPrimaryPhy() == 3;
            PulseApplication publicContext = this.appContext;
            BluetoothGatt bluetoothGatt;
            // The first attempt, and any attempt to a coded-PHY device, uses GattFactory.connectLe
            // with PHY mask 4 (coded) or 1 (1M); a second attempt on a 1M device, or anything
            // below API 26, uses connectGatt with transport 2 (TRANSPORT_LE) and autoConnect
            // false.
            if (Build.VERSION.SDK_INT >= 26 && (this.attempt == 1 || z)) {
                bluetoothGatt =
                        GattFactory.connectLe(
                                device,
                                publicContext,
                                this.gattCallback,
                                z ? 4 : 1,
                                handler);
            } else {
                bluetoothGatt = device.connectGatt(publicContext, false, this.gattCallback, 2);
            }
            this.gatt = bluetoothGatt;
            // A null handle means the system started no link, and the attempt fails as retryable.
            if (bluetoothGatt == null) {
                fail("GATT_NULL", "系统未创建 GATT 连接", true);
            }
        } catch (SecurityException securityError) {
            String stackTraceString = Log.getStackTraceString(securityError);
            this.lastTrace = stackTraceString;
            String message = securityError.getMessage();
            if (message == null) {
                message = "蓝牙权限被撤回";
            }
            fail("PERMISSION", message, false);
        } catch (Exception exc) {
            String stackTraceString = Log.getStackTraceString(exc);
            this.lastTrace = stackTraceString;
            fail("ANDROID_EXCEPTION", exc.getClass().getSimpleName() + ": " + exc.getMessage(), true);
        }
    }

    public final void discoverServices(BluetoothGatt gatt) {
        // The task runs after 350 ms on the first attempt and 600 ms on later ones, within the 10
        // s SERVICES timeout armed just before.
        beginStage("SERVICES", "正在发现设备服务", 10000L, true);
        this.handler.postDelayed(
                new GattTask(gatt, this, 0),
                this.attempt == 1 ? 350L : 600L);
    }

    public final void enableNotifications(BluetoothGatt gatt) {
        boolean z;
        // A missing notify characteristic or a missing 0x2902 descriptor fails without retry,
        // since subscribing needs both.
        BluetoothGattCharacteristic bluetoothGattCharacteristic = this.notifyCharacteristic;
        if (bluetoothGattCharacteristic == null) {
            fail("NOTIFY_MISSING", "设备缺少反馈特征", false);
            return;
        }
        beginStage("SUBSCRIBE", "正在订阅设备反馈", 10000L, true);
        BluetoothGattDescriptor descriptor = bluetoothGattCharacteristic.getDescriptor(shortUuid("2902"));
        if (descriptor == null || !gatt.setCharacteristicNotification(bluetoothGattCharacteristic, true)) {
            fail("CCCD_MISSING", "设备无法启用 150B / 2902 反馈通知", false);
            return;
        }
        int properties = bluetoothGattCharacteristic.getProperties();
        // Property bit 16 is PROPERTY_NOTIFY; a characteristic without it is subscribed with the
        // indication value instead.
        byte[] value = (properties & 16) != 0 ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        // From API 33 writeDescriptor takes the value and returns a status where 0 means success;
        // older releases set the value on the descriptor and return a boolean.
        if (Build.VERSION.SDK_INT >= 33) {
            int iWriteDescriptor = gatt.writeDescriptor(descriptor, value);
            if (iWriteDescriptor != 0) {
                logDiagnostic(ErrorCodes.withCode("writeDescriptor 返回 ", iWriteDescriptor), "DESCRIPTOR_API_" + iWriteDescriptor, "warning");
            }
            z = iWriteDescriptor == 0;
        } else {
            descriptor.setValue(value);
            z = gatt.writeDescriptor(descriptor);
        }
        // Only a write that did not start fails here; its result arrives later through the GATT
        // callback.
        if (!z) {
            fail("CCCD_NOT_STARTED", "反馈通知订阅写入未启动", true);
        }
    }

    public final void markReady() {
        // connectTimeout is removed only when the operation finishing is connect.
        this.handler.removeCallbacks(this.stageTimeout);
        if (Objects.equals(this.operation, "connect")) {
            this.handler.removeCallbacks(this.connectTimeout);
        }
        // The callback is cleared before success() runs, so any later completion path finds null
        // and does nothing.
        MethodChannel.Result operationCallback = this.resultCallback;
        this.resultCallback = null;
        this.operation = "";
        this.stage = "READY";
        if (operationCallback != null) {
            operationCallback.success(null);
        }
    }

    public final void handleNotification(BluetoothGattCharacteristic characteristic, byte[] value) {
        // A battery event needs exactly one byte; & 255 maps the signed byte to 0 to 255, e.g.
        // byte -1 becomes 255.
        if (Objects.equals(characteristic.getUuid(), shortUuid("1500")) && value.length == 1) {
            sendEvent(new Pair("type", "battery"), new Pair("value", Integer.valueOf(value[0] & 255)));
            return;
        }
        if (Objects.equals(characteristic.getUuid(), shortUuid("150b"))) {
            // Bytes are collected only while the probe is armed and not yet passed; every 150B
            // notification is still forwarded as a data event afterwards.
            ArrayList arrayList = this.zeroProbe.buffer;
            if (this.zeroProbe.armed && !this.zeroProbe.ready) {
                ArrayList arrayList2 = new ArrayList(value.length);
                for (byte b : value) {
                    arrayList2.add(Integer.valueOf(b & 255));
                }
                arrayList.addAll(arrayList2);
                // frames start with 0xFF, then a length byte, and end with 0xAA
                while (!arrayList.isEmpty()) {
                    Integer num = (Integer) arrayList.get(0);
                    if (num != null && num.intValue() == 255) {
                        if (arrayList.size() < 2) {
                            break;
                        }
                        Object obj = arrayList.get(1);
                        int iIntValue = ((Number) obj).intValue();
                        // A length byte L from 1 to 20 gives a frame of L + 3 bytes with 0xAA at
                        // index L + 2, e.g. L = 4 gives FF 04 p p p p AA; an incomplete frame
                        // breaks out to wait for more bytes.
                        if (1 <= iIntValue && iIntValue < 21) {
                            int i2 = iIntValue + 3;
                            if (arrayList.size() < i2) {
                                break;
                            }
                            int i3 = iIntValue + 2;
                            Integer num2 = (Integer) arrayList.get(i3);
                            // A wrong terminator drops only the leading 0xFF, so scanning
                            // resynchronises on the next byte instead of discarding a whole frame.
                            if (num2 == null || num2.intValue() != 170) {
                                arrayList.remove(0);
                            } else {
                                if (i2 < 0) {
                                    throw new IllegalArgumentException("Requested element count " + i2 + " is less than zero.");
                                }
                                // the first i2 buffered bytes form one complete frame
                                List listTake = kotlin.collections.EmptyList.INSTANCE;
                                if (i2 != 0) {
                                    if (i2 >= arrayList.size()) {
                                        listTake = CollectionsKt.toList(arrayList);
                                    } else if (i2 != 1) {
                                        ArrayList taken = new ArrayList(i2);
                                        int count = 0;
                                        for (Object item : arrayList) {
                                            taken.add(item);
                                            if (++count == i2) {
                                                break;
                                            }
                                        }
                                        int takenSize = taken.size();
                                        if (takenSize != 0) {
                                            listTake = takenSize != 1 ? taken : Collections.singletonList(taken.get(0));
                                        }
                                    } else {
                                        if (arrayList.isEmpty()) {
                                            throw new NoSuchElementException("List is empty.");
                                        }
                                        listTake = Collections.singletonList(arrayList.get(0));
                                    }
                                }
                                // The whole frame, header and terminator included, goes to
                                // unmaskPayload, and its bytes leave the buffer whether or not it
                                // decodes.
                                int[] iArrUnmaskPayload = this.zeroProbe.unmaskPayload(listTake);
                                for (int i4 = 0; i4 < i2; i4++) {
                                    arrayList.remove(0);
                                }
                                // Passes only for a four-value payload starting with 177 (0xB1)
                                // whose second value equals zeroProbe.channel and whose last two
                                // are zero; a null channel never matches.
                                if (iArrUnmaskPayload != null && iArrUnmaskPayload.length == 4 && iArrUnmaskPayload[0] == 177) {
                                    int iIntValue2 = iArrUnmaskPayload[1];
                                    Integer num3 = this.zeroProbe.channel;
                                    if (num3 != null && iIntValue2 == num3.intValue() && iArrUnmaskPayload[2] == 0 && iArrUnmaskPayload[3] == 0) {
                                        this.zeroProbe.ready = true;
                                        // After a pass the buffer is cleared, and collection stays
                                        // off until connect() arms the probe again.
                                        arrayList.clear();
                                        logInfo$default(this, "收到匹配 B1 且双通道均为零，完整归零帧传输验证通过", "ZERO_PROBE_PASSED", 4);
                                        break;
                                    }
                                }
                            }
                        } else {
                            // A length byte outside 1 to 20 means this 0xFF starts no frame, so it
                            // is discarded.
                            arrayList.remove(0);
                        }
                    } else {
                        arrayList.remove(0);
                    }
                }
            }
            sendEvent(new Pair("type", "data"), new Pair("bytes", value));
        }
    }

    public final void stopScan() {
        // Scanner and callback are detached before stopScan, so a repeat call only cancels the
        // timeout and resends the inactive event.
        this.handler.removeCallbacks(this.scanTimeout);
        BluetoothLeScanner bluetoothLeScanner = this.scanner;
        BleScanCallback bleScanCallback = this.scanCallback;
        this.scanner = null;
        this.scanCallback = null;
        if (bleScanCallback != null) {
            Throwable errorMsg = null;
            if (bluetoothLeScanner != null) {
                try {
                    // Any exception from stopScan is logged as a warning rather than thrown, and
                    // the inactive event is still sent.
                    bluetoothLeScanner.stopScan(bleScanCallback);
                } catch (Throwable th) {
                    errorMsg = th;
                }
            }
            if (errorMsg != null) {
                logDiagnostic("停止扫描：" + errorMsg.getMessage(), "SCAN_STOP", "warning");
            }
        }
        sendEvent(new Pair("type", "scan"), new Pair("active", Boolean.FALSE));
    }

    public final void abortOperation(String reason, String log) {
        // Cancels only the stage timeout; the GATT link and connectTimeout are left alone, and the
        // stage returns to READY.
        this.handler.removeCallbacks(this.stageTimeout);
        logDiagnostic(log, reason, "warning");
        MethodChannel.Result operationCallback = this.resultCallback;
        this.resultCallback = null;
        this.operation = "";
        this.stage = "READY";
        if (operationCallback != null) {
            operationCallback.error(reason, log, null);
        }
    }

    public final void fail(String str, String str2, boolean z) {
        // Both timeouts are removed first so neither fires into the retry or after the failure has
        // been reported.
        this.handler.removeCallbacks(this.stageTimeout);
        this.handler.removeCallbacks(this.connectTimeout);
        // Captured before closeGatt or the retry change the stage, so every report names the stage
        // that actually failed.
        String str4 = this.stage;
        if (Objects.equals(this.operation, "connect")) {
            // Only connect failures add a per-attempt record of the MTU plan and its results to
            // attemptFailures.
            Pair[] pairArr = new Pair[11];
            pairArr[0] = new Pair("attempt", Integer.valueOf(this.attempt));
            pairArr[1] = new Pair("stage", str4);
            pairArr[2] = new Pair("code", str);
            pairArr[3] = new Pair("message", str2);
            pairArr[4] = new Pair("elapsedMs", SystemClock.elapsedRealtime() - this.connectStartMs);
            pairArr[5] = new Pair("defaultMtuCompatibility", Boolean.valueOf(this.defaultMtuCompatibility));
            pairArr[6] = new Pair("requestedMtu", Integer.valueOf(this.requestedMtu));
            pairArr[7] = new Pair("mtuRequestAccepted", Boolean.valueOf(this.mtuRequestAccepted));
            pairArr[8] = new Pair("mtuVerified", Boolean.valueOf(this.mtuVerified));
            pairArr[9] = new Pair("mtu", Integer.valueOf(this.mtu));
            pairArr[10] = new Pair("services", this.services);
            Map mapOf2 = MapsKt.mapOf(pairArr);
            this.attemptFailures.add(mapOf2);
        }
        // Saved before any retry, so lastFailure holds the latest failure even when the retry then
        // succeeds.
        saveFailure(str, str2);
        // Retry needs a connect operation, a retryable failure and attempt 1; resultCallback and
        // operation are kept so the retry completes the same host call. GATT_NULL on attempt 1
        // retries, while PERMISSION, or any failure on attempt 2, reaches the error below.
        if (Objects.equals(this.operation, "connect") && z && this.attempt < 2) {
            closeGatt();
            this.stage = "RETRY";
            this.stageStartMs = SystemClock.elapsedRealtime();
            logDiagnostic("连接失败，释放 GATT 后重试一次（第 2/2 次）", str, "warning");
            // The task runs after 900 ms and carries the current generation, which reset() would
            // change.
            this.handler.postDelayed(new SystemUiTask(this.generation, this, 1), 900L);
            return;
        }
        // The callback is taken and cleared before closeGatt and error(), so a failure raised
        // during teardown or by the callback cannot complete the same operation twice.
        MethodChannel.Result operationCallback = this.resultCallback;
        this.resultCallback = null;
        this.operation = "";
        closeGatt();
        this.stage = "FAILED";
        // The error details carry the failing stage, the attempt count, the MTU reached and the
        // code, and the message repeats stage and attempt as text.
        Pair[] pairArr2 = new Pair[4];
        pairArr2[0] = new Pair("stage", str4);
        pairArr2[1] = new Pair("attempt", Integer.valueOf(this.attempt));
        pairArr2[2] = new Pair("mtu", Integer.valueOf(this.mtu));
        pairArr2[3] = new Pair("code", str);
        Map mapOf3 = MapsKt.mapOf(pairArr2);
        if (operationCallback != null) {
            operationCallback.error(str, str2 + "；阶段 " + str4 + "，第 " + this.attempt + "/2 次", mapOf3);
        }
        // The error event is sent even when no host call is waiting, so event listeners still see
        // the failure.
        Pair[] pairArr3 = new Pair[4];
        pairArr3[0] = new Pair("type", "error");
        pairArr3[1] = new Pair("message", "[" + str + "] " + str2);
        pairArr3[2] = new Pair("code", str);
        pairArr3[3] = new Pair("stage", str4);
        sendEvent(pairArr3);
    }

    public final void reset() {
        // Incrementing makes any generation captured earlier, such as the one fail() passes to its
        // retry task, differ from the current one.
        this.generation++;
        this.handler.removeCallbacks(this.stageTimeout);
        this.handler.removeCallbacks(this.connectTimeout);
        MethodChannel.Result operationCallback = this.resultCallback;
        this.resultCallback = null;
        this.operation = "";
        if (operationCallback != null) {
            // A waiting call is completed with CANCELLED before the link is closed.
            operationCallback.error("CANCELLED", "连接或操作已取消", null);
        }
        closeGatt();
        this.stage = "IDLE";
    }

    public final void closeGatt() {
        // The clock monitor is changed while holding its own lock, matching any code that
        // synchronizes on the same object; its recent ticks and last write time are cleared.
        ClockMonitor clockMonitor = this.clockMonitor;
        synchronized (clockMonitor) {
            clockMonitor.suspended = true;
            clockMonitor.recentTicks.clear();
            clockMonitor.lastWriteMs = null;
        }
        this.transportConfirmed = false;
        this.highPriorityAccepted = false;
        this.ready = false;
        this.writeCharacteristic = null;
        this.notifyCharacteristic = null;
        BluetoothGatt bluetoothGatt = this.gatt;
        // this.gatt is cleared before disconnect and close, so callbacks comparing their gatt with
        // this.gatt treat the old link as stale.
        this.gatt = null;
        if (bluetoothGatt != null) {
            // disconnect and close are guarded separately, so a throwing disconnect still lets
            // close release the handle.
            try {
                bluetoothGatt.disconnect();
            } catch (Throwable th) {
                // ignored while tearing the connection down
            }
        }
        if (bluetoothGatt != null) {
            try {
                bluetoothGatt.close();
            } catch (Throwable th2) {
                // ignored while tearing the connection down
            }
        }
        // The not-ready event is sent on every call, even when no link was open.
        sendEvent(new Pair("type", "connection"), new Pair("ready", Boolean.FALSE));
    }

    public final void sendEvent(Pair... pairs) {
        // Every event reaches reporter as a map built from the given pairs in order.
        this.reporter.invoke(MapsKt.mapOf(pairs));
    }

    public final void recordHostException(String str, Exception exc) {
        // The stack trace is kept in lastTrace for later snapshots, and the code gets a HOST_
        // prefix, e.g. "start" becomes HOST_start.
        String stackTraceString = Log.getStackTraceString(exc);
        this.lastTrace = stackTraceString;
        saveFailure("HOST_".concat(str), exc.getClass().getSimpleName() + ": " + exc.getMessage());
    }

    public final void saveFailure(String code, String message) {
        // Logged first so the trace inside the snapshot already contains this failure.
        logDiagnostic(message, code, "error");
        SharedPreferences.Editor editor = this.prefs.edit();
        Map snapshot = buildDiagnosticsSnapshot();
        Pair[] pairArr = new Pair[3];
        pairArr[0] = new Pair("code", code);
        pairArr[1] = new Pair("message", message);
        pairArr[2] = new Pair("time", Long.valueOf(System.currentTimeMillis()));
        Map failure = MapsKt.mapOf(pairArr);
        // code, message and time are put after the snapshot, so they win over any snapshot key of
        // the same name.
        LinkedHashMap merged = new LinkedHashMap(snapshot);
        merged.putAll(failure);
        // apply() writes asynchronously, and each call replaces the single lastFailure value.
        editor.putString("lastFailure", new JSONObject(merged).toString()).apply();
    }

    public final JSONObject getExitInfoJson() throws JSONException {
        // ApplicationExitInfo exists from API 30; earlier releases return null.
        if (Build.VERSION.SDK_INT >= 30) {
            PulseApplication pulseApplication = this.appContext;
            ActivityManager activityManager = pulseApplication.getSystemService(ActivityManager.class);
            if (activityManager != null) {
                try {
                    List<ApplicationExitInfo> listHistoricalExitReasons = ExitReasons.historicalExitReasons(activityManager, pulseApplication.getPackageName());
                    // Returns the first record for the app's main process with its timestamp and
                    // reason code; null when none matches or the lookup throws a RuntimeException.
                    for (ApplicationExitInfo applicationExitInfo : listHistoricalExitReasons) {
                        if (Objects.equals(applicationExitInfo.getProcessName(), pulseApplication.getApplicationInfo().processName)) {
                            return new JSONObject().put("timestampMs", applicationExitInfo.getTimestamp()).put("reasonCode", applicationExitInfo.getReason());
                        }
                    }
                    return null;
                } catch (RuntimeException unused) {
                }
            }
        }
        return null;
    }

    public final Map buildDiagnosticsSnapshot() {
        try {
            PulseApplication pulseApplication = this.appContext;
            PackageInfo packageInfo = pulseApplication.getPackageManager().getPackageInfo(pulseApplication.getPackageName(), 0);
            Pair[] pairArr = new Pair[31];
            pairArr[0] = new Pair("manufacturer", Build.MANUFACTURER);
            pairArr[1] = new Pair("model", Build.MODEL);
            pairArr[2] = new Pair("androidRelease", Build.VERSION.RELEASE);
            pairArr[3] = new Pair("sdk", Integer.valueOf(Build.VERSION.SDK_INT));
            pairArr[4] = new Pair("rom", Build.FINGERPRINT);
            pairArr[5] = new Pair("securityPatch", Build.VERSION.SECURITY_PATCH);
            String[] strArr = Build.SUPPORTED_ABIS;
            pairArr[6] = new Pair("abis", ArraysKt.asList(strArr));
            String str = packageInfo.versionName;
            if (str == null) {
                str = "unknown";
            }
            pairArr[7] = new Pair("appVersion", str);
            // getLongVersionCode exists from API 28; older releases use the int versionCode
            // widened to long.
            pairArr[8] = new Pair("appBuild", Build.VERSION.SDK_INT >= 28 ? Long.valueOf(packageInfo.getLongVersionCode()) : Long.valueOf(packageInfo.versionCode));
            Object obj;
            try {
                // Adapter and location reads are each guarded, so a SecurityException or a missing
                // service reports false instead of losing the snapshot.
                BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
                obj = Boolean.valueOf(bluetoothAdapter != null && bluetoothAdapter.isEnabled());
            } catch (Throwable th) {
                obj = Boolean.FALSE;
            }
            pairArr[9] = new Pair("bluetoothEnabled", obj);
            Object obj2;
            try {
                obj2 = Boolean.valueOf(isLocationEnabled());
            } catch (Throwable th2) {
                obj2 = Boolean.FALSE;
            }
            pairArr[10] = new Pair("locationEnabled", obj2);
            String scanPermission;
            // Scan and connect permissions are checked by the API 31 Bluetooth names, or before
            // that by fine location and BLUETOOTH; 0 is PERMISSION_GRANTED.
            if (Build.VERSION.SDK_INT >= 31) {
                scanPermission = "android.permission.BLUETOOTH_SCAN";
            } else {
                scanPermission = "android.permission.ACCESS_FINE_LOCATION";
            }
            boolean z = pulseApplication.checkSelfPermission(scanPermission) == 0;
            pairArr[11] =
                    new Pair(
                            "permissions",
                            MapsKt.mapOf(
                                    new Pair("scan", Boolean.valueOf(z)),
                                    new Pair(
                                            "connect",
                                            Boolean.valueOf(
                                                    pulseApplication.checkSelfPermission(
                                                                    Build.VERSION.SDK_INT >= 31
                                                                            ? "android.permission.BLUETOOTH_CONNECT"
                                                                            : "android.permission.BLUETOOTH")
                                                            == 0))));
            pairArr[12] = new Pair("target", this.targetAddress);
            pairArr[13] = new Pair("stage", this.stage);
            pairArr[14] = new Pair("attempt", Integer.valueOf(this.attempt));
            pairArr[15] = new Pair("ready", Boolean.valueOf(this.ready));
            pairArr[16] = new Pair("mtu", Integer.valueOf(this.mtu));
            pairArr[17] = new Pair("mtuVerified", Boolean.valueOf(this.mtuVerified));
            pairArr[18] = new Pair("writeWithoutResponse", Boolean.valueOf(this.writeWithoutResponse));
            pairArr[19] = new Pair("mtuBeforeDiscovery", Boolean.valueOf(this.mtuBeforeDiscovery));
            pairArr[20] = new Pair("requestedMtu", Integer.valueOf(this.requestedMtu));
            pairArr[21] = new Pair("defaultMtuCompatibility", Boolean.valueOf(this.defaultMtuCompatibility));
            pairArr[22] = new Pair("zeroProbeProven", Boolean.valueOf(this.zeroProbe.ready));
            Integer num = this.zeroProbe.channel;
            // A probe with no channel yet reports 0.
            pairArr[23] = new Pair("zeroProbeSequence", Integer.valueOf(num != null ? num.intValue() : 0));
            pairArr[24] = new Pair("maxWriteMs", Long.valueOf(this.maxWriteMs));
            pairArr[25] = new Pair("mtuRequestAccepted", Boolean.valueOf(this.mtuRequestAccepted));
            pairArr[26] = new Pair("services", this.services);
            // Lists are copied with toList so the snapshot does not change as logging continues.
            pairArr[27] = new Pair("attemptFailures", CollectionsKt.toList(this.attemptFailures));
            pairArr[28] = new Pair("clock", this.clockMonitor.diagnostics(SystemClock.elapsedRealtime()));
            pairArr[29] = new Pair("exception", this.lastTrace);
            pairArr[30] = new Pair("trace", CollectionsKt.toList(this.diagnosticsLog));
            return MapsKt.mapOf(pairArr);
        } catch (Throwable throwable) {
            // Any failure, such as NameNotFoundException from getPackageInfo, is rethrown
            // unchanged without being declared.
            throw BleManager.<RuntimeException>sneakyThrow(throwable);
        }
    }

    // rethrows checked exceptions (e.g. from getPackageInfo) without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable leaves as-is, and the
        // RuntimeException return type lets callers write throw.
        throw (T) thrown;
    }
}
