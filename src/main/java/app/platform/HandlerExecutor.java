/*
 * Adapts AudioCaptureManager's handler to Executor, so each runnable given to execute is posted to
 * that handler's thread instead of running inline.
 */
package app.platform;

import android.os.Handler;

import java.util.concurrent.Executor;

public final class HandlerExecutor implements Executor {

    public final AudioCaptureManager audio;

    public HandlerExecutor(AudioCaptureManager audio) {
        this.audio = audio;
    }

    @Override
    public final void execute(Runnable runnable) {
        ((Handler) this.audio.handler).post(runnable);
    }
}
