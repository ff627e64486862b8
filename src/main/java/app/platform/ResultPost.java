/*
 * Carries a target and a payload to another thread's queue and performs one deferred action chosen
 * by kind. Kinds 0 and 1 complete a MethodChannel call with a string or with a FILE error. Kinds 2
 * to 4 act on a PulseController. Kind 5 completes the parent of an OperationCallback. Any other
 * kind applies a Typeface.
 */
package app.platform;

import android.graphics.Typeface;

import channel.EventSink;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import operation.OperationCallback;

import widget.TypefaceTarget;

public final class ResultPost implements Runnable {

    public final int kind;
    public final Object target;
    public final Object payload;

    public ResultPost(int kind,Object target,Object payload){
        this.kind=kind;
        this.target=target;
        this.payload=payload;
    }

    @Override
    public final void run() {
        int kind=this.kind;
        Object payload=this.payload;
        Object target=this.target;
        switch (kind){
            case 0:{
                MethodChannel.Result callResult = (MethodChannel.Result) target;
                String str = (String) payload;
                callResult.success(str);
                return;
            }
            case 1:{
                MethodChannel.Result callResult = (MethodChannel.Result) target;
                Exception exc = (Exception) payload;
                String message = exc.getMessage();
                // A null exception message is replaced with a fixed fallback text, so error()
                // always gets a message.
                if (message == null) {
                    message = "文件读取失败";
                }
                callResult.error("FILE", message, null);
                return;
            }
            case 2:{
                PulseController pulseController = (PulseController) target;
                Long l = (Long) payload;
                // Playback stops only if the start time is still the pending one and results are
                // waiting. A newer start time makes this post do nothing.
                Long l2 = pulseController.pendingStartTime;
                if (l2 != null && l2.longValue() == l.longValue() && !pulseController.pendingResults.isEmpty())
                    pulseController.stopPlayback();
            }
            return;
            case 3:
                final PulseController pulseController = (PulseController) target;
                final Map map = (Map) payload;
                // The map is forwarded only while this controller is still the app's engine and a
                // sink is attached.
                if (pulseController.app.engine == pulseController) {
                    EventSink eventSink = pulseController.eventSink;
                    if (eventSink != null) {
                        eventSink.send(map);
                        return;
                    }
                    return;
                }
                return;

            case 4:

                final PulseController pulseController2 = (PulseController) target;
                final Exception exc2 = (Exception) payload;
                pulseController2.bleController.recordHostException("background", exc2);
                return;
            case 5:{
                final OperationCallback operationCallback = (OperationCallback) target;
                operationCallback.parent.success(payload);
                return;
            }
        }
        // Every kind not handled by the switch falls through to this step.
        TypefaceTarget typefaceTarget = (TypefaceTarget) target;
        Typeface typeface= (Typeface) payload;
        typefaceTarget.applyTypeface(typeface);
    }
}
