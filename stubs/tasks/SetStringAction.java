// Stand-in for the Flutter shared_preferences plugin's set-string action (used by Repository.updateString).
package tasks;

import android.content.SharedPreferences;

public final class SetStringAction extends SetValueAction<String> {

    public SetStringAction(PreferenceKey key, String value, Object unused) {
        super(key, value, unused);
    }

    @Override
    public void applyTo(SharedPreferences.Editor editor) {
        editor.putString(key.name, value);
    }
}
