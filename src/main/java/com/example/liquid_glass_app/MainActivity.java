package com.example.liquid_glass_app;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.platform.BleCommandTask;
import app.platform.PulseController;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/**
 * The one screen: it hosts the engine, whose Dart side draws the UI, and keeps one controller in
 * PulseApplication.engine across activity instances.
 */
public final class MainActivity extends Activity {
    public static final int PICK_FILE = 4102;
    public static final int SCAN_PERMISSIONS = 4101;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public MethodChannel.Result pickResult;
    public MethodChannel.Result permissionResult;
    public PulseController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PulseApplication app = (PulseApplication) getApplication();
        if (app.engine == null) {
            app.engine = new PulseController(app, new FlutterEngine(app));
        }
        controller = app.engine;
        controller.activity = this;
    }

    @Override
    protected void onStart() {
        super.onStart();
        controller.setActivityInBackground(false);
    }

    @Override
    protected void onStop() {
        controller.setActivityInBackground(true);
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
    public void requestScanPermissions(MethodChannel.Result reply) {
        String[] permissions = Build.VERSION.SDK_INT >= 31
                ? new String[] {"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"}
                : new String[] {"android.permission.ACCESS_FINE_LOCATION"};
        boolean granted = true;
        for (String permission : permissions) {
            granted &= checkSelfPermission(permission) == 0;
        }
        if (granted) {
            reply.success(Boolean.TRUE);
            return;
        }
        // Android answers a second request at once with no results while a dialog is open, so
        // the earlier caller keeps its reply.
        if (permissionResult != null) {
            reply.error("BUSY", "正在请求权限", null);
            return;
        }
        permissionResult = reply;
        requestPermissions(permissions, SCAN_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        MethodChannel.Result reply = permissionResult;
        if (requestCode != SCAN_PERMISSIONS || reply == null) {
            return;
        }
        permissionResult = null;
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == 0;
        }
        reply.success(granted);
    }

    /** A picked document is read off the main thread; a cancelled pick answers null. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MethodChannel.Result reply = pickResult;
        if (requestCode != PICK_FILE || reply == null) {
            return;
        }
        pickResult = null;
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            new Thread(new BleCommandTask(this, data.getData(), reply, 3), "MagicBird-File").start();
        } else {
            reply.success(null);
        }
    }
}
