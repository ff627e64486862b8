/*
 * Serves three roles, chosen by which constructor built the instance, each casting the loosely
 * typed fields to what it needs. In the audio role it records 16-bit PCM at 48000 Hz on a worker
 * thread and posts each frame, scaled to floats, to a main-looper Handler. In the tint role it
 * maps drawable ids to ColorStateLists. In the permission role it folds Android grant results into
 * status maps kept by pending PermissionRequest objects. The audio role shares one AtomicInteger
 * generation counter: onListen and onCancel both increment it, and the recording loop runs only
 * while the counter still equals the value it started with.
 */
package app.platform;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import access.PermissionCallback;
import access.PermissionRequest;

import kotlin.jvm.functions.Function0;

import androidx.lifecycle.Lifecycle;

import channel.EventSink;
import channel.EventStreamHandler;

import com.example.liquid_glass_app.R;

import graphics.ColorBlend;

import kotlin.jvm.internal.Ref;

import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference;

import io.flutter.plugin.common.MethodChannel;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import plugin.PermissionResultListener;

import kotlin.Result;

import util.ErrorHelper;

import widget.DrawableMutation;
import widget.FilterCache;
import widget.ThemeColors;
import widget.TintManager;

public final class AudioCaptureManager implements EventStreamHandler, PermissionResultListener {

    // Each constructor gives these fields a different role: audio capture state,
    // drawable id tables, or sets of pending permission requests.
    public final Object preferences;
    /**
     * Audio role: the MicEventAdapter given each non-zero read count. Tint role: ids tinted with
     * colorControlNormal. Permission role: the set of pending PermissionRequest objects walked by
     * onRequestPermissionsResult.
     */
    public final Serializable readCountSink;
    /**
     * Audio role: the adapter given TRUE by onListen and FALSE by onCancel.
     */
    public final Serializable activeStateSink;
    /**
     * Audio role: the main-looper Handler that receives frames and error reports from the worker
     * thread.
     */
    public final Object handler;
    /**
     * Audio role: the generation counter. A recording loop started with an older value leaves at
     * its next check. Tint role: ids mapped to tint_default.
     */
    public final Serializable sequence;
    /**
     * Audio role: the worker thread started most recently, which the next onListen hands to its
     * new task. Tint role: ids mapped to tint_checkable.
     */
    public Object thread;

    /**
     * Audio-role constructor. The counter starts at 0, so the first onListen gives generation 1.
     */
    public AudioCaptureManager(SharedPreferences preferences, MicEventAdapter readCountSink, MicEventAdapter activeStateSink) {
        this.preferences = preferences;
        this.readCountSink = readCountSink;
        this.activeStateSink = activeStateSink;
        handler = new Handler(Looper.getMainLooper());
        sequence = new AtomicInteger();
    }

    /**
     * Linear scan that returns on the first match. An empty array gives false.
     */
    public static boolean containsId(int[] ids,int id){
        for (int candidate:ids){
            if(candidate==id)
                return true;
        }
        return false;
    }

    /**
     * Permission-role constructor. The collection fields start as empty HashSets, and preferences
     * keeps the Activity.
     */
    public AudioCaptureManager(Activity activity, Lifecycle lifecycle){
        readCountSink=new HashSet<>();
        activeStateSink=new HashSet<>();
        handler=new HashSet<>();
        sequence=new HashSet<>();
        new HashSet<>();
        thread=new HashSet<>();

        preferences=activity;
        new HiddenLifecycleReference(lifecycle);
    }

    /**
     * Builds a four-entry list. Disabled takes the disabled form of colorButtonNormal whatever
     * color is passed. Pressed and focused composite colorControlHighlight with the given color.
     * Any other state uses the color itself. A ColorStateList takes the first state set that
     * matches, so the EMPTY_STATES entry must stay last.
     */
    public static ColorStateList createColorStateList(Context context, int color) {
        int[] colors = new int[4];
        int baseColor = ThemeColors.getColor(context, R.attr.colorControlHighlight);
        colors[0] = ThemeColors.getDisabledColor(context, R.attr.colorButtonNormal);
        int[][] states = new int[4][];
        states[0] = ThemeColors.DISABLED_STATES;
        states[1] = ThemeColors.PRESSED_STATES;
        states[2] = ThemeColors.FOCUSED_STATES;
        states[3] = ThemeColors.EMPTY_STATES;
        colors[1] = ColorBlend.composite(baseColor, color);
        colors[2] = ColorBlend.composite(baseColor, color);
        colors[3] = color;
        return new ColorStateList(states, colors);
    }

