/*
 * Two-step stop sequence guarded by a token. Action 0 checks that the token still matches
 * stoppingToken. It then stops scanning, resets the BLE controller and posts action 1 to the main
 * handler with the same token. Action 1 checks the token again and clears the owner states,
 * stoppingToken and playback service. It signals the listen channel inactive, stops
 * PulsePlaybackService and schedules an idle stop.
 */
package app.platform;

import android.content.Intent;

import com.example.liquid_glass_app.PulsePlaybackService;

import java.util.concurrent.atomic.AtomicInteger;

public final class SessionTask implements Runnable {
    public final int action;
    public final PulseController controller;
    public final Object token;

    public SessionTask(PulseController controller, Object token, int action) {
        this.controller = controller;
        this.token = token;
        this.action = action;
    }

    @Override public final void run() {
        switch (action) {
            case 0: {
                PulseController c = controller;
                Object token = this.token;
                // A mismatch means stoppingToken changed after this task was posted, so the step
                // does nothing.
                if (c.stoppingToken != token) break;
                c.bleController.stopScan();
                c.bleController.reset();
                c.mainHandler.post(new SessionTask(c, token, 1));
                break;
            }
            default: {
                PulseController c = controller;
                Object token = this.token;
                if (c.stoppingToken != token) break;
                // This final step clears stoppingToken, which ends the stop sequence.
                c.ownerStates.clear();
                c.stoppingToken = null;
                c.playbackService = null;
                AudioCaptureManager listenChannel = c.listenAudioChannel;
                ((AtomicInteger) listenChannel.sequence).incrementAndGet();
                ((MicEventAdapter) listenChannel.activeStateSink).invoke(Boolean.FALSE);
                c.app.stopService(new Intent(c.app, PulsePlaybackService.class));
                c.scheduleIdleStop(false);
                break;
            }
        }
    }
}
