/*
 * Runnable that carries one deferred piece of BLE work and picks its path from kind. It either
 * forwards a coded event to a holder's listener, turns a service-discovery result into session
 * state, or reports a scan failure. The discovery path snapshots services, characteristics and
 * descriptors into nested maps, checks the status and the required 180C/150A/150B characteristics,
 * and stores the write and notify characteristics and the write mode before handing off to
 * BleManager.continueSetup. Errors go through session.fail with a string code. The scan path
 * records the failure, emits an error event and stops scanning.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import kotlin.collections.MapsKt;
import app.platform.BleScanCallback;
import app.platform.BleManager;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

public final class GattTask implements Runnable {
    /** 0: forwards an event to the holder's listener; 1: handles service discovery; other: handles a scan failure. */
    public final int kind;
    /**
     * Holds an EventHolder when kind is 0 and a BleManager session otherwise.
     */
    public final Object target;
    public final int code;
    /**
     * Holds the event payload for kind 0, the BluetoothGatt for kind 1 and the BleScanCallback for
     * scan failures.
     */
    public final Object arg;

    /**
     * Always builds an event-forwarding task, because kind is fixed at 0.
     */
    public GattTask(EventHolder eventHolder, int code, Object arg) {
        this.kind = 0;
        this.target = eventHolder;
        this.code = code;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((EventListener) ((EventHolder) this.target).listener).onEvent(this.code, this.arg);
                return;
            case 1:
                BleManager session = (BleManager) this.target;
                BluetoothGatt gatt = (BluetoothGatt) this.arg;
                int status = this.code;
                try {
                    // Drops stale callbacks: it does nothing unless this gatt is the session's
                    // current one and the session is in the "connect" operation at the "SERVICES"
                    // stage; areEqual compares null-safely.
                    if (gatt == session.gatt && Intrinsics.areEqual(session.operation, "connect") && Intrinsics.areEqual(session.stage, "SERVICES")) {
                        List<BluetoothGattService> services = gatt.getServices();
                        Intrinsics.checkNotNullExpressionValue(services, "getServices(...)");
                        ArrayList serviceList = new ArrayList(services.size());
                        for (BluetoothGattService bluetoothGattService : services) {
                            String uuid = bluetoothGattService.getUuid().toString();
                            // Each service becomes {uuid, characteristics}, and each
                            // characteristic becomes {uuid, properties, descriptors}. For example,
                            // one characteristic with properties 0x18 and one descriptor yields
                            // {uuid=…, characteristics=[{uuid=…, properties=24,
                            // descriptors=[…]}]}.
                            Pair[] serviceEntries = new Pair[2];
                            serviceEntries[0] = new Pair("uuid", uuid);
                            List<BluetoothGattCharacteristic> characteristics = bluetoothGattService.getCharacteristics();
                            Intrinsics.checkNotNullExpressionValue(characteristics, "getCharacteristics(...)");
                            ArrayList characteristicList = new ArrayList(characteristics.size());
                            for (BluetoothGattCharacteristic bluetoothGattCharacteristic : characteristics) {
                                String characteristicUuid = bluetoothGattCharacteristic.getUuid().toString();
                                Pair[] characteristicEntries = new Pair[3];
                                characteristicEntries[0] = new Pair("uuid", characteristicUuid);
                                characteristicEntries[1] = new Pair("properties", bluetoothGattCharacteristic.getProperties());
                                List<BluetoothGattDescriptor> descriptors = bluetoothGattCharacteristic.getDescriptors();
                                Intrinsics.checkNotNullExpressionValue(descriptors, "getDescriptors(...)");
                                ArrayList descriptorList = new ArrayList(descriptors.size());
                                for (BluetoothGattDescriptor bluetoothGattDescriptor : descriptors) {
                                    descriptorList.add(bluetoothGattDescriptor.getUuid().toString());
                                }
                                characteristicEntries[2] = new Pair("descriptors", descriptorList);
                                characteristicList.add(MapsKt.mapOf(characteristicEntries));
                            }
                            serviceEntries[1] = new Pair("characteristics", characteristicList);
                            serviceList.add(MapsKt.mapOf(serviceEntries));
                        }
                        // The snapshot is stored before the status check, so a failed discovery
                        // still leaves whatever services were reported.
                        session.services = serviceList;
                        BleManager.logInfo$default(session, "\u53d1\u73b0 " + gatt.getServices().size() + " \u4e2a\u670d\u52a1\uff0cstatus=" + status, null, 6);
                        // Status 0 is GATT_SUCCESS; any other value fails, for example status 133
                        // gives code "DISCOVERY_GATT_133".
                        if (status != 0) {
                            session.fail("DISCOVERY_GATT_" + status, "\u670d\u52a1\u53d1\u73b0\u5931\u8d25\uff1aGATT " + status, true);
                            return;
                        }
                        // getService and getCharacteristic return null when absent, so each lookup
                        // is guarded before use.
                        BluetoothGattService service = gatt.getService(BleManager.shortUuid("180c"));
                        BluetoothGattCharacteristic characteristic = service != null ? service.getCharacteristic(BleManager.shortUuid("150a")) : null;
                        BluetoothGattCharacteristic notifyCharacteristic = service != null ? service.getCharacteristic(BleManager.shortUuid("150b")) : null;
                        // Mask 12 is WRITE_NO_RESPONSE (0x04) or WRITE (0x08); mask 48 is NOTIFY
                        // (0x10) or INDICATE (0x20). The write characteristic needs at least one
                        // write bit and the notify one at least one of notify or indicate.
                        if (characteristic == null || notifyCharacteristic == null || (characteristic.getProperties() & 12) == 0 || (notifyCharacteristic.getProperties() & 48) == 0) {
                            session.fail("SERVICE_MISMATCH", "\u76ee\u6807\u8bbe\u5907\u7f3a\u5c11 180C / 150A / 150B \u6216\u5fc5\u8981\u5c5e\u6027\uff0c\u8bf7\u68c0\u67e5\u8bbe\u5907\u53ca\u56fa\u4ef6", false);
                            return;
                        }
                        session.writeCharacteristic = characteristic;
                        session.notifyCharacteristic = notifyCharacteristic;
                        // The check above guarantees at least one write bit, so properties 0x0C
                        // (WRITE bit 8 set) select response writes, while 0x04 alone selects
                        // writes without response.
                        boolean withoutResponse = (characteristic.getProperties() & 8) == 0;
                        session.writeWithoutResponse = withoutResponse;
                        BleManager.logInfo$default(session, "\u5199\u5165\u6a21\u5f0f=" + (withoutResponse ? "\u65e0\u54cd\u5e94\u5199\u5165" : "\u5e26\u54cd\u5e94\u5199\u5165") + "\uff0c\u53cd\u9988\u5c5e\u6027=" + notifyCharacteristic.getProperties(), null, 6);
                        // Both characteristics and the write mode are set first, because setup
                        // continues from this session state.
                        BleManager.continueSetup(session, gatt);
                        return;
                    }
                    return;
                } catch (SecurityException e) {
                    String stackTraceString = Log.getStackTraceString(e);
                    Intrinsics.checkNotNullExpressionValue(stackTraceString, "getStackTraceString(...)");
                    session.lastTrace = stackTraceString;
                    String message = e.getMessage();
                    if (message == null) {
                        message = "\u84dd\u7259\u6743\u9650\u88ab\u64a4\u56de";
                    }
                    session.fail("PERMISSION", message, false);
                    return;
                } catch (Exception e) {
                    String stackTraceString = Log.getStackTraceString(e);
                    Intrinsics.checkNotNullExpressionValue(stackTraceString, "getStackTraceString(...)");
                    session.lastTrace = stackTraceString;
                    // The message is the exception's simple class name plus its message, which
                    // prints "null" when the exception has none.
                    session.fail("ANDROID_EXCEPTION", e.getClass().getSimpleName() + ": " + e.getMessage(), true);
                    return;
                }
            default:
                BleManager scanSession = (BleManager) this.target;
                // Identity check, so only a failure from the session's current scan callback is
                // handled and one from a replaced callback is ignored.
                if (scanSession.scanCallback != ((BleScanCallback) this.arg)) {
                    return;
                }
                int errorCode = this.code;
                // Codes 2 (SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) and 6
                // (SCAN_FAILED_SCANNING_TOO_FREQUENTLY) get their own hints, and any other code
                // gets a generic one.
                String hint = errorCode != 2 ? errorCode != 6 ? "\u8bf7\u786e\u8ba4\u84dd\u7259\u548c\u9644\u8fd1\u8bbe\u5907\u6743\u9650" : "\u626b\u63cf\u8fc7\u4e8e\u9891\u7e41\uff0c\u8bf7\u7b49\u5f85 30 \u79d2\u540e\u91cd\u8bd5" : "\u7cfb\u7edf\u84dd\u7259\u6ce8\u518c\u5931\u8d25\uff0c\u8bf7\u5173\u95ed\u518d\u6253\u5f00\u84dd\u7259";
                scanSession.saveFailure(ErrorCodes.concat("SCAN_", errorCode), "\u626b\u63cf\u5931\u8d25\uff1a" + errorCode + "\uff0c" + hint);
                // The event message is built inline, for example "[SCAN_6] " followed by the hint
                // for code 6, while the code field comes from ErrorCodes.concat.
                scanSession.sendEvent(new Pair[]{new Pair("type", "error"), new Pair("message", "[SCAN_" + errorCode + "] " + hint), new Pair("code", ErrorCodes.concat("SCAN_", errorCode))});
                // Scanning stops only after the failure is saved and the error event is sent.
                scanSession.stopScan();
                return;
        }
    }

    /**
     * Takes kind from the caller. The target is always a BleManager, as the discovery and scan
     * paths expect.
     */
    public GattTask(BleManager session, Object arg, int code, int kind) {
        this.kind = kind;
        this.target = session;
        this.arg = arg;
        this.code = code;
    }
}