    /**
     * Tint-role constructor. Every field gets a table of drawable ids. getColorStateListById
     * checks readCountSink, sequence and thread with containsId.
     */
    public AudioCaptureManager() {
        this.preferences =new int[]{
                2131165267, 2131165265, 2131165184
        };
        this.readCountSink =new int[]{
                2131165208, 2131165249, 2131165215, 2131165210, 2131165211, 2131165214, 2131165213
        };
        this.activeStateSink =new int[]{
                2131165264, 2131165266, 2131165201, 2131165257, 2131165258, 2131165260, 2131165262, 2131165259,
                2131165261, 2131165263
        };
        this.handler =new int[]{
                2131165239, 2131165199, 2131165238
        };
        this.sequence =new int[]{2131165255, 2131165268};
        this.thread =new int[]{
                2131165187, 2131165193, 2131165188, 2131165194
        };
    }

    /**
     * Mutating first keeps the color filter from reaching the constant state shared with other
     * drawables loaded from the same resource. A null mode falls back to TintManager.DEFAULT_MODE.
     */
    public static void applyTint(Drawable drawable, int color, PorterDuff.Mode mode) {
        if (DrawableMutation.shouldMutate(drawable)) {
            drawable = drawable.mutate();
        }
        if (mode == null) {
            mode = TintManager.DEFAULT_MODE;
        }
        PorterDuffColorFilter filter;
        // The filter cache is read under the TintManager class lock, so it is serialized with any
        // other code that locks the same class.
        synchronized (TintManager.class) {
            filter = FilterCache.getFilter(color, mode);
        }
        drawable.setColorFilter(filter);
    }

    /**
     * Writes a JSON string such as {"time":…, "type":"error", "code":-3} under key. The code field
     * is left out when code is null, and apply() saves asynchronously. Any exception is swallowed,
     * because the failure object is built and then discarded. It needs an instance from the
     * audio-role constructor.
     */
    public void saveStatus(String key, String type, Integer code) {
        try {
            JSONObject d = new JSONObject()
                    .put("time", System.currentTimeMillis())
                    .put("type", type);
            if (code != null) d.put("code", code.intValue());
            ((SharedPreferences) this.preferences).edit().putString(key, d.toString()).apply();
        } catch (Throwable t) {
            kotlin.ResultKt.createFailure(t);
        }
    }

    /**
     * Incrementing the counter ends the running loop at its next check. This method does not wait
     * for the worker thread to finish.
     */
    @Override
    public void onCancel() {
        ((AtomicInteger) this.sequence).incrementAndGet();
        ((MicEventAdapter) this.activeStateSink).invoke(Boolean.FALSE);
    }

    @Override
    public void onListen(EventSink eventSink) {
        // Each listen gets a new generation, so a loop left from an earlier listen stops, and its
        // later posts carry an outdated number.
        int currentGeneration = ((AtomicInteger) this.sequence).incrementAndGet();
        ((MicEventAdapter) this.activeStateSink).invoke(Boolean.TRUE);
        Thread oldThread = (Thread) this.thread;
        // The new task is given the previous thread, this manager, the generation and the sink.
        // The field is replaced only after start().
        Thread thread=new Thread(new GattCallbackTask(oldThread,this,currentGeneration,eventSink));
        thread.start();
        this.thread = thread;
    }

