/*
 * Handles an uncaught exception by recording it as a JSON row with time, thread, exception type
 * and stack under lastCrash in the ble_diagnostics prefs. It then passes the crash to the previous
 * default handler or, when there is none, kills the process.
 */
package app.platform;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import com.example.liquid_glass_app.PulseApplication;

import org.json.JSONObject;

public final class CrashReporter implements Thread.UncaughtExceptionHandler {
    public final PulseApplication app;
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashReporter(PulseApplication app, Thread.UncaughtExceptionHandler defaultHandler) {
        this.app = app;
        this.defaultHandler = defaultHandler;
    }

    @Override public final void uncaughtException(Thread thread, Throwable throwable) {
        PulseApplication app = this.app;
        try {
            JSONObject row = new JSONObject().put("time", System.currentTimeMillis())
                .put("thread", thread.getName()).put("type", throwable.getClass().getName())
                .put("stack", Log.getStackTraceString(throwable));
            // commit() writes synchronously, so the row is stored before the handler below ends
            // the process.
            app.getSharedPreferences("ble_diagnostics", Context.MODE_PRIVATE)
                .edit().putString("lastCrash", row.toString()).commit();
        } catch (Throwable ignored) { }
        if (defaultHandler != null) defaultHandler.uncaughtException(thread, throwable);
        else {
            Process.killProcess(Process.myPid());
            System.exit(10);
        }
    }
}
