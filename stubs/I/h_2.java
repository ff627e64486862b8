// Stand-in for AndroidX DataStore's edit block: wraps one action for a preference store to run.
package I;

import android.content.SharedPreferences;

import tasks.SetValueAction;

public final class h_2 {

    public final SetValueAction<?> action;

    /** The second argument is not used (callers pass null). */
    public h_2(SetValueAction<?> action, Object unused) {
        this.action = action;
    }

    public void run(SharedPreferences.Editor editor) {
        action.applyTo(editor);
    }
}
