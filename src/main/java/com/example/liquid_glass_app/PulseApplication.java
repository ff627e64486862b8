/*
 * Marks diagnostic records left unfinished by the previous process, then installs the crash
 * reporter. A stored output clock record still enabled is tagged interruptedBeforeShutdown. A
 * background mic record still in_progress becomes interrupted with reason unfinished_interval.
 * Both repairs run before the crash handler is installed.
 */
package com.example.liquid_glass_app;

import kotlin.jvm.internal.Intrinsics;

import kotlin.ResultKt;

import android.app.Application;
import android.content.SharedPreferences;

import app.platform.CrashReporter;
import app.platform.PulseController;

import org.json.JSONObject;

public final class PulseApplication extends Application {
    public static final int DEFAULT_FLAG = 0;

    /**
     * The controller that currently holds the Flutter engine; EngineTask clears it when it
     * releases that controller.
     */
    public PulseController engine;

    @Override public final void onCreate() {
        super.onCreate();
        try {
            SharedPreferences prefs = getSharedPreferences("ble_diagnostics", MODE_PRIVATE);
            String outputClock = prefs.getString("lastOutputClock", null);
            if (outputClock != null) {
                JSONObject row = new JSONObject(outputClock);
                if (row.optBoolean("enabled")) {
                    prefs.edit()
                        .putString(
                            "lastOutputClock",
                            row.put("interruptedBeforeShutdown", true).toString()
                        )
                        .apply();
                }
            }
        } catch (Throwable throwable) { ResultKt.createFailure(throwable); }
        try {
            SharedPreferences prefs = getSharedPreferences("ble_diagnostics", MODE_PRIVATE);
            String backgroundMic = prefs.getString("lastBackgroundMic", null);
            if (backgroundMic != null) {
                JSONObject row = new JSONObject(backgroundMic);
                if (Intrinsics.areEqual(row.optString("outcome"), "in_progress")) {
                    prefs.edit()
                        .putString(
                            "lastBackgroundMic",
                            row.put("outcome", "interrupted")
                                .put("reason", "unfinished_interval")
                                .toString()
                        )
                        .apply();
                }
            }
        } catch (Throwable throwable) { ResultKt.createFailure(throwable); }
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The previous default handler is kept so CrashReporter can pass crashes on to it after
        // recording them.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, previous));
    }
}
