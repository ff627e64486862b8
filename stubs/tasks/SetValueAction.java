// Stand-in for the Flutter shared_preferences plugin's typed set actions: writes one value under a key.
package tasks;

import android.content.SharedPreferences;

import I.d_2;

public abstract class SetValueAction<T> {

    public final d_2 key;
    public final T value;

    /** The third argument is not used (callers pass null). */
    protected SetValueAction(d_2 key, T value, Object unused) {
        this.key = key;
        this.value = value;
    }

    public abstract void applyTo(SharedPreferences.Editor editor);
}
