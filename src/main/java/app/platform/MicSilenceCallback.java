/*
 * Watches system recording-configuration changes and reports when Android silences or unsilences
 * one AudioRecord client, matched by its audio session id. Callbacks are ignored once the shared
 * active flag is cleared or the audio manager's sequence moves past this callback's generation.
 * Only transitions are reported: silenced starts false, so a first configuration that is not
 * silenced reports nothing. Each change is saved as a status and passed to the
 * SilenceCaptureListener.
 */
package app.platform;

import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.jvm.internal.Intrinsics;

public final class MicSilenceCallback extends AudioManager.AudioRecordingCallback {

    public final AtomicBoolean active;
    public final AudioCaptureManager owner;
    public final int generation;
    public final SilenceCaptureListener listener;
    public final int clientSessionId;
    /**
     * Last reported state; compared with each new configuration so repeated identical states are
     * not reported again.
     */
    public boolean silenced;

    public MicSilenceCallback(AtomicBoolean active, AudioCaptureManager owner, int generation, SilenceCaptureListener listener, int clientSessionId) {
        this.active = active;
        this.owner = owner;
        this.generation = generation;
        this.listener = listener;
        this.clientSessionId = clientSessionId;
    }

    @Override
    public final void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
        Intrinsics.checkNotNullParameter(configs, "configs");
        AtomicBoolean atomicBoolean = this.active;
        boolean isActive = atomicBoolean.get();
        if (!isActive) {
            return;
        }
        AudioCaptureManager audio = this.owner;
        int currentGeneration = ((AtomicInteger) audio.sequence).get();
        int expectedGeneration = this.generation;
        if (currentGeneration != expectedGeneration) {
            return;
        }
        // Takes the first configuration whose client session id matches; if none matches, this
        // change is ignored.
        Iterator it = configs.iterator();
        Object obj = null;
        while (it.hasNext()) {
            Object candidate = it.next();
            AudioRecordingConfiguration audioRecordingConfiguration = (AudioRecordingConfiguration) candidate;
            int clientAudioSessionId = audioRecordingConfiguration.getClientAudioSessionId();
            int expectedSessionId = this.clientSessionId;
            if (clientAudioSessionId == expectedSessionId) {
                obj = candidate;
                break;
            }
        }
        AudioRecordingConfiguration config = (AudioRecordingConfiguration) obj;
        if (config == null) {
            return;
        }
        boolean isClientSilenced = config.isClientSilenced();
        // For example, false to true saves "SYSTEM_SILENCED" and calls the listener with true; a
        // further true does nothing until a false arrives.
        if (isClientSilenced != this.silenced) {
            // Updated before saving and notifying, so the listener receives the new value.
            silenced = isClientSilenced;
            String inputSaved = isClientSilenced
                    ? "SYSTEM_SILENCED"
                    : "SYSTEM_UNSILENCED";
            audio.saveStatus("lastMicSilenceChange", inputSaved, null);
            Boolean isSilenced = this.silenced;
            SilenceCaptureListener listener = this.listener;
            listener.invoke(isSilenced);
        }
    }
}
