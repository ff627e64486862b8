/*
 * Carries one GATT callback into BleManager, chosen by kind. Kind 0 handles an MTU change, with
 * primary as the MTU and secondary as the status. Any other kind handles a connection state
 * change, with primary as the status and secondary as the new state. Both branches drop the event
 * unless it came from the manager's current gatt. They advance the connect sequence only while
 * operation is "connect" and stage matches. Any exception becomes a manager failure, with its
 * stack trace saved in lastTrace first.
 */
package app.platform;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.Objects;

public final class ConnectionStateTask implements Runnable {

    public final BleManager owner;
    public final BluetoothGatt gatt;
    public final int primary;
    public final int secondary;
    public final int kind;

    public ConnectionStateTask(BleManager owner, BluetoothGatt gatt, int primary, int secondary, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.gatt = gatt;
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                BleManager m = owner;
                int mtu = primary;
                int status = secondary;
                try {
                    // Callbacks from an earlier gatt object are ignored, so a closed link cannot
                    // disturb the current one.
                    if (gatt != m.gatt) return;
                    BleManager.logInfo$default(m, "MTU 回调 mtu=" + mtu + ", status=" + status, null, 6);
                    // A failed status leaves the earlier mtu and mtuVerified untouched.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        m.mtu = mtu;
                        m.mtuVerified = true;
                    }
                    if (Objects.equals(m.operation, "connect") && Objects.equals(m.stage, "MTU")) {
                        // A failed status fails the connect only when no MTU was verified before;
                        // if one was, the size check below decides instead.
                        if (status != BluetoothGatt.GATT_SUCCESS && !m.mtuVerified) {
                            m.fail("MTU_GATT_" + status, "MTU 协商失败：GATT " + status, true);
                        } else if (!m.mtuVerified || m.mtu < 26) {
                            m.fail("MTU_TOO_SMALL", "MTU=" + m.mtu + "，无法完整发送 23 字节协议帧（要求 ≥26）", false);
                        } else if (m.mtuBeforeDiscovery && m.writeCharacteristic == null) {
                            m.discoverServices(gatt);
                        } else {
                            m.enableNotifications(gatt);
                        }
                    }
                } catch (SecurityException e) {
                    m.lastTrace = Log.getStackTraceString(e);
                    String msg = e.getMessage();
                    // A SecurityException here means Bluetooth permission was lost; a fixed
                    // message replaces a null one.
                    if (msg == null) msg = "蓝牙权限被撤回";
                    m.fail("PERMISSION", msg, false);
                } catch (Exception e) {
                    m.lastTrace = Log.getStackTraceString(e);
                    m.fail("ANDROID_EXCEPTION", e.getClass().getSimpleName() + ": " + e.getMessage(), true);
                }
                break;
            }
            default: {
                BleManager m = owner;
                int status = primary;
                int state = secondary;
                try {
                    if (gatt != m.gatt) return;
                    BleManager.logInfo$default(m, "连接回调 status=" + status + ", state=" + state, "GATT_" + status, 4);
                    // A disconnect fails the connect even when its status is success.
                    if (status != BluetoothGatt.GATT_SUCCESS || state == BluetoothProfile.STATE_DISCONNECTED) {
                        m.fail("GATT_" + status, "蓝牙连接断开（GATT " + status + "，state " + state + "）", true);
                    } else if (state == BluetoothProfile.STATE_CONNECTED
                            && Objects.equals(m.operation, "connect")
                            && Objects.equals(m.stage, "LINK")) {
                        // The MTU-first plan hands over to continueSetup, and the other plan
                        // starts service discovery right away.
                        if (m.mtuBeforeDiscovery) {
                            BleManager.continueSetup(m, gatt);
                        } else {
                            m.discoverServices(gatt);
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
        }
    }
}
