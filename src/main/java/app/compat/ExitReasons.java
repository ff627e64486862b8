package app.compat;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;

import java.util.List;

/**
 * API 30 call kept apart so older devices never load ApplicationExitInfo.
 */
public final class ExitReasons {
    /** All recorded exit reasons of the package, newest first. */
    public static List<ApplicationExitInfo> historicalExitReasons(ActivityManager manager, String packageName) {
        return manager.getHistoricalProcessExitReasons(packageName, 0, 0);
    }
}
