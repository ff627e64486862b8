/*
 * Posted to BleManager's handler to run one connect step, chosen by kind. Kind 0 starts service
 * discovery, kind 1 starts or skips MTU negotiation, and any other kind ends the SETTLE stage.
 * Each step runs only if its gatt is still the manager's current one, operation is "connect" and
 * stage equals the step's stage. A delayed task left over after a failure, a new connection or a
 * stage change therefore does nothing. Steps 0 and 1 turn a false return or an exception into a
 * manager failure.
 */
package app.platform;

import android.bluetooth.BluetoothGatt;
import android.os.SystemClock;
import android.util.Log;

import java.util.Objects;

import kotlin.Pair;

public final class GattTask implements Runnable {

    public final BluetoothGatt gatt;
    public final BleManager owner;
    public final int kind;

    public GattTask(BluetoothGatt gatt, BleManager owner, int kind) {
        this.kind = kind;
        this.gatt = gatt;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                BleManager manager = this.owner;
                if (this.gatt == manager.gatt) {
                    String str = manager.operation;
                    if (Objects.equals(str, "connect")) {
                        String str2 = manager.stage;
                        if (Objects.equals(str2, "SERVICES")) {
                            try {
                                BluetoothGatt bluetoothGatt = this.gatt;
                                // The return value only says whether discovery started; the
                                // services arrive later through the gatt callback.
                                boolean discoverServices = bluetoothGatt.discoverServices();
                                BleManager.logInfo$default(manager, "discoverServices 返回 " + discoverServices, null, 6);
                                if (!discoverServices) {
                                    // A refused start fails at once instead of waiting for
                                    // TimeoutTask kind 0 to report a SERVICES timeout.
                                    manager.fail("DISCOVERY_NOT_STARTED", "服务发现未启动", true);
                                }
                            } catch (SecurityException exception) {
                                manager.lastTrace = Log.getStackTraceString(exception);
                                String message = exception.getMessage();
                                // A SecurityException means Bluetooth permission was lost; a fixed
                                // message replaces a null one.
                                if (message == null) {
                                    message = "蓝牙权限被撤回";
                                }
                                manager.fail("PERMISSION", message, false);
                            } catch (Exception exception2) {
                                manager.lastTrace = Log.getStackTraceString(exception2);
                                manager.fail("ANDROID_EXCEPTION", exception2.getClass().getSimpleName() + ": " + exception2.getMessage(), true);
                            }
                        }
                    }
                }
                break;
            }
            case 1: {
                BleManager manager = this.owner;
                if (this.gatt == manager.gatt) {
                    String str = manager.operation;
                    if (Objects.equals(str, "connect")) {
                        String str2 = manager.stage;
                        if (Objects.equals(str2, "MTU")) {
                            try {
                                boolean verified = manager.mtuVerified;
                                int mtu = manager.mtu;
                                // An MTU of at least 26 that is already confirmed needs no new
                                // request. For example, a verified 247 skips straight to discovery
                                // or notifications, by the same rule as ConnectionStateTask's MTU
                                // branch.
                                if (verified && mtu >= 26) {
                                    boolean before = manager.mtuBeforeDiscovery;
                                    if (before && manager.writeCharacteristic == null) {
                                        manager.discoverServices(this.gatt);
                                    } else {
                                        manager.enableNotifications(this.gatt);
                                    }
                                } else {
                                    BluetoothGatt bluetoothGatt = this.gatt;
                                    // true only means the request was accepted. The negotiated
                                    // value arrives in onMtuChanged, handled by
                                    // ConnectionStateTask kind 0.
                                    boolean requestMtu = bluetoothGatt.requestMtu(manager.requestedMtu);
                                    // Kept so that an MTU timeout in TimeoutTask can report
                                    // whether the system accepted the request.
                                    manager.mtuRequestAccepted = requestMtu;
                                    StringBuilder sb = new StringBuilder("requestMtu(");
                                    sb.append(manager.requestedMtu);
                                    sb.append(") 返回 ");
                                    sb.append(requestMtu);
                                    sb.append("；等待 onMtuChanged，时序=");
                                    sb.append(manager.mtuBeforeDiscovery ? "服务发现之前" : "服务发现之后");
                                    BleManager.logInfo$default(manager, sb.toString(), null, 6);
                                    // A rejected request fails at once with MTU_NOT_STARTED
                                    // instead of waiting for the MTU timeout.
                                    if (!manager.mtuRequestAccepted) {
                                        manager.fail("MTU_NOT_STARTED", "系统未启动 MTU=" + manager.requestedMtu + " 协商", true);
                                    }
                                }
                            } catch (SecurityException exception) {
                                manager.lastTrace = Log.getStackTraceString(exception);
                                String message = exception.getMessage();
                                if (message == null) {
                                    message = "蓝牙权限被撤回";
                                }
                                manager.fail("PERMISSION", message, false);
                            } catch (Exception exception2) {
                                manager.lastTrace = Log.getStackTraceString(exception2);
                                manager.fail("ANDROID_EXCEPTION", exception2.getClass().getSimpleName() + ": " + exception2.getMessage(), true);
                            }
                        }
                    }
                }
                break;
            }
            default: {
                BleManager manager = this.owner;
                if (this.gatt == manager.gatt) {
                    String str = manager.operation;
                    if (Objects.equals(str, "connect")) {
                        String str2 = manager.stage;
                        if (Objects.equals(str2, "SETTLE")) {
                            // ready is set before markReady and the event, so anything they
                            // trigger already sees the link as ready.
                            manager.ready = true;
                            // Measured from connectStartMs, so the logged time covers the whole
                            // connect attempt rather than the settle delay alone.
                            long elapsedRealtime = SystemClock.elapsedRealtime() - manager.connectStartMs;
                            StringBuilder sb = new StringBuilder("传输就绪，本次耗时 ");
                            sb.append(elapsedRealtime);
                            sb.append(" ms");
                            BleManager.logInfo$default(manager, sb.toString(), null, 6);
                            manager.markReady();
                            // Listeners receive type=connection and ready=true through sendEvent.
                            Pair[] arr = {
                                    new Pair("type", "connection"),
                                    new Pair("ready", Boolean.TRUE)
                            };
                            manager.sendEvent(arr);
                        }
                    }
                }
                break;
            }
        }
    }
}
