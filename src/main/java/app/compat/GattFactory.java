package app.compat;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;

/**
 * API 26 Bluetooth calls kept apart so older devices never resolve them.
 */
public final class GattFactory {
    /** Opens an LE link (TRANSPORT_LE) without auto-connect, on the given PHY mask and handler. */
    public static BluetoothGatt connectLe(BluetoothDevice device, Context context, BluetoothGattCallback callback, int phyMask, Handler handler) {
        return device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE, phyMask, handler);
    }

    /** Scans on every PHY the adapter supports. */
    public static ScanSettings.Builder configure(ScanSettings.Builder builder) {
        return builder.setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED);
    }

    /** Reports extended (non-legacy) advertisements too. */
    public static ScanSettings.Builder enableExtended(ScanSettings.Builder builder) {
        return builder.setLegacy(false);
    }
}
