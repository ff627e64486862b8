// Stand-in for the Flutter shared_preferences plugin's set-long action.
package tasks;

import android.content.SharedPreferences;

public final class SetLongAction extends SetValueAction<Long> {

    public SetLongAction(PreferenceKey key, long value, Object unused) {
        super(key, value, unused);
    }

    @Override
    public void applyTo(SharedPreferences.Editor editor) {
        editor.putLong(key.name, value);
    }
}
