package com.example.liquid_glass_app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import app.platform.PulseController;

/**
 * Keeps the process in the foreground while some owner drives output. It attaches itself to the
 * controller when started; the controller decides when it stops.
 */
public final class PulsePlaybackService extends Service {
    public static final String CHANNEL_ID = "pulse_output";
    public static final int NOTIFICATION_ID = 1;

    public volatile PowerManager.WakeLock wakeLock;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PulseController controller = ((PulseApplication) getApplication()).engine;
        if (controller != null) {
            controller.attachService(this, true);
        }
        return START_NOT_STICKY;
    }

    /**
     * The notification names remote or BLE output, and the type covers the microphone while an
     * owner uses it, so the controller restarts this when either changes.
     */
    public void startOutputForeground(PulseController controller) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Notification channels exist from API 26; older versions post without one.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.output_channel), NotificationManager.IMPORTANCE_LOW));
        }
        boolean remote = controller.ownerStates.containsKey("remote");
        Notification notification = (Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(remote ? R.string.output_remote : R.string.output_ble))
                .setOngoing(true)
                .build();
        if (Build.VERSION.SDK_INT >= 29) {
            int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
            if (controller.hasActiveMicrophone()) {
                type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            }
            startForeground(NOTIFICATION_ID, notification, type);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        if (wakeLock == null) {
            wakeLock = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MagicBird:output");
        }
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    @Override
    public void onDestroy() {
        PowerManager.WakeLock lock = wakeLock;
        if (lock != null && lock.isHeld()) {
            lock.release();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
