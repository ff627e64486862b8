package app.platform;

import java.util.concurrent.ScheduledFuture;

public final class ScheduledTickTask implements Runnable {
    public final int action;
    public final PulseController controller;
    public final kotlin.jvm.internal.Ref.ObjectRef expectedHolder;

    public ScheduledTickTask(PulseController c, kotlin.jvm.internal.Ref.ObjectRef expectedHolder, int action) {
        this.controller = c;
        this.expectedHolder = expectedHolder;
        this.action = action;
    }

    /**
     * Action 0 runs on the scheduler thread and moves to bleHandler. Action 1 runs the clock tick
     * only if scheduledFuture still equals the one held in expectedHolder, so cancelled or
     * replaced schedules do nothing.
     */
    @Override public final void run() {
        switch (action) {
            case 0: {
                PulseController c = controller;
                c.bleHandler.post(new ScheduledTickTask(c, expectedHolder, 1));
                break;
            }
            default: {
                PulseController c = controller;
                if (c.scheduledFuture == (ScheduledFuture) expectedHolder.element) {
                    c.scheduledFuture = null;
                    c.clockTick.run();
                }
                break;
            }
        }
    }
}
