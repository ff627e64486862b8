// Stand-in for the Flutter shared_preferences plugin's typed set actions: writes one value under a key.
package tasks;

import android.content.SharedPreferences;

public abstract class SetValueAction<T> {

    public final PreferenceKey key;
    public final T value;

    /** The third argument is not used (callers pass null). */
    protected SetValueAction(PreferenceKey key, T value, Object unused) {
        this.key = key;
        this.value = value;
    }

    public abstract void applyTo(SharedPreferences.Editor editor);
}
