/*
 * Runs invoice scans as a foreground service. A start intent either updates the progress
 * notification from its done and total extras and takes a partial wake lock, or, with the finish
 * action, swaps in a finished notification, posts a copy under a second id and stops. Both paths
 * go through promote under one id, and the start path, the finish path and onDestroy share the
 * wake lock field.
 */
package app.counter.workorders;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Foreground service that shows invoice reading progress and holds a partial
 * wake lock while a scan runs.
 */
public class ScanService extends Service {

    public static final String ACTION_PROGRESS = "app.counter.workorders.SCAN_PROGRESS";
    public static final String ACTION_DONE = "app.counter.workorders.SCAN_DONE";

    /** Notification shown while reading. */
    private static final int READING_ID = 7;
    /** Separate id: stays visible after stopForeground(true). */
    public static final int DONE_ID = 8;

    private PowerManager.WakeLock wakeLock;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Batch is over: one last update, then gone.
        if (intent != null && ACTION_DONE.equals(intent.getAction())) {
            // Promoting the finished notification first replaces the progress text in the
            // foreground notification before that notification is removed.
            Notification done = finishedNotification();
            promote(done);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(DONE_ID, done);
            releaseWake();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        // A sticky restart delivers a null intent, so progress falls back to 0 of 0 and shows the
        // indeterminate Reading invoices text.
        promote(readingNotification(
                intent == null ? 0 : intent.getIntExtra("done", 0),
                intent == null ? 0 : intent.getIntExtra("total", 0)));
        // Only a missing or lapsed lock is replaced, so repeated progress updates do not stack
        // acquisitions.
        if (wakeLock == null || !wakeLock.isHeld()) {
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "counter:scan");
            wakeLock.acquire(60L * 60 * 1000); // safety timeout: one hour
        }
        return START_STICKY;
    }

    private void promote(Notification n) {
        // API 29 and later take an explicit foreground service type, and reusing READING_ID makes
        // each call replace the notification in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(READING_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(READING_ID, n);
        }
    }

    private void ensureChannels() {
        // Channels exist only from API 26, and recreating an existing channel id on each call does
        // not duplicate it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel ch = new NotificationChannel(
                "counter-reading", "Invoice reading",
                NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription("Progress while Counter reads invoices");
        nm.createNotificationChannel(ch);
        nm.createNotificationChannel(new NotificationChannel(
                "counter-done", "Scan finished", NotificationManager.IMPORTANCE_HIGH));
    }

    private PendingIntent openApp() {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT gives both notifications the same PendingIntent,
        // and the intent flags reuse a MainActivity already in the task.
        return PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification readingNotification(int done, int total) {
        ensureChannels();
        // With done 2 and total 5, shown is 2, the text reads Invoice 3 of 5 and the bar is at 2
        // of 5. Done 5 caps the text at 5 of 5, and total 0 makes max 1 with an indeterminate bar.
        int max = Math.max(total, 1);
        int shown = Math.max(0, Math.min(done, max));
        String line = total > 0
                ? "Invoice " + Math.min(shown + 1, max) + " of " + max
                : "Reading invoices";
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, "counter-reading")
                : new Notification.Builder(this);
        return b
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("Counter is reading invoices")
                .setContentText(line)
                .setContentIntent(openApp())
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(max, shown, total <= 0)
                .build();
    }

    private Notification finishedNotification() {
        ensureChannels();
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, "counter-done")
                : new Notification.Builder(this);
        return b
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("Scan finished")
                .setContentText("Tap to check the parts.")
                .setContentIntent(openApp())
                .setAutoCancel(true)
                .build();
    }

    private void releaseWake() {
        // The timed acquire may already have lapsed, and releasing a lock that is not held throws,
        // so isHeld is checked first.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    }

    @Override
    public void onDestroy() {
        // This covers a stop that skips the finish action, so the lock does not stay held until
        // its timeout.
        releaseWake();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
