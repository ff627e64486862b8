/*
 * Stops silence reporting for one recording. It clears the shared active flag first, so a
 * MicSilenceCallback already running returns at its active check, and then unregisters that
 * callback from the AudioRecord. It returns Unit.
 */
package app.platform;

import android.media.AudioRecord;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;

public final class StopRecordingAction implements Function0 {

    public final AtomicBoolean flag;
    public final AudioRecord recorder;
    public final MicSilenceCallback callback;

    public StopRecordingAction(AtomicBoolean flag, AudioRecord recorder, MicSilenceCallback callback) {
        this.flag = flag;
        this.recorder = recorder;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        this.flag.set(false);
        AudioRecord record = this.recorder;
        MicSilenceCallback listener = this.callback;
        record.unregisterAudioRecordingCallback(listener);
        return kotlin.Unit.INSTANCE;
    }
}
