// Stand-in for the Flutter shared_preferences plugin's per-context DataStore accessor.
package tasks;

import android.content.Context;

public final class ContextHelper {

    /** The SharedPreferences file behind every context's store. */
    private static final String FILE_NAME = "device_registry";

    private ContextHelper() {
    }

    /**
     * The store for this context. Android keeps one SharedPreferences per file, so every store
     * of a context sees the others' saved values.
     */
    public static PreferenceStore deviceRegistry(Context context) {
        return new PreferenceStore(context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE));
    }
}
