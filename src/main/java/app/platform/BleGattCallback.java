/*
 * Receives Android GATT callbacks and re-posts each one as a Runnable on the owner BleManager's
 * handler, so the GATT handling code runs on that handler's thread rather than the thread Android
 * calls back on. Characteristic values are cloned before posting, so later changes to the
 * characteristic or the caller's array cannot alter bytes already queued. Each task class takes a
 * trailing int that picks the branch it runs, and this class fixes which callback maps to which
 * task and kind.
 */
package app.platform;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import app.ble.gatt.GattTask;
import kotlin.jvm.internal.Intrinsics;

public final class BleGattCallback extends BluetoothGattCallback {

    public final BleManager owner;

    public BleGattCallback(BleManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
        Intrinsics.checkNotNullParameter(g, "g");
        Intrinsics.checkNotNullParameter(ch, "c");
        byte[] raw = ch.getValue();
        // The deprecated overload reads the value from the characteristic itself; a null value
        // means the notification is dropped entirely and nothing is posted.
        byte[] safeCopy = raw != null ? (byte[]) raw.clone() : null;
        if (safeCopy != null) {
            this.owner.handler.post(new CharacteristicTask(g, this.owner, ch, safeCopy, 0));
        }
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
        Intrinsics.checkNotNullParameter(g, "g");
        Intrinsics.checkNotNullParameter(ch, "c");
        byte[] raw = ch.getValue();
        byte[] safeCopy = raw != null ? (byte[]) raw.clone() : null;
        // Unlike the notification path, a read with a null value is still posted with an empty
        // array, so the read status always reaches the handler and the task never sees a null
        // value.
        if (safeCopy == null) {
            safeCopy = new byte[0];
        }
        this.owner.handler.post(new GattCharacteristicTask(this.owner, g, ch, safeCopy, status, 0));
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
        Intrinsics.checkNotNullParameter(g, "g");
        Intrinsics.checkNotNullParameter(ch, "c");
        this.owner.handler.post(new GattCallbackTask(this.owner, g, ch, status, 0));
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        Intrinsics.checkNotNullParameter(g, "g");
        this.owner.handler.post(new ConnectionStateTask(this.owner, g, status, newState, 1));
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor desc, int status) {
        Intrinsics.checkNotNullParameter(g, "g");
        Intrinsics.checkNotNullParameter(desc, "descriptor");
        this.owner.handler.post(new GattCallbackTask(this.owner, g, desc, status, 1));
    }

    @Override
    public final void onMtuChanged(BluetoothGatt g, int mtu, int status) {
        Intrinsics.checkNotNullParameter(g, "g");
        this.owner.handler.post(new ConnectionStateTask(this.owner, g, mtu, status, 0));
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt g, int status) {
        Intrinsics.checkNotNullParameter(g, "g");
        // Service discovery is GattTask kind 1; BleScanCallback reuses GattTask with kind 2 for
        // scan failures.
        this.owner.handler.post(new GattTask(this.owner, g, status, 1));
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
        Intrinsics.checkNotNullParameter(g, "g");
        Intrinsics.checkNotNullParameter(ch, "c");
        Intrinsics.checkNotNullParameter(value, "value");
        // The array is cloned because it is owned by the caller and the task only runs later on
        // the handler.
        byte[] valueCopy = (byte[]) value.clone();
        this.owner.handler.post(new CharacteristicTask(g, this.owner, ch, valueCopy, 1));
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value, int status) {
        Intrinsics.checkNotNullParameter(g, "g");
        Intrinsics.checkNotNullParameter(ch, "c");
        Intrinsics.checkNotNullParameter(value, "value");
        byte[] valueCopy = (byte[]) value.clone();
        this.owner.handler.post(new GattCharacteristicTask(this.owner, g, ch, valueCopy, status, 1));
    }
}