    // Runs until the generation counter moves on; errors are reported on the main thread.
    public void startRecording(final int currentGeneration, final EventSink eventSink) {
        Handler handler = (Handler) this.handler;
        final AtomicInteger sequence = (AtomicInteger) this.sequence;
        Ref.ObjectRef stage = new Ref.ObjectRef();
        stage.element = "INITIALIZE";
        Ref.ObjectRef errorCode = new Ref.ObjectRef();
        Object registration = null;
        AudioRecord audioRecord = null;
        try {
            // Raises the calling thread to audio priority so that reads keep pace with capture.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            int minBufferSize = AudioRecord.getMinBufferSize(48000, 16, AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize reports unsupported parameters as a negative error code. That value
            // is kept for the error report, and zero is treated as a failure too.
            if (minBufferSize <= 0) {
                errorCode.element = minBufferSize;
                throw new IllegalArgumentException("不支持 48 kHz 麦克风采样");
            }
            // The buffer size is in bytes. Each read takes 480 shorts, which is 960 bytes, so the
            // 1920-byte floor holds two reads.
            int max = Math.max(minBufferSize, 1920);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 48000, 16, AudioFormat.ENCODING_PCM_16BIT, max);
            // The AudioRecord constructor does not throw when the device cannot be opened, so its
            // state has to be checked.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("麦克风初始化失败");
            }
            // If another listen or a cancel arrived during setup, recording is skipped and the
            // finally block releases the recorder.
            if (sequence.get() == currentGeneration) {
                final AtomicInteger counter = new AtomicInteger();
                // registerAudioRecordingCallback needs API 29. If registering throws, recording
                // goes on without it and registration stays null.
                if (Build.VERSION.SDK_INT >= 29) {
                    Object outcome;
                    try {
                        final SilenceCaptureListener micSilenceCaptureListener = new SilenceCaptureListener(counter, eventSink);
                        final AtomicBoolean atomicBoolean = new AtomicBoolean(true);
                        final int audioSessionId = audioRecord.getAudioSessionId();
                        final MicSilenceCallback micSilenceCallback = new MicSilenceCallback(atomicBoolean, this, currentGeneration, micSilenceCaptureListener, audioSessionId);
                        audioRecord.registerAudioRecordingCallback(new HandlerExecutor(this), micSilenceCallback);
                        // The outcome is kept in registration and invoked as a Function0 in the
                        // finally block.
                        outcome = new StopRecordingAction(atomicBoolean, audioRecord, micSilenceCallback);
                    } catch (Throwable th) {
                        outcome = kotlin.ResultKt.createFailure(th);
                    }
                    // outcome is a Result.Failure only on the catch path.
                    if (!(outcome instanceof Result.Failure)) registration = outcome;
                }
                // stage records the step reached, and it is passed to MicErrorReporter with any
                // exception.
                stage.element = "START";
                audioRecord.startRecording();
                // startRecording can leave the recorder idle without throwing, so the recording
                // state is checked.
                if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    throw new IllegalStateException("系统未启动麦克风采集");
                }
                stage.element = "READ";
                // 480 samples at 48000 Hz is 10 ms of audio per read.
                short[] buffer = new short[480];
                AtomicInteger postedFrames = new AtomicInteger();
                while (sequence.get() == currentGeneration) {
                    // The counter is read before the blocking read, and that value is posted with
                    // the frame.
                    int snapshot = counter.get();
                    int read = audioRecord.read(buffer, 0, 480);
                    // A negative value from read is an error code. It is stored for the report,
                    // and the exception leaves the loop.
                    if (read < 0) {
                        errorCode.element = read;
                        throw new IllegalStateException(("麦克风读取失败 (" + read + ')').toString());
                    }
                    // A zero-length read delivers nothing and the loop goes round again.
                    if (read != 0) {
                        // Checked again after the blocking read so that no count is reported after
                        // a cancel.
                        if (sequence.get() == currentGeneration) {
                            ((MicEventAdapter) this.readCountSink).invoke(Integer.valueOf(read));
                        }
                        // At most two frames wait for the main thread at once; others are dropped.
                        if (postedFrames.get() < 2) {
                            // Dividing by 32768 maps -32768..32767 onto -1.0..0.99997. For
                            // example, 16384 becomes 0.5.
                            float[] samples = new float[read];
                            for (int index = 0; index < read; index++) {
                                samples[index] = buffer[index] / 32768.0f;
                            }
                            // The count is raised before posting, and the runnable receives
                            // postedFrames together with the frame.
                            postedFrames.incrementAndGet();
                            handler.post(new ExpectedStateRunnable(this, currentGeneration, counter, snapshot, eventSink, samples, postedFrames));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Catches Exception only. Any failure from setup, start or read is reported on the
            // main thread with the stage and the error code.
            handler.post(new MicErrorReporter(this, currentGeneration, stage, errorCode, eventSink, e));
        } finally {
            // Cleanup runs however the loop ended. It unregisters the callback first, then stops,
            // then releases, and each step has its own try so that one failure does not skip the
            // rest.
            try {
                Function0 disposable = (Function0) registration;
                if (disposable != null) disposable.invoke();
            } catch (Throwable t) {
                kotlin.ResultKt.createFailure(t);
            }
            if (audioRecord != null) {
                try {
                    // Calls stop only while the recorder is recording, which is not the case when
                    // startRecording failed.
                    if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) audioRecord.stop();
                } catch (Throwable t) {
                    kotlin.ResultKt.createFailure(t);
                }
                try {
                    audioRecord.release();
                } catch (Throwable t) {
                    kotlin.ResultKt.createFailure(t);
                }
            }
        }
    }

