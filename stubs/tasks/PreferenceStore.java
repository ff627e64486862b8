// Stand-in for AndroidX DataStore's preference store, kept in a SharedPreferences file.
package tasks;

import android.content.SharedPreferences;

public final class PreferenceStore {

    public final SharedPreferences preferences;

    public PreferenceStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /** Runs the edit's action and saves it before returning; false when the write failed. */
    public boolean edit(PreferenceEdit edit) {
        SharedPreferences.Editor editor = preferences.edit();
        edit.run(editor);
        return editor.commit();
    }
}
