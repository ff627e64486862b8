// Stand-in for the Flutter shared_preferences plugin's set-bool action.
package tasks;

import android.content.SharedPreferences;

public final class SetFlagAction extends SetValueAction<Boolean> {

    public SetFlagAction(PreferenceKey key, boolean value, Object unused) {
        super(key, value, unused);
    }

    @Override
    public void applyTo(SharedPreferences.Editor editor) {
        editor.putBoolean(key.name, value);
    }
}
