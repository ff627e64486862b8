/*
 * Switches the controller between running and stopped clock modes and sets the BLE connection
 * priority to match. It first cancels any pending clock tick and scheduled future. When stopping,
 * it also shuts the scheduler down and zeroes the gap counters. It then saves diagnostics tagged
 * running or stopped and schedules the next clock tick.
 */
package app.platform;

import android.bluetooth.BluetoothGatt;

public final class ConnectionPriorityTask implements Runnable {
    public final PulseController controller;
    public final boolean isRunning;
    public final boolean highPriority;

    public ConnectionPriorityTask(PulseController c, boolean isRunning, boolean highPriority) {
        this.controller = c;
        this.isRunning = isRunning;
        this.highPriority = highPriority;
    }

    @Override public final void run() {
        PulseController c = controller;
        // Cancels both the handler-posted tick and the scheduler future so no old tick fires after
        // the mode change; scheduleClockTick at the end sets up the new one.
        c.bleHandler.removeCallbacks(c.clockTick);
        if (c.scheduledFuture != null) {
            c.scheduledFuture.cancel(false);
        }
        c.scheduledFuture = null;
        if (!isRunning) {
            if (c.scheduler != null) {
                c.scheduler.shutdownNow();
            }
            c.scheduler = null;
            c.lastTickMs = c.sleepGapMs = c.pumpGapMs = 0;
        }
        BluetoothGatt g = c.bleController.gatt;
        // Requests a change only when the link is ready and the requested level differs from the
        // current highPriorityAccepted flag.
        if (g != null && c.bleController.ready && (c.bleController.highPriorityAccepted ? 1 : 0) != (highPriority ? 1 : 0)) {
            Object result;
            try {
                result = g.requestConnectionPriority(highPriority ? BluetoothGatt.CONNECTION_PRIORITY_HIGH :
                    BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
            } catch (Throwable error) {
                result = kotlin.ResultKt.createFailure(error);
            }
            // Counts as accepted only when the call did not throw, returned true and high priority
            // was asked for. A balanced request therefore always leaves the flag false.
            c.bleController.highPriorityAccepted = !(result instanceof kotlin.Result.Failure) && (Boolean) result && highPriority;
            BleManager.logInfo$default(c.bleController, "实时连接优先级请求：播放=" + highPriority + "，高优先级请求已受理=" + c.bleController.highPriorityAccepted,
                "CONNECTION_PRIORITY", 4);
        }
        c.saveDiagnostics(isRunning ? "running" : "stopped");
        c.scheduleClockTick();
    }
}
