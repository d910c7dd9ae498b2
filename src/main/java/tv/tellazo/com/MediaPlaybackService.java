/*
 * Keeps media playback running as a foreground service with an ongoing notification and a partial
 * wake lock that holds the CPU awake. Callers use start and stop; each start delivers a title that
 * onStartCommand shows as the notification text. The static foregroundActive flag ties the two
 * sides together: promoteToForeground sets it, onDestroy clears it, and start reads it to pick how
 * to launch. The wake lock is taken on create and on every start command, and is released only in
 * onDestroy.
 */
package tv.tellazo.com;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

public class MediaPlaybackService extends Service {

    public static final String ACTION_START = "tv.tellazo.com.action.PLAYBACK_START";
    public static final String EXTRA_TITLE = "title";

    private static final String CHANNEL_ID = "media_playback";
    private static final int NOTIFICATION_ID = 1001;

    /**
     * Shared between the static start helper and the running instance; volatile so that a write
     * made in the service's callbacks is seen by whichever thread calls start.
     */
    private static volatile boolean foregroundActive;

    private PowerManager.WakeLock wakeLock;

    /**
     * On Android 8 and later, a service launched with startForegroundService must call
     * startForeground promptly. That is only needed when the service is not already in the
     * foreground; a running foreground service just receives a plain startService so it can update
     * its title.
     */
    public static void start(Context context, String title) {
        Intent intent = new Intent(context, MediaPlaybackService.class);
        intent.setAction(ACTION_START);
        intent.putExtra(EXTRA_TITLE, title);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (foregroundActive) {
                context.startService(intent);
            } else {
                context.startForegroundService(intent);
            }
        } else {
            context.startService(intent);
        }
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, MediaPlaybackService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ensureChannel();
        // Promotes as early as possible with the default text, so the foreground requirement is
        // met even before onStartCommand delivers the real title.
        promoteToForeground(getString(R.string.notification_playing_default));
        acquireWakeLock();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Falls back to the default text when the intent is null, as when the system restarts a
        // START_STICKY service, or when the title extra is missing or empty.
        String title = getString(R.string.notification_playing_default);
        if (intent != null) {
            String value = intent.getStringExtra(EXTRA_TITLE);
            if (!TextUtils.isEmpty(value)) {
                title = value;
            }
        }
        promoteToForeground(title);
        acquireWakeLock();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Cleared before anything else so that a later start uses startForegroundService again.
        foregroundActive = false;
        releaseWakeLock();
        super.onDestroy();
    }

    private void promoteToForeground(String contentText) {
        Notification notification = buildNotification(contentText);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Reusing the same notification ID makes each call replace the shown notification
            // rather than add another.
            startForeground(NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        foregroundActive = true;
    }

    private void ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(getString(R.string.notification_channel_description));
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
    }

    private Notification buildNotification(String contentText) {
        Intent launchIntent = new Intent(this, MainActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE is only available from API 23, so it is added conditionally.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent, flags);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(contentText)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build();
    }

    private void acquireWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            return;
        }
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            return;
        }
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TellazoTV:Playback");
        // With reference counting off, repeated acquire calls on the same lock do not stack, and
        // one release frees it. The isHeld check above also stops a second lock from being created
        // while the first is still held.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        // Dropped even when it was not held, so the next acquire always creates a fresh lock.
        wakeLock = null;
    }
}