    /**
     * Tint-role lookup. Single ids are tested first, then the id tables, and the first match wins.
     * An id that matches nothing gives null.
     */
    public ColorStateList getColorStateListById(Context context, int id) {
        int id1=id;
        if (id1 == 2131165204) {
            return context.getColorStateList(R.color.tint_edittext);
        }
        if (id1 == 2131165254) {
            return context.getColorStateList(R.color.tint_switch_track);
        }
        // If the theme's thumb list has states, its disabled and default colors are reused.
        // Otherwise the three colors come from theme attributes. The checked state uses
        // colorControlActivated in both cases.
        if (id1 == 2131165253) {
            int[][] states = new int[3][];
            int[] colors = new int[3];
            ColorStateList themeList = ThemeColors.getColorStateList(context, R.attr.colorSwitchThumbNormal);
            if (themeList == null || !themeList.isStateful()) {
                states[0] = ThemeColors.DISABLED_STATES;
                colors[0] = ThemeColors.getDisabledColor(context, R.attr.colorSwitchThumbNormal);
                states[1] = ThemeColors.CHECKED_STATES;
                colors[1] = ThemeColors.getColor(context, R.attr.colorControlActivated);
                states[2] = ThemeColors.EMPTY_STATES;
                colors[2] = ThemeColors.getColor(context, R.attr.colorSwitchThumbNormal);
            } else {
                states[0] = ThemeColors.DISABLED_STATES;
                // A disabled state that the list does not define gives 0, which is transparent.
                colors[0] = themeList.getColorForState(states[0], 0);
                states[1] = ThemeColors.CHECKED_STATES;
                colors[1] = ThemeColors.getColor(context, R.attr.colorControlActivated);
                states[2] = ThemeColors.EMPTY_STATES;
                colors[2] = themeList.getDefaultColor();
            }
            return new ColorStateList(states, colors);
        }
        if (id1 == 2131165192) {
            // Three ids share createColorStateList with different base colors: colorButtonNormal,
            // 0 and colorAccent.
            return createColorStateList(context, ThemeColors.getColor(context, R.attr.colorButtonNormal));
        }
        if (id1 == 2131165186) {
            return createColorStateList(context, 0);
        }
        if (id1 == 2131165191) {
            return createColorStateList(context, ThemeColors.getColor(context, R.attr.colorAccent));
        }
        if (id1 == 2131165251 || id1 == 2131165252) {
            return context.getColorStateList(R.color.tint_spinner);
        }
        // Table lookups run only after none of the single ids has matched.
        if (containsId((int[]) this.readCountSink, id1)) {
            return ThemeColors.getColorStateList(context, R.attr.colorControlNormal);
        }
        if (containsId((int[]) this.sequence, id1)) {
            return context.getColorStateList(R.color.tint_default);
        }
        if (containsId((int[]) this.thread, id1)) {
            return context.getColorStateList(R.color.tint_checkable);
        }
        if (id1 == 2131165248) {
            return context.getColorStateList(R.color.tint_seek_thumb);
        }
            return null;
    }

    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Walks every pending request. Only request code 24 is processed; any other code sets each
        // request's remaining count to 0 and leaves handled false.
        Iterator it = ((HashSet) this.readCountSink).iterator();
        boolean handled = false;
        while (it.hasNext()) {
            PermissionRequest permissionRequest = (PermissionRequest) it.next();
            if (requestCode != 24) {
                permissionRequest.remaining = 0;
            } else if (permissionRequest.results != null) {
                // If both arrays are empty, remaining is set to 0 and a warning is logged.
                if (permissions.length != 0 || grantResults.length != 0) {
                    List<String> asList = Arrays.asList(permissions);
                    // Calendar permissions are handled before the loop. The write status goes to
                    // key 36. When the read permission is also present, the stricter of the two
                    // statuses goes to keys 37 and 0. The read permission is looked up only if the
                    // write permission is present.
                    int indexOf = asList.indexOf("android.permission.WRITE_CALENDAR");
                    if (indexOf >= 0) {
                        int writeGrant = grantResults[indexOf];
                        final String str = "android.permission.WRITE_CALENDAR";
                        int writeStatus = ErrorHelper.toPermissionStatus(permissionRequest.activity, str, writeGrant);
                        permissionRequest.results.put(36, Integer.valueOf(writeStatus));
                        int indexOf2 = asList.indexOf("android.permission.READ_CALENDAR");
                        if (indexOf2 >= 0) {
                            int readGrant = grantResults[indexOf2];
                            final String str2 = "android.permission.READ_CALENDAR";
                            int readStatus = ErrorHelper.toPermissionStatus(permissionRequest.activity, str2, readGrant);
                            Object[] statuses = new Object[2];
                            statuses[0] = Integer.valueOf(writeStatus);
                            statuses[1] = Integer.valueOf(readStatus);
                            // The two statuses go into a set, so equal statuses collapse to one
                            // entry before strictestStatus picks one.
                            Integer combined = ErrorHelper.strictestStatus(new HashSet(Arrays.asList(statuses)));
                            permissionRequest.results.put(37, combined);
                            permissionRequest.results.put(0, combined);
                        }
                    }
                    for (int index = 0; index < permissions.length; index++) {
                        String permission = permissions[index];
                        // Calendar entries are skipped here because they were handled above.
                        if (!permission.equals("android.permission.WRITE_CALENDAR") && !permission.equals("android.permission.READ_CALENDAR")) {
                            // Map the Android permission to its group code; 20 means unknown.
                            int group;
                            switch (permission) {
                                case "android.permission.READ_SMS":
                                case "android.permission.RECEIVE_WAP_PUSH":
                                case "android.permission.RECEIVE_MMS":
                                case "android.permission.RECEIVE_SMS":
                                case "android.permission.SEND_SMS":
                                    group = 13;
                                    break;
                                case "android.permission.READ_CALENDAR":
                                case "android.permission.WRITE_CALENDAR":
                                    group = 0;
                                    break;
                                case "android.permission.POST_NOTIFICATIONS":
                                    group = 17;
                                    break;
                                case "android.permission.READ_CALL_LOG":
                                case "android.permission.READ_PHONE_NUMBERS":
                                case "android.permission.READ_PHONE_STATE":
                                case "android.permission.CALL_PHONE":
                                case "android.permission.WRITE_CALL_LOG":
                                case "android.permission.USE_SIP":
                                case "com.android.voicemail.permission.ADD_VOICEMAIL":
                                    group = 8;
                                    break;
                                case "android.permission.ACCESS_FINE_LOCATION":
                                case "android.permission.ACCESS_COARSE_LOCATION":
                                    group = 3;
                                    break;
                                case "android.permission.MANAGE_EXTERNAL_STORAGE":
                                    group = 22;
                                    break;
                                case "android.permission.ACCESS_NOTIFICATION_POLICY":
                                    group = 27;
                                    break;
                                case "android.permission.SYSTEM_ALERT_WINDOW":
                                    group = 23;
                                    break;
                                case "android.permission.BODY_SENSORS":
                                    group = 12;
                                    break;
                                case "android.permission.NEARBY_WIFI_DEVICES":
                                    group = 31;
                                    break;
                                case "android.permission.BLUETOOTH_CONNECT":
                                    group = 30;
                                    break;
                                case "android.permission.READ_EXTERNAL_STORAGE":
                                case "android.permission.WRITE_EXTERNAL_STORAGE":
                                    group = 15;
                                    break;
                                case "android.permission.READ_MEDIA_IMAGES":
                                    group = 9;
                                    break;
                                case "android.permission.WRITE_CONTACTS":
                                case "android.permission.GET_ACCOUNTS":
                                case "android.permission.READ_CONTACTS":
                                    group = 2;
                                    break;
                                case "android.permission.BODY_SENSORS_BACKGROUND":
                                    group = 35;
                                    break;
                                case "android.permission.CAMERA":
                                    group = 1;
                                    break;
                                case "android.permission.READ_MEDIA_AUDIO":
                                    group = 33;
                                    break;
                                case "android.permission.READ_MEDIA_VIDEO":
                                    group = 32;
                                    break;
                                case "android.permission.SCHEDULE_EXACT_ALARM":
                                    group = 34;
                                    break;
                                case "android.permission.BLUETOOTH_ADVERTISE":
                                    group = 29;
                                    break;
                                case "android.permission.REQUEST_INSTALL_PACKAGES":
                                    group = 24;
                                    break;
                                case "android.permission.ACTIVITY_RECOGNITION":
                                    group = 19;
                                    break;
                                case "android.permission.RECORD_AUDIO":
                                    group = 7;
                                    break;
                                case "android.permission.ACCESS_BACKGROUND_LOCATION":
                                    group = 4;
                                    break;
                                case "android.permission.BLUETOOTH_SCAN":
                                    group = 28;
                                    break;
                                case "android.permission.ACCESS_MEDIA_LOCATION":
                                    group = 18;
                                    break;
                                default:
                                    group = 20;
                                    break;
                            }
                            // Permissions outside the table map to 20 and are ignored.
                            if (group != 20) {
                                int grantResult = grantResults[index];
                                // Phone permissions each combine with the current entry for 8,
                                // keeping the stricter status. That entry is null before the first
                                // phone permission.
                                if (group != 8) {
                                    // RECORD_AUDIO fills keys 7 and 14. The containsKey guards
                                    // mean the first result recorded wins.
                                    if (group == 7) {
                                        if (!permissionRequest.results.containsKey(7)) {
                                            permissionRequest.results.put(7, Integer.valueOf(ErrorHelper.toPermissionStatus(permissionRequest.activity, permission, grantResult)));
                                        }
                                        if (!permissionRequest.results.containsKey(14)) {
                                            permissionRequest.results.put(14, Integer.valueOf(ErrorHelper.toPermissionStatus(permissionRequest.activity, permission, grantResult)));
                                        }
                                    } else if (group == 4) {
                                        int backgroundStatus = ErrorHelper.toPermissionStatus(permissionRequest.activity, permission, grantResult);
                                        if (!permissionRequest.results.containsKey(4)) {
                                            permissionRequest.results.put(4, Integer.valueOf(backgroundStatus));
                                        }
                                    } else if (group == 3) {
                                        int locationStatus = ErrorHelper.toPermissionStatus(permissionRequest.activity, permission, grantResult);
                                        if (Build.VERSION.SDK_INT < 29 && !permissionRequest.results.containsKey(4)) {
                                            permissionRequest.results.put(4, Integer.valueOf(locationStatus));
                                        }
                                        if (!permissionRequest.results.containsKey(5)) {
                                            permissionRequest.results.put(5, Integer.valueOf(locationStatus));
                                        }
                                        permissionRequest.results.put(3, Integer.valueOf(locationStatus));
                                    } else if (group == 9 || group == 32) {
                                        HashMap results = permissionRequest.results;
                                        Integer groupKey = Integer.valueOf(group);
                                        results.put(groupKey, permissionRequest.statusFor(groupKey.intValue()));
                                    } else if (!permissionRequest.results.containsKey(Integer.valueOf(group))) {
                                        permissionRequest.results.put(Integer.valueOf(group), Integer.valueOf(ErrorHelper.toPermissionStatus(permissionRequest.activity, permission, grantResult)));
                                    }
                                } else {
                                    Object[] phoneStatuses = new Object[2];
                                    phoneStatuses[0] = (Integer) permissionRequest.results.get(8);
                                    phoneStatuses[1] = Integer.valueOf(ErrorHelper.toPermissionStatus(permissionRequest.activity, permission, grantResult));
                                    permissionRequest.results.put(8, ErrorHelper.strictestStatus(new HashSet(Arrays.asList(phoneStatuses))));
                                }
                            }
                        }
                    }
                    // remaining falls by the number of results, and the callback fires only when
                    // it reaches exactly 0. For example, 3 pending minus 2 results leaves 1, and
                    // nothing is sent.
                    permissionRequest.remaining -= grantResults.length;
                    PermissionCallback callback = permissionRequest.callback;
                    if (callback != null && permissionRequest.remaining == 0) {
                        MethodChannel.Result operationCallback = (MethodChannel.Result) callback.target;
                        operationCallback.success(permissionRequest.results);
                    }
                    // Set only when a request with a results map received a non-empty result for
                    // code 24.
                    handled = true;
                } else {
                    permissionRequest.remaining = 0;
                    Log.w("permissions_handler", "onRequestPermissionsResult is called without results. This is probably caused by interfering request codes. If you see this error, please file an issue in flutter-permission-handler, including a list of plugins used by this application: https://github.com/Baseflow/flutter-permission-handler/issues");
                }
            }
            }
            // Tells the caller whether any pending request used this result.
            return handled;
        }

    }
