/*
 * Flutter method-channel handler with two modes picked by the action code. Action 0 serves BLE
 * calls. The background method goes to setOutputActive, and permissions asks the current activity
 * for scan permissions. Every other method is posted to the BLE thread as a BleCommandTask. Any
 * other action supports only pickWaveJson, which opens the system document picker and parks the
 * pending result in activity.pickResult.
 */
package app.platform;

import android.content.Intent;
import android.os.Handler;

import com.example.liquid_glass_app.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class MethodCallRouter implements MethodChannel.MethodCallHandler {
    public final int action;
    public final PulseController controller;

    public MethodCallRouter(PulseController controller, int action) {
        this.controller = controller;
        this.action = action;
    }

    @Override public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (action) {
            case 0: {
                PulseController c = controller;
                Handler handler = c.bleHandler;
                String method = call.method;
                // Only exceptions thrown on this thread are caught here; failures inside a posted
                // BleCommandTask are not.
                try {
                    if (kotlin.jvm.internal.Intrinsics.areEqual(method, "background")) c.setOutputActive(call, result);
                    else if (kotlin.jvm.internal.Intrinsics.areEqual(method, "permissions")) {
                        MainActivity activity = c.activity;
                        if (activity != null) activity.requestScanPermissions(result);
                        else result.error("NO_ACTIVITY", "请返回应用后再操作", null);
                    } else handler.post(new BleCommandTask(c, call, result, 4));
                } catch (Exception error) {
                    // The exception is also posted to the BLE thread as a BleCommandTask with code
                    // 5, and the caller receives ANDROID_EXCEPTION with the method name.
                    handler.post(new BleCommandTask(c, call, error, 5));
                    result.error("ANDROID_EXCEPTION", method + ": " + error.getMessage(), null);
                }
                break;
            }
            default: {
                MainActivity activity = controller.activity;
                if (activity != null) {
                    // Methods other than pickWaveJson are not implemented, and a second pick while
                    // pickResult is set gets BUSY.
                    if (!kotlin.jvm.internal.Intrinsics.areEqual(call.method, "pickWaveJson")) result.notImplemented();
                    else if (activity.pickResult != null) result.error("BUSY", "正在选择文件", null);
                    else {
                        // Set before launching; it is cleared again if the launch throws, so a
                        // later pick is not refused as BUSY.
                        activity.pickResult = result;
                        try {
                            Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                            intent.addCategory("android.intent.category.OPENABLE");
                            intent.setType("*/*");
                            activity.startActivityForResult(intent, MainActivity.PICK_FILE);
                        } catch (Exception error) {
                            activity.pickResult = null;
                            String message = error.getMessage();
                            result.error("FILE", message == null ? "无法打开文件选择器" : message, null);
                        }
                    }
                } else result.error("NO_ACTIVITY", "请返回应用后再操作", null);
                break;
            }
        }
    }
}
