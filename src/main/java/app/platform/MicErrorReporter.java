/*
 * Reports a microphone failure, but only if the audio manager's sequence still equals the
 * generation captured when this was scheduled. It then clears the active state, saves the failed
 * stage and error code under "lastMicFailure", and sends a MIC_ERROR error event through the
 * session's stream handler.
 */
package app.platform;

import java.util.concurrent.atomic.AtomicInteger;

import channel.EventChannel;
import channel.EventSink;
import kotlin.jvm.internal.Ref;
import stream.StreamHandler;

public final class MicErrorReporter implements Runnable {

    public final AudioCaptureManager owner;
    public final int expectedGeneration;
    /**
     * Held by reference, so run reports whatever stage and code were last written before it
     * executes, not the values at construction.
     */
    public final Ref.ObjectRef stage;
    public final Ref.ObjectRef errorCode;
    public final EventSink session;
    public final Exception error;

    public MicErrorReporter(
            AudioCaptureManager owner,
            int expectedGeneration,
            Ref.ObjectRef stage,
            Ref.ObjectRef errorCode,
            EventSink session,
            Exception error
    ) {
        this.owner = owner;
        this.expectedGeneration = expectedGeneration;
        this.stage = stage;
        this.errorCode = errorCode;
        this.session = session;
        this.error = error;
    }

    @Override
    public final void run() {
        AudioCaptureManager audio = this.owner;
        AtomicInteger generation = (AtomicInteger) audio.sequence;
        int currentGeneration = generation.get();
        if (currentGeneration == this.expectedGeneration) {
            MicEventAdapter activeStateSink = (MicEventAdapter) audio.activeStateSink;
            // Clears the active state before any status or event work, so listeners see capture as
            // stopped even when no error event is sent.
            activeStateSink.invoke(Boolean.FALSE);
            Object failedStage = this.stage.element;
            audio.saveStatus("lastMicFailure", (String) failedStage, (Integer) this.errorCode.element);
            String errorMessage = this.error.getMessage();
            EventSink session = this.session;
            // The error is emitted only if the session has not ended and is still the stream
            // handler's active sink, so a replaced or closed listener never receives it.
            if (!session.ended.get()) {
                StreamHandler streamHandler = session.handler;
                if (streamHandler.activeSink.get() == session) {
                    EventChannel channel = streamHandler.channel;
                    channel.messenger.send(
                            channel.name,
                            channel.codec.encodeError("MIC_ERROR", errorMessage, null)
                    );
                }
            }
        }
    }
}
