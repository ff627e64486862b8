/*
 * Supplies the controller's current MainActivity on demand, returning null when no activity is
 * attached or any owner is still active.
 */
package app.platform;

import com.example.liquid_glass_app.MainActivity;

public final class ActivitySupplier implements kotlin.jvm.functions.Function0 {
    public final PulseController controller;

    public ActivitySupplier(PulseController controller) {
        this.controller = controller;
    }

    @Override public final Object invoke() {
        PulseController c = controller;
        MainActivity activity = c.activity;
        return activity != null && !c.hasActiveOwners() ? activity : null;
    }
}
