package app.platform;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import channel.EventChannel;

import com.example.liquid_glass_app.MainActivity;
import com.example.liquid_glass_app.PulseApplication;
import com.example.liquid_glass_app.PulsePlaybackService;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.dart.DartMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class PulseController {
    public final PulseApplication app;
    public final FlutterEngine flutterEngine;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * On API 28 and later this handler's messages are asynchronous and are not held back by
     * synchronization barriers on the main looper; on older versions it is simply mainHandler.
     */
    public final Handler asyncHandler = Build.VERSION.SDK_INT >= 28
            ? Handler.createAsync(Looper.getMainLooper())
            : mainHandler;
    /**
     * Dedicated looper thread. bleHandler posts to it and is also handed to BleManager, so clock
     * ticks, connection-priority updates and the delayed stop task run off the main thread.
     */
    public final HandlerThread bleThread;
    public final Handler bleHandler;
    /**
     * Shared with BleManager; refreshClockState and scheduleClockTick touch its fields only while
     * synchronized on it.
     */
    public final ClockMonitor clockState = new ClockMonitor();
    public final MethodChannel outputClockChannel;
    public final SharedPreferences prefs;
    public final SessionTracker micGate;
    public final AudioCaptureManager listenAudioChannel;
    public final BleManager bleController;
    /**
     * Maps an owner key, "ble" or "remote", to its Owner flags, with one entry per owner; an empty
     * map means no background output is requested.
     */
    public final LinkedHashMap ownerStates = new LinkedHashMap();
    /**
     * StartRequest entries whose Flutter result is still unanswered. Each is later answered by
     * flushPendingResults, or failed by handleStartFailure, by stopPlayback or by removal of its
     * owner.
     */
    public final ArrayList pendingResults = new ArrayList();
    public final EngineTask clockTick = new EngineTask(this, 1);
    public channel.EventSink eventSink;
    /**
     * Set by attachService and cleared to null in setOutputActive when the last owner is removed.
     */
    public volatile PulsePlaybackService playbackService;
    public MainActivity activity;
    /**
     * Non-null while a stop is in progress. It holds a fresh Object for each stopPlayback call,
     * which is handed to the delayed SessionTask. While it is set, attachService and
     * flushPendingResults do nothing, refreshClockState treats the clock as inactive, and
     * activation requests throw.
     */
    public volatile Object stoppingToken;
    /**
     * When non-null, attachService answers pending results through a ResultPost 1500 ms later
     * instead of flushing them at once.
     */
    public Long pendingStartTime;
    public MediaPlayer mediaPlayer;
    public long lastTickMs;
    public long pumpGapMs;
    public long sleepGapMs;
    public long lastWakeMs;
    /**
     * elapsedRealtime of the latest saveDiagnostics call, also passed to clockState.diagnostics as
     * the current time.
     */
    public long lastDiagnosticsTime;
    /**
     * Created lazily by scheduleClockTick, and only when BuildFlags.USE_SCHEDULER is true.
     */
    public ScheduledThreadPoolExecutor scheduler;
    public ScheduledFuture scheduledFuture;

    /**
     * Starts the BLE thread before building bleHandler, because the handler needs that thread's
     * looper. micGate is constructed before the two MicEventAdapter objects built around its
     * read(I)V and setMicOpen(Z)V methods. AudioCaptureManager receives those adapters together
     * with the ble_diagnostics preferences. All channels are registered on the engine's
     * DartMessenger.
     */
    public PulseController(
            PulseApplication app,
            FlutterEngine engine
    ) {
        DartExecutor dartExecutor = engine.dartExecutor;
        this.app = app;
        this.flutterEngine = engine;
        HandlerThread handlerThread = new HandlerThread("MagicBird-BLE");
        handlerThread.start();
        this.bleThread = handlerThread;
        this.bleHandler = new Handler(handlerThread.getLooper());
        DartMessenger messenger = dartExecutor.dartMessenger;
        this.outputClockChannel = new MethodChannel(messenger, "pulse/output_clock");
        this.prefs = app.getSharedPreferences("ble_diagnostics", Context.MODE_PRIVATE);
        this.micGate = new SessionTracker(new ChannelHandler(this, 0));
        MicEventAdapter readCallback = new MicEventAdapter(1, this.micGate, SessionTracker.class, "read", "read(I)V", 0, 0, 0);
        MicEventAdapter micOpenCallback = new MicEventAdapter(1, this.micGate, SessionTracker.class, "setMicOpen", "setMicOpen(Z)V", 0, 0, 1);
        AudioCaptureManager audioCapture = new AudioCaptureManager(this.prefs, readCallback, micOpenCallback);
        this.listenAudioChannel = audioCapture;
        this.bleController = new BleManager(app, this.bleHandler, this.clockState, new ChannelHandler(this, 1));
        (new EventChannel(messenger, "pulse/listen_audio")).setStreamHandler(audioCapture);
        (new EventChannel(messenger, "pulse/ble_events")).setStreamHandler(new BleEventStreamHandler(this));
        (new MethodChannel(messenger, "pulse/ble")).setMethodCallHandler(new MethodCallRouter(this, 0));
        (new MethodChannel(messenger, "pulse/files")).setMethodCallHandler(new MethodCallRouter(this, 1));
        UpdateDownloader updateDownloader = new UpdateDownloader(app, new ActivitySupplier(this));
        (new MethodChannel(messenger, "pulse/app")).setMethodCallHandler(new NativeCallHandler(updateDownloader, this));
    }

    /**
     * Adopts a started service only while owners exist and no stop is pending; otherwise the call
     * is ignored and the host is not stored. If startOutputForeground throws, handleStartFailure
     * fails the queued results and returns before the host is recorded.
     */
    public final void attachService(PulsePlaybackService host, boolean startForeground) {
        if (hasActiveOwners() && this.stoppingToken == null) {
            if (startForeground) {
                try {
                    host.startOutputForeground(this);
                } catch (Exception error) {
                    handleStartFailure(error);
                    return;
                }
            }

            // playbackService must be set before refreshClockState, which enables the clock only
            // when a service is attached.
            this.playbackService = host;
            refreshClockState();
            Long startAt = this.pendingStartTime;
            if (startAt == null) {
                flushPendingResults();
            } else {
                this.mainHandler.postDelayed(new ResultPost(2, this, startAt), 1500L);
            }
        }
    }

    /**
     * The clock is active only with an attached service, no pending stop and at least one owner
     * whose ticks flag is set; bleTicks additionally needs the "ble" owner to tick. Example:
     * owners {ble: ticks false, remote: ticks true} give active true and bleTicks false, so the
     * monitor is enabled but not armed.
     */
    public final void refreshClockState() {
        PulsePlaybackService service = this.playbackService;
        boolean active = false;
        if (service != null && this.stoppingToken == null) {
            Collection owners = this.ownerStates.values();
            Iterator iterator = owners.iterator();
            while (iterator.hasNext()) {
                Owner owner = (Owner) iterator.next();
                if (owner.ticks) {
                    active = true;
                    break;
                }
            }
        }

        boolean bleTicks;
        Owner bleOwner;
        if (active && (bleOwner = (Owner) this.ownerStates.get("ble")) != null && bleOwner.ticks) {
            bleTicks = true;
        } else {
            bleTicks = false;
        }

        ClockMonitor monitor = this.clockState;
        long nowMs = SystemClock.elapsedRealtime();
        synchronized (monitor) {
            if (active != monitor.enabled) {
                monitor.enabled = active;
                monitor.pendingTick = null;
                // Delays the first tick after any enable or disable by 100 ms, because
                // scheduleClockTick derives its wait from nextAllowedMs.
                monitor.nextAllowedMs = nowMs + 100L;
                if (active) {
                    // Counters and gap maxima are reset only when the clock turns on, so they keep
                    // their last values while it is off.
                    monitor.tickCount = 0L;
                    monitor.writeCount = 0L;
                    monitor.maxTickGapMs = 0L;
                    monitor.maxWriteGapMs = 0L;
                }
            }

            // Native ticks are only armed while the BLE owner drives the clock.
            boolean armed = active && bleTicks;
            if (armed != monitor.armed) {
                monitor.armed = armed;
                monitor.pendingTick = null;
                monitor.suspended = false;
                monitor.recentTicks.clear();
                monitor.lastWriteMs = null;
            }
        }

        // Posted after the lock is released, so the connection-priority update runs on the BLE
        // thread with the two flags computed here.
        this.bleHandler.post(new ConnectionPriorityTask(this, active, bleTicks));
    }

    /**
     * Fails every queued start result with a FOREGROUND_SERVICE error carrying the exception
     * message, then empties the queue. Without an attached service it drops all owners, stops the
     * service and schedules an immediate idle stop. With a service it goes through stopPlayback,
     * which still sees the owners and proceeds unless a stop is already pending.
     */
    public final void handleStartFailure(Exception error) {
        this.bleHandler.post(new ResultPost(4, this, error));
        Iterator iterator = this.pendingResults.iterator();

        while (iterator.hasNext()) {
            StartRequest request = (StartRequest) iterator.next();
            request.result.error("FOREGROUND_SERVICE", "后台服务启动失败：" + error.getMessage(), null);
        }

        this.pendingResults.clear();
        if (this.playbackService == null) {
            this.ownerStates.clear();
            this.app.stopService(new Intent(this.app, PulsePlaybackService.class));
            this.scheduleIdleStop(false);
        } else {
            this.stopPlayback();
        }
    }

    /**
     * Answers each queued request with TRUE when its owner is still registered with ticks set, and
     * with null otherwise; for example, a "ble" request whose Owner has ticks false gets null.
     * Without a service, or during a stop, it does nothing and leaves the queue intact.
     */
    public final void flushPendingResults() {
        if (this.playbackService != null && this.stoppingToken == null) {
            Iterator iterator = this.pendingResults.iterator();

            while (iterator.hasNext()) {
                StartRequest request = (StartRequest) iterator.next();
                MethodChannel.Result result = request.result;
                Owner owner = (Owner) this.ownerStates.get(request.owner);
                result.success(owner != null && owner.ticks ? Boolean.TRUE : null);
            }

            this.pendingResults.clear();
        }
    }

    public final boolean hasActiveOwners() {
        return !this.ownerStates.isEmpty();
    }

    /**
     * True as soon as any owner asked for the microphone; setOutputActive compares this before and
     * after a change.
     */
    public final boolean hasActiveMicrophone() {
        Collection owners = this.ownerStates.values();
        Iterator iterator = owners.iterator();
        while (iterator.hasNext()) {
            Owner owner = (Owner) iterator.next();
            if (owner.microphone) {
                return true;
            }
        }
        return false;
    }

    /**
     * Launches from the attached activity. When no activity is attached the callback gets
     * NO_ACTIVITY, and a launch exception becomes OPEN_FAILED with the exception's message.
     */
    public final void openActivity(Intent intent, MethodChannel.Result callback) {
        Context context = this.activity;
        if (context == null) {
            callback.error("NO_ACTIVITY", "请返回应用后再操作", null);
        } else {
            try {
                context.startActivity(intent);
                callback.success(null);
            } catch (Exception error) {
                callback.error("OPEN_FAILED", "无法打开页面：" + error.getMessage(), null);
            }
        }
    }

    /**
     * Builds a JSON snapshot from clockState.diagnostics plus gap, service, wake-lock and
     * power-manager state. It stores the snapshot under lastOutputClock and, for reason
     * output_timeout, also under lastOutputTimeout. Any Throwable is captured as a Kotlin failure
     * and only logged as a warning, so callers never see an exception.
     */
    public final void saveDiagnostics(String reason) {
        this.lastDiagnosticsTime = SystemClock.elapsedRealtime();
        Object outcome;
        try {
            PowerManager power = this.app.getSystemService(PowerManager.class);
            JSONObject diagnosticsJson = (new JSONObject(this.clockState.diagnostics(this.lastDiagnosticsTime))).put("time", System.currentTimeMillis()).put("reason", reason).put("pumpGapMs", this.pumpGapMs).put("sleepGapMs", this.sleepGapMs).put("foregroundService", this.playbackService != null);
            PulsePlaybackService service = this.playbackService;
            boolean wakeLockHeld = false;
            if (service != null) {
                PowerManager.WakeLock wakeLock = service.wakeLock;
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLockHeld = true;
                }
            }
            JSONObject fullJson = diagnosticsJson.put("wakeLockHeld", wakeLockHeld).put("screenInteractive", power.isInteractive()).put("powerSaveMode", power.isPowerSaveMode()).put("deviceIdle", power.isDeviceIdleMode()).put("ignoringBatteryOptimizations", power.isIgnoringBatteryOptimizations(this.app.getPackageName()));
            // isBackgroundRestricted exists only from API 28, so older devices omit this key.
            if (Build.VERSION.SDK_INT >= 28) {
                fullJson.put("backgroundRestricted", this.app.getSystemService(ActivityManager.class).isBackgroundRestricted());
            }

            SharedPreferences.Editor editor = this.prefs.edit().putString("lastOutputClock", fullJson.toString());
            if (reason.equals("output_timeout")) {
                editor.putString("lastOutputTimeout", fullJson.toString());
            }

            // apply updates the in-memory preferences at once and writes to disk asynchronously.
            editor.apply();
            // Snapshots with reason "running" are stored but not logged.
            if (!reason.equals("running")) {
                Log.i("MagicBirdClock", fullJson.toString());
            }

            outcome = kotlin.Unit.INSTANCE;
        } catch (Throwable error) {
            outcome = kotlin.ResultKt.createFailure(error);
        }

        Throwable failure = (outcome instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) outcome).exception : null);
        if (failure != null) {
            Log.w("MagicBirdClock", "Unable to save background diagnostics", failure);
        }
    }

    /**
     * Posts the idle-stop EngineTask only when no owner remains and no activity is attached, as
     * checked at posting time. A delayed call waits 5000 ms; otherwise the task is posted with no
     * delay.
     */
    public final void scheduleIdleStop(boolean delayed) {
        if (!this.hasActiveOwners() && this.activity == null) {
            EngineTask idleStop = new EngineTask(this, 2);
            long delayMs = delayed ? 5000L : 0L;
            this.mainHandler.postDelayed(idleStop, delayMs);
        }
    }

    /**
     * Ignored when there are no owners or a stop is already pending. Setting the token before
     * refreshClockState makes that refresh disable the clock. Owners stay in the map, and the
     * cleanup SessionTask runs on the BLE thread 4500 ms later with this token.
     */
    public final void stopPlayback() {
        if (this.hasActiveOwners() && this.stoppingToken == null) {
            Object token = new Object();
            this.stoppingToken = token;
            this.refreshClockState();
            Iterator iterator = this.pendingResults.iterator();

            while (iterator.hasNext()) {
                StartRequest request = (StartRequest) iterator.next();
                request.result.error("CANCELLED", "后台运行已取消", null);
            }

            this.pendingResults.clear();
            this.bleHandler.postDelayed(new SessionTask(this, token, 0), 4500L);
            channel.EventSink sink = this.eventSink;
            if (sink != null) {
                // Tells the Dart listener about the stop, but only if an event sink is currently
                // set.
                sink.send(kotlin.collections.MapsKt.mapOf(new kotlin.Pair("type", "stop")));
            }
        }
    }

    /**
     * Computes the wait under the monitor lock as nextAllowedMs minus now, floored at 1 ms, and
     * schedules nothing while the clock is disabled. Example: nextAllowedMs 100 ms ahead gives
     * 100, and one already 30 ms past gives 1.
     */
    public final void scheduleClockTick() {
        ClockMonitor monitor = this.clockState;
        long nowMs = SystemClock.elapsedRealtime();
        Long delayMs;
        synchronized (monitor) {
            delayMs = monitor.enabled ? Math.max(1L, monitor.nextAllowedMs - nowMs) : null;
        }

        if (delayMs != null) {
            long delay = delayMs;
            // The default path posts the shared clockTick task on the BLE thread; the other path
            // runs a new ScheduledTickTask on a single-thread executor.
            if (!BuildFlags.USE_SCHEDULER) {
                this.bleHandler.postDelayed(this.clockTick, delay);
            } else {
                ScheduledThreadPoolExecutor executor = this.scheduler;
                if (executor == null) {
                    executor = new ScheduledThreadPoolExecutor(1, new ClockThreadFactory());
                    // Remove-on-cancel drops cancelled ticks from the executor queue right away
                    // instead of keeping them until their delay expires.
                    executor.setRemoveOnCancelPolicy(true);
                    this.scheduler = executor;
                }

                // The task gets a reference to its own future once it is scheduled.
                kotlin.jvm.internal.Ref.ObjectRef futureRef = new kotlin.jvm.internal.Ref.ObjectRef();
                ScheduledFuture future = executor.schedule(new ScheduledTickTask(this, futureRef, 0), delay, TimeUnit.MILLISECONDS);
                futureRef.element = future;
                // Each call replaces this reference with the newest future.
                this.scheduledFuture = future;
            }
        }
    }

    /**
     * Updates the mic session gate under its own lock, then notifies the BLE thread only while
     * some owner is active.
     */
    public final void setActivityInBackground(boolean inBackground) {
        SessionTracker tracker = this.micGate;
        synchronized (tracker) {
            tracker.interrupted = inBackground;
            tracker.updateSession("activity_returned");
        }

        if (this.hasActiveOwners()) {
            this.bleHandler.post(new StateNotifier(this, inBackground));
        }
    }

    /**
     * Any owner argument other than "remote", including a missing one, is treated as "ble"; active
     * counts only when the argument is exactly Boolean TRUE. The state before the change is
     * captured first, because the branches below compare it with the state after.
     */
    public final void setOutputActive(MethodCall call, MethodChannel.Result result) {
        String owner;
        if (kotlin.jvm.internal.Intrinsics.areEqual(call.argument("owner"), "remote")) {
            owner = "remote";
        } else {
            owner = "ble";
        }

        boolean wasActive = this.hasActiveOwners();
        boolean hadRemote = this.ownerStates.containsKey("remote");
        boolean hadMic = this.hasActiveMicrophone();
        boolean activeValue = kotlin.jvm.internal.Intrinsics.areEqual(call.argument("active"), Boolean.TRUE);
        // Activation during a pending stop throws instead of answering result; deactivation is
        // still allowed.
        if (this.stoppingToken != null && activeValue) {
            throw new IllegalStateException("正在停止输出");
        } else {
            boolean changed;
            if (activeValue) {
                // put replaces any existing entry for the same owner. The result is queued rather
                // than answered, so Dart waits until a service is attached.
                this.ownerStates.put(owner, new Owner(kotlin.jvm.internal.Intrinsics.areEqual(call.argument("microphone"), Boolean.TRUE), kotlin.jvm.internal.Intrinsics.areEqual(call.argument("nativeTicks"), Boolean.TRUE)));
                this.pendingResults.add(new StartRequest(owner, result));
                changed = true;
            } else {
                this.ownerStates.remove(owner);
                // Cancel this owner's pending requests; the others are compacted to the front.
                ArrayList requests = this.pendingResults;
                // Example: requests [ble#1, remote, ble#2] with owner ble cancels ble#1 and ble#2
                // and copies remote to index 0, so kept is 1. The trim loop below then removes
                // indexes 2 and 1, leaving [remote].
                int lastIndex = kotlin.collections.CollectionsKt.getLastIndex(requests);
                int kept = 0;
                if (lastIndex >= 0) {
                    int index = 0;
                    while (true) {
                        Object item = requests.get(index);
                        StartRequest request = (StartRequest) item;
                        String requestOwner = request.owner;
                        if (requestOwner.equals(owner)) {
                            request.result.error("CANCELLED", "后台运行已取消", null);
                        }

                        if (!requestOwner.equals(owner)) {
                            if (kept != index) {
                                requests.set(kept, item);
                            }

                            ++kept;
                        }

                        if (index == lastIndex) {
                            break;
                        }

                        ++index;
                    }
                }

                // Removes from the end back down to kept, so the remaining indexes do not shift
                // during removal.
                if (kept < requests.size()) {
                    int index = kotlin.collections.CollectionsKt.getLastIndex(requests);
                    if (index >= kept) {
                        while (true) {
                            requests.remove(index);
                            if (index == kept) {
                                break;
                            }

                            --index;
                        }
                    }
                }

                changed = true;
                // Deactivation answers right away with null.
                result.success(null);
            }

            PulsePlaybackService host = this.playbackService;
            // With the last owner gone, the stop state is reset. Only a previously active session
            // refreshes the clock and stops the service, and scheduleIdleStop waits 5000 ms after
            // such a session and not at all otherwise.
            if (!this.hasActiveOwners()) {
                this.stoppingToken = null;
                this.playbackService = null;
                if (wasActive) {
                    this.refreshClockState();
                    this.app.stopService(new Intent(this.app, PulsePlaybackService.class));
                }

                this.scheduleIdleStop(wasActive);
            } else if (host == null || this.stoppingToken != null) {
                if (!wasActive) {
                    try {
                        // From API 26, a background app must use startForegroundService to launch
                        // a service that will run in the foreground.
                        if (Build.VERSION.SDK_INT >= 26) {
                            ContextCompat.startForegroundService(this.app, new Intent(this.app, PulsePlaybackService.class));
                        } else {
                            this.app.startService(new Intent(this.app, PulsePlaybackService.class));
                        }
                    } catch (Exception error) {
                        this.handleStartFailure(error);
                    }
                }
            } else {
                // The foreground notification is only restarted when remote or microphone use changed.
                boolean restartForeground = hadRemote == this.ownerStates.containsKey("remote") && hadMic == this.hasActiveMicrophone() ? false : changed;
                // changed is true on both branches, so the foreground is restarted exactly when
                // remote presence or microphone use differs. Example: adding "remote" next to a
                // "ble" owner flips containsKey("remote") from false to true, so restartForeground
                // is true.
                this.attachService(host, restartForeground);
            }
        }
    }
}
