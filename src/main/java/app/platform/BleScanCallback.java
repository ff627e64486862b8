/*
 * Forwards BLE scan callbacks onto the owner BleManager's handler. Single results and batch
 * results both go to BleCommandTask, with kinds 1 and 2 respectively, and scan failures go to
 * GattTask kind 2 carrying the error code. The callbackType argument of onScanResult is not passed
 * on.
 */
package app.platform;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.List;

import app.ble.gatt.GattTask;
import kotlin.jvm.internal.Intrinsics;

public final class BleScanCallback extends ScanCallback {

    public final BleManager owner;

    public BleScanCallback(BleManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onBatchScanResults(List<ScanResult> results) {
        Intrinsics.checkNotNullParameter(results, "results");
        this.owner.handler.post(new BleCommandTask(this.owner, this, results, 2));
    }

    @Override
    public final void onScanFailed(int errorCode) {
        this.owner.handler.post(new GattTask(this.owner, this, errorCode, 2));
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        Intrinsics.checkNotNullParameter(result, "result");
        this.owner.handler.post(new BleCommandTask(this.owner, this, result, 1));
    }
}
