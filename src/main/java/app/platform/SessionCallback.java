/*
 * Finishes a pending clock start for one session id once a reply arrives on the channel. Success
 * and failure both end the wait, and a failure also stops playback if that session's tick is still
 * pending.
 */
package app.platform;

import io.flutter.plugin.common.MethodChannel;

public final class SessionCallback implements MethodChannel.Result {
    public final PulseController controller;
    public final long sessionId;

    public SessionCallback(PulseController appController, long id) {
        controller = appController;
        sessionId = id;
    }

    @Override
    public final void notImplemented() {
        // A missing handler on the other side counts as a failure.
        error("CLOCK", null, null);
    }

    @Override
    public final void error(String code, String message, Object extra) {
        finish(true);
    }

    @Override
    public final void success(Object value) {
        finish(false);
    }

    public final void finish(boolean error) {
        PulseController pulseController = controller;
        Long pendingStart = pulseController.pendingStartTime;
        // Example: a callback for session 7 while pendingStartTime is 8 or null returns at once,
        // so a late reply cannot cancel a newer session.
        if (pendingStart == null || pendingStart.longValue() != sessionId) {
            return;
        }

        pulseController.pendingStartTime = null;
        boolean tickPending;
        // The tick is checked and cleared under the clockState lock, so the check and the clear
        // happen as one step.
        synchronized (pulseController.clockState) {
            tickPending = pulseController.clockState.isPendingTick(sessionId);
            if (tickPending) {
                pulseController.clockState.pendingTick = null;
            }
        }

        boolean finishedPulse = error;
        // On success the pending tick is only cleared; playback stops only when the start failed
        // while its tick was still pending.
        if (tickPending && finishedPulse) {
            pulseController.stopPlayback();
        }

        pulseController.flushPendingResults();
    }
}
