/*
 * Handles BleManager's delayed deadlines. Kind 0 fails the current operation with a stage-specific
 * code and message, but only while a result callback is pending. Kind 1 fails a connect that is
 * still running with CONNECT_DEADLINE. Other kinds stop the scan. A battery read that times out
 * goes through abortOperation instead of fail, and its message says the Bluetooth connection is
 * kept.
 */
package app.platform;

import android.os.SystemClock;

import java.util.Objects;

import app.ble.gatt.ErrorCodes;

public final class TimeoutTask implements Runnable {

    public final int kind;
    public final BleManager owner;

    public TimeoutTask(BleManager owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        String stageLabel;
        // 0: the current stage timed out, 1: the whole connect attempt timed out, otherwise stop scanning
        switch (this.kind) {
            case 0:
                BleManager bleManager = this.owner;
                // With no pending result callback the operation has already finished, so a late
                // timer does nothing.
                if (bleManager.resultCallback != null) {
                    if (Objects.equals(bleManager.operation, "battery")) {
                        bleManager.abortOperation("BATTERY_TIMEOUT", "电量读取超时，保留蓝牙连接");
                        break;
                    } else if (Objects.equals(bleManager.stage, "MTU")) {
                        // The MTU message gives the requested MTU, whether the system accepted the
                        // request, and whether the current mtu is confirmed or still the default.
                        // This tells a missing onMtuChanged apart from a refused request.
                        StringBuilder sb = new StringBuilder("MTU 请求 ");
                        sb.append(bleManager.requestedMtu);
                        sb.append("，系统接受=");
                        sb.append(bleManager.mtuRequestAccepted);
                        sb.append("，但未收到 onMtuChanged 回调；当前 ");
                        sb.append(bleManager.mtu);
                        sb.append(" 为");
                        sb.append(bleManager.mtuVerified ? "已确认值" : "默认值，尚未确认");
                        bleManager.fail("TIMEOUT_MTU", sb.toString(), true);
                        break;
                    } else {
                        // The code is built from the raw stage name, while the message uses a
                        // readable label from the switch below.
                        String code = ErrorCodes.concat("TIMEOUT_", bleManager.stage);
                        String stage = bleManager.stage;
                        switch (stage) {
                            case "SERVICES":
                                stageLabel = "发现服务";
                                break;
                            case "SUBSCRIBE":
                                stageLabel = "订阅设备通知";
                                break;
                            case "MTU":
                                stageLabel = "协商 MTU";
                                break;
                            case "LINK":
                                stageLabel = "建立蓝牙连接";
                                break;
                            case "WRITE":
                                stageLabel = "发送数据";
                                break;
                            // A stage without a label is shown by its own name.
                            default:
                                stageLabel = bleManager.stage;
                                break;
                        }
                        StringBuilder sb = new StringBuilder();
                        sb.append(stageLabel);
                        sb.append("超时（");
                        // The duration is measured from stageStartMs. For example, if the stage
                        // started at 10000 and the timer fires at 18000, the message ends in
                        // "(8000 ms)".
                        sb.append(SystemClock.elapsedRealtime() - bleManager.stageStartMs);
                        sb.append(" ms）");
                        bleManager.fail(code, sb.toString(), true);
                        break;
                    }
                }
                break;
            case 1:
                BleManager manager = this.owner;
                String str = manager.operation;
                // A connect that has already finished, or has been replaced by another operation,
                // is left alone.
                if (Objects.equals(str, "connect")) {
                    manager.fail("CONNECT_DEADLINE", "本次连接初始化超过 45 秒", true);
                    break;
                }
                break;
            default:
                this.owner.stopScan();
                break;
        }
    }
}
