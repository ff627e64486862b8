/*
 * Kotlin one-argument callback whose behaviour is picked by the action code. Action 0 stores the
 * given map as JSON under lastBackgroundMic in the controller's prefs. Any other action posts the
 * map to the main handler inside a ResultPost with code 3.
 */
package app.platform;

import java.util.Map;

import org.json.JSONObject;

public final class ChannelHandler implements kotlin.jvm.functions.Function1 {
    public final int action;
    public final PulseController controller;

    public ChannelHandler(PulseController controller, int action) {
        this.controller = controller;
        this.action = action;
    }

    @Override public final Object invoke(Object o) {
        switch (action) {
            case 0: {
                Map value = (Map) o;
                try {
                    // apply() writes asynchronously, so the value may not yet be on disk when
                    // invoke returns.
                    controller.prefs.edit().putString("lastBackgroundMic",
                        new JSONObject(value).toString()).apply();
                } catch (Throwable error) {
                    // A failed JSON conversion or preference write is swallowed, and the callback
                    // still returns Unit.
                    kotlin.ResultKt.createFailure(error);
                }
                return kotlin.Unit.INSTANCE;
            }
            default: {
                Map value = (Map) o;
                controller.mainHandler.post(new ResultPost(3, controller, value));
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
