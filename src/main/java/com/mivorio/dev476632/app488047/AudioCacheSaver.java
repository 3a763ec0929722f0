/*
 * Writes an in-memory audio cache map to the file named by each request's filename extra. The work
 * runs one request at a time on IntentService's worker thread, and each request ends in a local
 * SAVED, CANCELLED or ERROR broadcast that carries the request's extras. onStartCommand moves the
 * service to the foreground on Android O and later, and handles CANCEL at once on the main thread
 * by tripping the current cancel flag. It counts every other intent in queuedRequests.
 * onHandleIntent lowers that count after each request and leaves the foreground when it reaches
 * zero, and onDestroy cancels any save still running.
 */
package com.mivorio.dev476632.app488047;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioCacheSaver extends IntentService
{
    /**
     * AudioCacheUpdater uses the same channel id and notification id, so both services post into
     * one channel.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    /**
     * Set in onCreate before any request is handled; onHandleIntent uses it for every result
     * broadcast.
     */
    private LocalBroadcastManager localBroadcaster;
    // Set on the worker thread and read on the main thread.
    private volatile Cancelable cancelable;
    /**
     * True only while startForeground is in effect, so that stopForeground runs only once per
     * promotion.
     */
    private boolean foreground;
    // Requests in the queue or running, so the service stays in the foreground until the last.
    private final AtomicInteger queuedRequests = new AtomicInteger();

    public AudioCacheSaver()
    {
        // IntentService uses this string as the name of its worker thread.
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcaster = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(
            Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. Registering the channel here means it
        // is in place before onStartCommand posts its first notification to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy()
    {
        // This cancels a save that may still be running on the worker thread. The worker keeps its
        // own reference to the flag, so it still sees the cancel after the field is cleared.
        if (cancelable != null)
        {
            cancelable.cancel();
            cancelable = null;
        }

        if (foreground)
        {
            stopForeground(true);
            foreground = false;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent skips both the foreground promotion and the action check, and goes
        // straight to the queue.
        if (intent != null)
        {
            // Each start posts the same notification id, so repeated requests update one
            // notification instead of adding more.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                Notification notification = new NotificationCompat.Builder(
                    getApplicationContext(), channelId)
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setContentText("").setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp).setShowWhen(false).build();
                foreground = true;
                startForeground(notificationId, notification);
            }

            final String action = intent.getAction();
            if (action != null)
            {
                // CANCEL is handled here on the main thread because the worker thread is busy with
                // the running save and would only reach a queued intent after that save ends.
                if (action.equals(
                    "com.mivorio.dev476632.app488047.AudioCacheSaver.action.CANCEL"))
                {
                    if (cancelable != null)
                    {
                        // The running onHandleIntent holds this same flag object, so after save
                        // returns it takes the CANCELLED branch.
                        cancelable.cancel();
                    }

                    stopForeground(true);
                    foreground = false;
                    // stopSelf() without a start id stops the whole service, so any saves still
                    // waiting in the queue are dropped along with the current one.
                    stopSelf();
                    // A CANCEL is no save, so it stays out of the queue.
                    return START_NOT_STICKY;
                }
            }
        }

        // Every other intent goes to the IntentService queue.
        queuedRequests.incrementAndGet();
        // IntentService posts the intent to its worker thread for onHandleIntent and returns its
        // own restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Intent broadcastIntent;

        boolean error = false;
        // The same value names both the cache to fetch and the file to write.
        final String filename = intent.getStringExtra(
            "com.mivorio.dev476632.app488047.extra.FILENAME");
        AudioCacheMap audioCacheMap = AudioCacheService.getCache(filename);

        // A missing cache or a null or empty filename skips the save and is reported as ERROR
        // below.
        if (audioCacheMap != null && filename != null && filename.length() > 0)
        {
            // Kept here too, as onDestroy clears the field while this save may still run.
            final Cancelable cancelFlag = new CancelFlag();
            // Published so that CANCEL in onStartCommand or onDestroy can reach the save in
            // progress.
            cancelable = cancelFlag;

            try
            {
                audioCacheMap.save(this, filename, cancelFlag);

                // A cancelled save returns without an exception, so only the flag tells CANCELLED
                // apart from SAVED.
                if (cancelFlag.isCancelled())
                {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                        "com.mivorio.dev476632.app488047.AudioCacheSaver.broadcast.CANCELLED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null)
                    {
                        // Copying the request's extras lets receivers match the result to the
                        // filename they asked for.
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    localBroadcaster.sendBroadcast(broadcastIntent);
                }
                else
                {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                        "com.mivorio.dev476632.app488047.AudioCacheSaver.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null)
                    {
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    localBroadcaster.sendBroadcast(broadcastIntent);
                }
            }
            catch (IOException e)
            {
                // A write failure is only logged here and then reported as ERROR; the request is
                // not retried.
                e.printStackTrace();
                error = true;
            }
        }
        else
        {
            error = true;
        }

        if (error)
        {
            broadcastIntent = new Intent();
            broadcastIntent.setAction(
                "com.mivorio.dev476632.app488047.AudioCacheSaver.broadcast.ERROR");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
            {
                broadcastIntent.putExtras(intent.getExtras());
            }
            localBroadcaster.sendBroadcast(broadcastIntent);
        }

        // Leaves the foreground once no request waits; a later request promotes the service again.
        if (queuedRequests.decrementAndGet() <= 0 && foreground)
        {
            // With two saves started, the count goes to 2; it drops to 1 after the first save,
            // which keeps the service in the foreground, and to 0 after the second, which reaches
            // this line.
            stopForeground(true);
            foreground = false;
        }
    }
}
