package app.platform;

import java.util.Map;

import org.json.JSONObject;

public final class ChannelHandler implements K0.l_2 {
    public final int action;
    public final PulseController controller;

    public ChannelHandler(PulseController controller, int action) {
        this.controller = controller;
        this.action = action;
    }

    @Override public final Object i(Object o) {
        switch (action) {
            case 0: {
                Map value = (Map) o;
                // Stored under the key PulseApplication rewrites as interrupted on the next start
                // if outcome is still in_progress. Errors are swallowed.
                try {
                    controller.prefs.edit().putString("lastBackgroundMic",
                        new JSONObject(value).toString()).apply();
                } catch (Throwable error) {
                    a.a_2.h(error);
                }
                return A0.h_2.a;
            }
            default: {
                Map value = (Map) o;
                // Hands the map to the main thread.
                controller.mainHandler.post(new ResultDispatchTask(3, controller, value));
                return A0.h_2.a;
            }
        }
    }
}
