/*
 * Runs a characteristic read result on BleManager's handler by passing it to
 * BleManager.onBatteryRead, and turns exceptions thrown there into failures on the owner. Kind 0
 * and every other kind run the same body. A SecurityException is reported as "PERMISSION" with
 * false as the last argument, using its message or a fixed fallback text when the message is null.
 * Any other Exception is reported as "ANDROID_EXCEPTION" with true, and in both cases the stack
 * trace is stored on the owner before fail is called.
 */
package app.platform;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

public final class GattCharacteristicTask implements Runnable {

    /**
     * Set by BleGattCallback: 0 for the deprecated read overload, 1 for the overload that receives
     * the value.
     */
    public final int kind;
    public final BleManager owner;
    public final BluetoothGatt gatt;
    public final BluetoothGattCharacteristic characteristic;
    /**
     * Already a private copy; BleGattCallback substitutes an empty array for a null value, so this
     * is never null.
     */
    public final byte[] value;
    public final int status;

    public GattCharacteristicTask(
            BleManager owner,
            BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic,
            byte[] value,
            int status,
            int kind
    ) {
        this.kind = kind;
        this.owner = owner;
        this.gatt = gatt;
        this.characteristic = characteristic;
        this.value = value;
        this.status = status;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                try {
                    BleManager.onBatteryRead(this.owner, this.gatt, this.characteristic, this.value, this.status);
                } catch (SecurityException se) {
                    String traceV = Log.getStackTraceString(se);
                    Intrinsics.checkNotNullExpressionValue(traceV, "getStackTraceString(...)");
                    this.owner.lastTrace = traceV;
                    String securityMessage = se.getMessage();
                    this.owner.fail(
                            "PERMISSION",
                            securityMessage != null
                                    ? securityMessage
                                    : "蓝牙权限被撤回",
                            false
                    );
                } catch (Exception ex) {
                    String traceV = Log.getStackTraceString(ex);
                    Intrinsics.checkNotNullExpressionValue(traceV, "getStackTraceString(...)");
                    this.owner.lastTrace = traceV;
                    // The message is the simple class name plus the exception message, e.g. an
                    // IllegalStateException with message "x" gives "IllegalStateException: x", and
                    // a null message gives "IllegalStateException: null".
                    this.owner.fail(
                            "ANDROID_EXCEPTION",
                            ex.getClass().getSimpleName() + ": " + ex.getMessage(),
                            true
                    );
                }
                return;
            default:
                try {
                    BleManager.onBatteryRead(this.owner, this.gatt, this.characteristic, this.value, this.status);
                } catch (SecurityException se) {
                    String traceV = Log.getStackTraceString(se);
                    Intrinsics.checkNotNullExpressionValue(traceV, "getStackTraceString(...)");
                    this.owner.lastTrace = traceV;
                    String securityMessage = se.getMessage();
                    this.owner.fail(
                            "PERMISSION",
                            securityMessage != null
                                    ? securityMessage
                                    : "蓝牙权限被撤回",
                            false
                    );
                } catch (Exception ex) {
                    String traceV = Log.getStackTraceString(ex);
                    Intrinsics.checkNotNullExpressionValue(traceV, "getStackTraceString(...)");
                    this.owner.lastTrace = traceV;
                    this.owner.fail(
                            "ANDROID_EXCEPTION",
                            ex.getClass().getSimpleName() + ": " + ex.getMessage(),
                            true
                    );
                }
        }
    }
}
