// Stand-in for the Flutter shared_preferences plugin's set-long action.
package tasks;

import android.content.SharedPreferences;

import I.d_2;

public final class SetLongAction extends SetValueAction<Long> {

    public SetLongAction(d_2 key, long value, Object unused) {
        super(key, value, unused);
    }

    @Override
    public void applyTo(SharedPreferences.Editor editor) {
        editor.putLong(key.name, value);
    }
}
