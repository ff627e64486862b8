package app.platform;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import operation.OperationCallback;

/**
 * Kinds 0 and 1 hand a characteristic value to the manager, and the default kind forwards an
 * error reply to a delegate. The fields are Object because their meaning depends on the kind.
 */
public final class CharacteristicTask implements Runnable {

    public final Object gatt;
    public final Object owner;
    public final Object characteristic;
    public final Object value;
    public final int kind;

    public CharacteristicTask(Object gatt, Object owner, Object characteristic, Object value, int kind) {
        this.kind = kind;
        this.gatt = gatt;
        this.owner = owner;
        this.characteristic = characteristic;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                BluetoothGatt g = (BluetoothGatt) this.gatt;
                BleManager o = (BleManager) this.owner;
                BluetoothGattCharacteristic c = (BluetoothGattCharacteristic) this.characteristic;
                byte[] v = (byte[]) this.value;
                // Values that arrive for a gatt that has since been replaced are dropped.
                if (g == o.gatt) {
                    o.handleNotification(c, v);
                }
                break;
            }
            // This does the same as kind 0.
            case 1: {
                BluetoothGatt g = (BluetoothGatt) this.gatt;
                BleManager o = (BleManager) this.owner;
                BluetoothGattCharacteristic c = (BluetoothGattCharacteristic) this.characteristic;
                byte[] v = (byte[]) this.value;
                if (g == o.gatt) {
                    o.handleNotification(c, v);
                }
                break;
            }
            default: {
                // For this kind, gatt holds the callback, owner and characteristic hold the error
                // code and message, and value is passed on unchanged as its details.
                OperationCallback o = (OperationCallback) this.gatt;
                String code = (String) this.owner;
                String message = (String) this.characteristic;
                o.delegate.error(code, message, this.value);
                break;
            }
        }
    }
}
