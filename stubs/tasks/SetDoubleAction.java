// Stand-in for the Flutter shared_preferences plugin's set-double action.
package tasks;

import android.content.SharedPreferences;

public final class SetDoubleAction extends SetValueAction<Double> {

    public SetDoubleAction(PreferenceKey key, double value, Object unused) {
        super(key, value, unused);
    }

    /** SharedPreferences has no double, so the value is kept exactly as its IEEE bits in a long. */
    @Override
    public void applyTo(SharedPreferences.Editor editor) {
        editor.putLong(key.name, Double.doubleToRawLongBits(value));
    }
}
