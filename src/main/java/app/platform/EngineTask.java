/*
 * Runnable with three actions chosen by the action code. Action 0 tears down the BLE side: it
 * cancels the scheduled clock future, shuts the scheduler down, stops scanning, resets the BLE
 * controller and quits the BLE thread. Action 1 is one clock tick. It measures gaps since the last
 * tick, handles output timeouts and issues a new tick under the ClockMonitor lock when allowed. It
 * hands that tick to TickStarter on asyncHandler, saves periodic diagnostics and schedules the
 * next tick. Any other action releases an unused controller, posts action 0 to the BLE handler and
 * dismantles the Flutter engine by hand.
 */
package app.platform;

import android.os.SystemClock;
import android.os.Trace;
import android.util.SparseArray;

import io.flutter.embedding.engine.FlutterJNI;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineConnectionRegistry;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.plugin.platform.PlatformViewsController;
import io.flutter.util.TraceSection;

import java.util.HashMap;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;

public final class EngineTask implements Runnable {
    public final int action;
    public final PulseController controller;

    public EngineTask(PulseController c, int action) {
        this.controller = c;
        this.action = action;
    }

    @Override public final void run() {
        switch (action) {
            case 0: {
                PulseController c = controller;
                if (c.scheduledFuture != null) {
                    c.scheduledFuture.cancel(false);
                }
                c.scheduledFuture = null;
                if (c.scheduler != null) {
                    c.scheduler.shutdownNow();
                }
                c.scheduler = null;
                c.bleController.stopScan();
                c.bleController.reset();
                // quitSafely lets messages already due run first and then stops the looper;
                // anything posted to bleHandler afterwards is not run.
                c.bleThread.quitSafely();
                break;
            }
            case 1: {
                PulseController c = controller;
                long now = SystemClock.elapsedRealtime();
                long wake = SystemClock.uptimeMillis();
                // Skips the gap math on the first tick, while lastTickMs is still 0. Elapsed real
                // time includes deep sleep and uptime does not, so sleepGapMs is the sleep part of
                // the gap. Example: an elapsed gap of 300 ms with an uptime gap of 100 ms gives
                // sleepGapMs 200.
                if (c.lastTickMs > 0) {
                    c.pumpGapMs = now - c.lastTickMs;
                    c.sleepGapMs = Math.max(0, c.pumpGapMs - (wake - c.lastWakeMs));
                }
                c.lastTickMs = now;
                c.lastWakeMs = wake;
                // Diagnostics are saved on every timed-out tick. The device is disconnected only
                // while the link is ready and the output is still timed out on a fresh reading.
                if (c.clockState.isOutputTimedOut(now)) {
                    c.saveDiagnostics("output_timeout");
                    if (c.bleController.ready && c.bleController.clockMonitor.isOutputTimedOut(SystemClock.elapsedRealtime())) {
                        c.bleController.fail("OUTPUT_TIMEOUT", "实时输出超过 1.5 秒未收到新帧，已断开设备。请检查后台用电设置后重新连接。", false);
                    }
                }
                ClockMonitor clock = c.clockState;
                Long tick;
                synchronized (clock) {
                    tick = null;
                    // A tick needs the clock enabled, its 100 ms slot reached and no output
                    // timeout.
                    if (clock.enabled && now >= clock.nextAllowedMs && !clock.isOutputTimedOut(now)) {
                        long next = clock.nextAllowedMs;
                        // Stays on the grid when on time but re-anchors when 50 ms or more late.
                        // Example: with next at 1000, now 1020 gives 1100, while now 1060 gives
                        // 1160.
                        clock.nextAllowedMs = now - next >= 50 ? 100 + now : 100 + next;
                        // While an earlier tick is still pending no new tick is issued, though the
                        // slot above has already advanced.
                        if (clock.pendingTick == null) {
                            if (clock.tickCount > 0) {
                                // The gap is tracked only from the second tick, when
                                // lastTickIssuedMs holds a real time.
                                clock.maxTickGapMs = Math.max(clock.maxTickGapMs, now - clock.lastTickIssuedMs);
                            }
                            clock.tickCount++;
                            clock.lastTickIssuedMs = now;
                            clock.pendingTick = now;
                            // Only an armed, unsuspended clock queues the tick for acceptWrite;
                            // otherwise pendingTick is set but no write can match it.
                            if (clock.armed && !clock.suspended) {
                                // Drop ticks older than 1.5 s before queueing this one
                                while (!clock.recentTicks.isEmpty()) {
                                    kotlin.collections.ArrayDeque ticks = clock.recentTicks;
                                    // Cannot throw, since the loop condition already checked for
                                    // emptiness.
                                    if (ticks.isEmpty()) {
                                        throw new NoSuchElementException("ArrayDeque is empty.");
                                    }
                                    if (now - ((Number) ticks.first()).longValue() < 1500) {
                                        break;
                                    }
                                    clock.recentTicks.removeFirst();
                                }
                                clock.recentTicks.addLast(now);
                            }
                            tick = now;
                        }
                    }
                }
                // TickStarter runs outside the monitor lock and re-checks that the tick is still
                // pending.
                if (tick != null) {
                    c.asyncHandler.post(new TickStarter(c, tick));
                }
                // Saves running diagnostics once lastDiagnosticsTime is 5 s or more behind.
                if (now - c.lastDiagnosticsTime >= 5000) {
                    c.saveDiagnostics("running");
                }
                // Each tick ends by scheduling the next one.
                c.scheduleClockTick();
                break;
            }
            default: {
                PulseController c = controller;
                // Releases only when this controller is still the app's engine, no activity is
                // attached and no owner is active. Clearing app.engine first makes any later run
                // of this action stop at this check.
                if (c.app.engine != c || c.activity != null || c.hasActiveOwners()) {
                    break;
                }
                c.app.engine = null;
                AudioCaptureManager listenChannel = c.listenAudioChannel;
                ((AtomicInteger) listenChannel.sequence).incrementAndGet();
                ((MicEventAdapter) listenChannel.activeStateSink).invoke(Boolean.FALSE);
                if (c.mediaPlayer != null) {
                    c.mediaPlayer.release();
                }
                c.mediaPlayer = null;
                // BLE teardown runs as action 0 on the BLE handler, not on this thread.
                c.bleHandler.post(new EngineTask(c, 0));
                FlutterEngine engine = c.flutterEngine;
                FlutterJNI flutterJNI = engine.flutterJNI;

                // Lifecycle listeners are told of the restart before the engine is taken apart.
                for (FlutterEngine.EngineLifecycleListener listener : engine.engineLifecycleListeners) {
                    listener.onPreEngineRestart();
                }

                FlutterEngineConnectionRegistry registry = engine.pluginRegistry;
                registry.detachFromActivity();
                HashMap plugins = registry.plugins;
                // Iterates over a copy of the keys because plugins.remove inside the loop would
                // otherwise break iteration of the HashMap.
                for (Class pluginClass : new HashSet<Class>(plugins.keySet())) {
                    FlutterPlugin plugin = (FlutterPlugin) plugins.get(pluginClass);
                    if (plugin == null) {
                        continue;
                    }
                    // On failure the trace section is still ended, and any error from ending it is
                    // attached as suppressed before the original is rethrown.
                    TraceSection.begin("FlutterEngineConnectionRegistry#remove ".concat(pluginClass.getSimpleName()));
                    try {
                        // Activity-aware plugins get onDetachedFromActivity only while the
                        // registry still reports an attached activity.
                        if (plugin instanceof ActivityAware) {
                            if (registry.isAttachedToActivity()) {
                                ((ActivityAware) plugin).onDetachedFromActivity();
                            }
                            registry.activityAwarePlugins.remove(pluginClass);
                        }
                        plugin.onDetachedFromEngine(registry.pluginBinding);
                        plugins.remove(pluginClass);
                    } catch (Throwable error) {
                        try {
                            Trace.endSection();
                        } catch (Throwable suppressed) {
                            error.addSuppressed(suppressed);
                        }
                        throw error;
                    }
                    Trace.endSection();
                }
                // Clears leftover entries, such as keys whose plugin value was null and was
                // skipped above.
                plugins.clear();

                PlatformViewsController platformViews = engine.platformViewsController;
                SparseArray views = platformViews.platformViews;
                // The loop ends only once dispose has removed every view from the array.
                while (views.size() > 0) {
                    platformViews.channelHandler.dispose(views.keyAt(0));
                }
                PlatformViewsController secondaryViews = engine.platformViewsController2;
                SparseArray secondary = secondaryViews.platformViews;
                while (secondary.size() > 0) {
                    secondaryViews.channelHandler.dispose(secondary.keyAt(0));
                }
                // The message handler, lifecycle listener and deferred component manager are
                // detached before the native resources are released.
                engine.dartExecutor.flutterJNI.setPlatformMessageHandler(null);
                flutterJNI.removeEngineLifecycleListener(engine.engineLifecycleListener);
                flutterJNI.setDeferredComponentManager(null);
                flutterJNI.detachFromNativeAndReleaseResources();
                FlutterInjector.instance().getClass();
                // Drops the engine from the static engines map by its id.
                FlutterEngine.engines.remove(Long.valueOf(engine.engineId));
                break;
            }
        }
    }
}
