package com.example.liquid_glass_app;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.platform.BleCommandTask;
import app.platform.PulseController;

/**
 * The one screen: it hosts the engine, whose Dart side draws the UI, and keeps one controller in
 * PulseApplication.engine across activity instances.
 */
public final class MainActivity extends Activity {
    public static final int RESULT_NONE = 0;
    public static final int PICK_FILE = 4102;
    public static final int SCAN_PERMISSIONS = 4101;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public f0.j_2 pickResult;
    public f0.j_2 permissionResult;
    public PulseController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PulseApplication app = (PulseApplication) getApplication();
        if (app.engine == null) {
            app.engine = new PulseController(app, new j0.c_2(app));
        }
        controller = app.engine;
        controller.activity = this;
    }

    @Override
    protected void onStart() {
        super.onStart();
        controller.setActivityResumed(false);
    }

    @Override
    protected void onStop() {
        controller.setActivityResumed(true);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (controller.activity == this) {
            controller.activity = null;
        }
        controller.scheduleIdleStop(true);
        super.onDestroy();
    }

    /** Asks for what scanning and connecting need on this SDK; answers whether all are granted. */
    public void requestScanPermissions(f0.j_2 reply) {
        String[] permissions = Build.VERSION.SDK_INT >= 31
                ? new String[] {"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"}
                : new String[] {"android.permission.ACCESS_FINE_LOCATION"};
        boolean granted = true;
        for (String permission : permissions) {
            granted &= checkSelfPermission(permission) == 0;
        }
        if (granted) {
            reply.c(Boolean.TRUE);
            return;
        }
        // Android answers a second request at once with no results while a dialog is open, so
        // the earlier caller keeps its reply.
        if (permissionResult != null) {
            reply.b("BUSY", "正在请求权限", null);
            return;
        }
        permissionResult = reply;
        requestPermissions(permissions, SCAN_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        f0.j_2 reply = permissionResult;
        if (requestCode != SCAN_PERMISSIONS || reply == null) {
            return;
        }
        permissionResult = null;
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == 0;
        }
        reply.c(granted);
    }

    /** A picked document is read off the main thread; a cancelled pick answers null. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        f0.j_2 reply = pickResult;
        if (requestCode != PICK_FILE || reply == null) {
            return;
        }
        pickResult = null;
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            new Thread(new BleCommandTask(this, data.getData(), reply, 3), "MagicBird-File").start();
        } else {
            reply.c(null);
        }
    }
}
