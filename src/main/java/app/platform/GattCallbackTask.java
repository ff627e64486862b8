/*
 * Runs three unrelated jobs chosen by kind. Kind 0 handles a characteristic write callback: only
 * writes to the 150a characteristic on the current gatt count, and a failed status fails the
 * manager. An acknowledged write during a "write" operation updates the slowest-write time and
 * calls markReady. Kind 1 handles the descriptor write that subscribes to 150b during the
 * SUBSCRIBE stage and then moves to SETTLE. Kind 2 is built only by the second constructor. It
 * starts audio capture after the previous capture thread ends.
 */
package app.platform;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import channel.EventSink;

public final class GattCallbackTask implements Runnable {

    public final Object owner;
    public final Object payload;
    public final Object gatt;
    public final int status;
    public final int kind;

    public GattCallbackTask(BleManager owner, BluetoothGatt gatt, Parcelable payload, int status, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.gatt = gatt;
        this.payload = payload;
        this.status = status;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                BleManager o = (BleManager) owner;
                BluetoothGatt g = (BluetoothGatt) gatt;
                BluetoothGattCharacteristic c = (BluetoothGattCharacteristic) payload;
                int status = this.status;
                try {
                    if (g != o.gatt) return;
                    // Write callbacks for any other characteristic are ignored here.
                    if (!Objects.equals(c.getUuid(), BleManager.shortUuid("150a"))) return;
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        o.fail("WRITE_GATT_" + status, "蓝牙写入失败：GATT " + status, true);
                        return;
                    }
                    // Writes without response are not finished here; SystemUiTask kind 0 calls
                    // markReady for that case.
                    if (!o.writeWithoutResponse && Objects.equals(o.operation, "write")) {
                        long elapsed = SystemClock.elapsedRealtime() - o.writeStartMs;
                        // Keeps the slowest acknowledged write seen so far, measured from
                        // writeStartMs.
                        o.maxWriteMs = Math.max(o.maxWriteMs, elapsed);
                        // In default-MTU compatibility mode, before zeroProbe is ready, the log
                        // notes that the write callback alone is not enough and that a matching B1
                        // reply is still awaited.
                        if (o.defaultMtuCompatibility && !o.zeroProbe.ready) {
                            BleManager.logInfo$default(o, "带响应整帧写入回调成功，耗时 " + elapsed + " ms；仍须等待匹配 B1", "ZERO_PROBE_WRITE", 4);
                        }
                        o.markReady();
                    }
                } catch (SecurityException e) {
                    o.lastTrace = Log.getStackTraceString(e);
                    String msg = e.getMessage();
                    if (msg == null) msg = "蓝牙权限被撤回";
                    o.fail("PERMISSION", msg, false);
                } catch (Exception e) {
                    o.lastTrace = Log.getStackTraceString(e);
                    o.fail("ANDROID_EXCEPTION", e.getClass().getSimpleName() + ": " + e.getMessage(), true);
                }
                break;
            }
            case 1: {
                BleManager m = (BleManager) owner;
                BluetoothGatt gattRef = (BluetoothGatt) gatt;
                BluetoothGattDescriptor d = (BluetoothGattDescriptor) payload;
                int st = this.status;
                try {
                    // All four checks must hold. A descriptor on another characteristic, a late
                    // callback or a stale gatt is dropped silently.
                    if (gattRef == m.gatt && Objects.equals(m.operation, "connect") && Objects.equals(m.stage, "SUBSCRIBE") && Objects.equals(d.getCharacteristic().getUuid(), BleManager.shortUuid("150b"))) {
                        BleManager.logInfo$default(m, "反馈订阅回调 status=" + st, null, 6);
                        if (st != BluetoothGatt.GATT_SUCCESS) {
                            m.fail("CCCD_GATT_" + st, "反馈订阅失败：GATT " + st, true);
                        } else {
                            // SETTLE begins first. Then GattTask kind 2 runs 300 ms later and
                            // declares the link ready only if the stage is still SETTLE on the
                            // same gatt.
                            m.beginStage("SETTLE", "反馈订阅成功，等待链路稳定", 2000, true);
                            m.handler.postDelayed(new GattTask(gattRef, m, 2), 300);
                        }
                    }
                } catch (SecurityException e) {
                    m.lastTrace = Log.getStackTraceString(e);
                    String msg = e.getMessage();
                    if (msg == null) msg = "蓝牙权限被撤回";
                    m.fail("PERMISSION", msg, false);
                } catch (Exception e) {
                    m.lastTrace = Log.getStackTraceString(e);
                    m.fail("ANDROID_EXCEPTION", e.getClass().getSimpleName() + ": " + e.getMessage(), true);
                }
                break;
            }
            default:
                // wait for the previous capture thread, then start only if no newer request arrived
                Thread previous = (Thread) owner;
                AudioCaptureManager m = (AudioCaptureManager) gatt;
                EventSink r = (EventSink) payload;
                try {
                    if (previous != null) previous.join();
                    // status holds this request's number. For example, if requests 3 and 4 arrive,
                    // the task for 3 waits for the join, reads 4 and returns without recording.
                    int latest = ((AtomicInteger) m.sequence).get();
                    if (latest != this.status) return;
                    m.startRecording(this.status, r);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so the thread still reports it, and capture
                    // is not started.
                    Thread.currentThread().interrupt();
                }
                break;
        }
    }

    /**
     * Fixes kind 2 and reuses the shared fields: owner holds the previous thread, gatt the
     * AudioCaptureManager, status the request number and payload the event sink. A null previous
     * thread skips the join.
     */
    public GattCallbackTask(Thread previous, AudioCaptureManager m, int status, EventSink request) {
        this.kind = 2;
        this.owner = previous;
        this.gatt = m;
        this.status = status;
        this.payload = request;
    }
}
