// Stand-in for AndroidX DataStore's edit block: wraps one action for a preference store to run.
package tasks;

import android.content.SharedPreferences;

public final class PreferenceEdit {

    public final SetValueAction<?> action;

    /** The second argument is not used (callers pass null). */
    public PreferenceEdit(SetValueAction<?> action, Object unused) {
        this.action = action;
    }

    public void run(SharedPreferences.Editor editor) {
        action.applyTo(editor);
    }
}
