package app.platform;

import channel.EventChannel;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import channel.EventSink;
import kotlin.jvm.internal.Ref;
import stream.StreamHandler;

/**
 * Reports a microphone failure only if the capture generation still matches. An error from a
 * capture that has since been replaced is ignored entirely.
 */
public final class MicErrorReporter implements Runnable {

    public final AudioCaptureManager owner;
    public final int expectedGeneration;
    public final Ref.ObjectRef micName;
    public final Ref.ObjectRef micId;
    public final EventSink session;
    public final Exception error;

    public MicErrorReporter(
            AudioCaptureManager owner,
            int expectedGeneration,
            Ref.ObjectRef micName,
            Ref.ObjectRef micId,
            EventSink session,
            Exception error
    ) {
        this.owner = owner;
        this.expectedGeneration = expectedGeneration;
        this.micName = micName;
        this.micId = micId;
        this.session = session;
        this.error = error;
    }

    @Override
    public final void run() {
        AudioCaptureManager audio = this.owner;
        AtomicInteger atomicInt = (AtomicInteger) audio.sequence;
        int currentState = atomicInt.get();
        if (currentState == this.expectedGeneration) {
            MicEventAdapter stateListener = (MicEventAdapter) audio.activeStateSink;
            // Notifies the state listener with false before the failure status is saved.
            stateListener.invoke(Boolean.FALSE);
            Object inputSaved = this.micName.element;
            // The holders are read when the task runs, not when it was posted. The casts throw if
            // they hold another type.
            audio.saveStatus("lastMicFailure", (String) inputSaved, (Integer) this.micId.element);
            String errorMessage = this.error.getMessage();
            EventSink session = this.session;
            // Sends only if the session has not ended and is still the handler's active sink. A
            // newer listener never receives an older session's error.
            if (!session.ended.get()) {
                StreamHandler sessionController = session.handler;
                if (((AtomicReference) sessionController.activeSink).get() == session) {
                    EventChannel sessionReply = (EventChannel) sessionController.channel;
                    sessionReply.messenger.send(
                            sessionReply.name,
                            sessionReply.codec.encodeError("MIC_ERROR", errorMessage, null)
                    );
                }
            }
        }
    }
}
