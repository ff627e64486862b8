// Stand-in for Flutter's plugin registry (FlutterEngineConnectionRegistry): the engine's plugins
// and the activity they may be attached to.
package L;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;

public final class b_2 {
    /** Plugins by class. */
    public final HashMap<Class<?>, p0.b_2> b = new HashMap<>();
    public final p0.a_2 e;
    /** The activity-aware plugins among b. */
    public final HashMap<Class<?>, q0.a_2> f = new HashMap<>();
    public Activity activity;

    public b_2(p0.a_2 binding) {
        this.e = binding;
    }

    /** Detaches from the activity: activity-aware plugins are told, and the activity forgotten. */
    public void e() {
        if (activity == null) {
            return;
        }
        for (q0.a_2 plugin : new ArrayList<>(f.values())) {
            plugin.onDetachedFromActivity();
        }
        activity = null;
    }

    /** Whether an activity is attached. */
    public boolean f() {
        return activity != null;
    }
}
