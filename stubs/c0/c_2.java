// Stand-in for AndroidX core's ContextCompat.startForegroundService.
package c0;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class c_2 {

    private c_2() {
    }

    /** Starts the service as a foreground service from API 26, as a plain service before. */
    public static void z(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
