/*
 * Marks one entry of an on-disk audio cache as downloaded. A SET_DOWNLOADED request loads the
 * cache file named in its extras into a fresh AudioCacheMap, records the key's path, retained flag
 * and DOWNLOADED state, and writes the map back to the same file. Requests run one at a time on
 * IntentService's worker thread and end in a local SAVED, CANCELLED or ERROR broadcast that
 * carries the request's extras. The foreground handling, the main-thread CANCEL and the
 * queuedRequests count follow AudioCacheSaver. Here, though, a CANCEL intent is also queued and
 * counted, and the worker treats it as a no-op.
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

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioCacheUpdater extends IntentService
{
    /**
     * These are the same values AudioCacheSaver uses, so both services post to one channel.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private LocalBroadcastManager localBroadcaster;
    // Set on the worker thread and read on the main thread.
    private volatile Cancelable cancelable;
    /**
     * True only while startForeground is in effect; it is checked in onDestroy and after each
     * request.
     */
    private boolean foreground;
    // Requests in the queue or running, so the service stays in the foreground until the last.
    private final AtomicInteger queuedRequests = new AtomicInteger();

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcaster = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(
            Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; the channel is registered before any
        // notification is posted to it.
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
        // Trips the flag of a load or save that may still be running on the worker thread, which
        // keeps its own reference to the flag.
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
        if (intent != null)
        {
            // Each start posts the same notification id again, updating a single notification.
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
                // Handled on the main thread because the worker thread may be busy with a load or
                // save and would see a queued CANCEL only after it.
                if (action.equals(
                    "com.mivorio.dev476632.app488047.AudioCacheUpdater.action.CANCEL"))
                {
                    if (cancelable != null)
                    {
                        cancelable.cancel();
                    }

                    stopForeground(true);
                    foreground = false;
                    // Unlike AudioCacheSaver, this branch does not return, so the CANCEL intent is
                    // also counted and queued below.
                    stopSelf();
                }
            }
        }

        // Every intent is counted here, CANCEL included, and onHandleIntent lowers the count once
        // per intent, whatever its action, which keeps the count balanced.
        queuedRequests.incrementAndGet();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Each break handling skips the rest of the work, including the fallback ERROR broadcast,
        // but still reaches the count decrement at the end.
        handling:
        if (intent != null)
        {
            final String action = intent.getAction();
            // Calling equals on the constant lets a null action fall through without an exception.
            if ("com.mivorio.dev476632.app488047.AudioCacheUpdater.action.SET_DOWNLOADED"
                .equals(action))
            {
                final String audioCacheFileName = intent.getStringExtra(
                    "com.mivorio.dev476632.app488047.extra.AUDIO_CACHE_FILENAME");
                // Each of the three extras must be non-null and non-empty. If any one fails,
                // control drops out of the nested ifs to the ERROR broadcast.
                if (audioCacheFileName != null && audioCacheFileName.length() > 0)
                {
                    final String key = intent.getStringExtra("com.mivorio.dev476632.app488047.extra.KEY");
                    if (key != null && key.length() > 0)
                    {
                        final String path = intent.getStringExtra("com.mivorio.dev476632.app488047.extra.PATH");
                        if (path != null && path.length() > 0)
                        {
                            // Starts empty, so when no cache file exists yet the saved map holds
                            // only this key.
                            final AudioCacheMap audioCacheMap = new AudioCacheMap();

                            // Kept here too, as onDestroy clears the field while this request
                            // may still run.
                            Cancelable cancelFlag = new CancelFlag();
                            cancelable = cancelFlag;

                            // read existing cache
                            try
                            {
                                // If the load is cancelled, the partly read map is discarded and
                                // nothing is written back.
                                audioCacheMap.load(this, audioCacheFileName, cancelFlag);
                                if (cancelFlag.isCancelled())
                                {
                                    broadcastCancelled(intent);
                                    cancelable = null;
                                    break handling;
                                }
                                // The load has finished; a new flag is published for the save
                                // further down.
                                cancelable = null;
                            }
                            catch (FileNotFoundException e)
                            {
                                // missing cache file is OK
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                // Any other read failure stops here, before the save, so a map
                                // that failed to load is never written over the file.
                                broadcastError(intent);
                                cancelable = null;
                                break handling;
                            }

                            // update cache
                            audioCacheMap.setFilePath(key, path);
                            // These setters change only the in-memory map; nothing reaches the
                            // disk until save.
                            audioCacheMap.setRetained(key, true);
                            audioCacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                            if (audioCacheFileName != null && audioCacheFileName.length() > 0)
                            {
                                // Published so that CANCEL in onStartCommand or onDestroy can stop
                                // the write.
                                cancelFlag = new CancelFlag();
                                cancelable = cancelFlag;

                                try
                                {
                                    audioCacheMap.save(this, audioCacheFileName, cancelFlag);

                                    // A cancelled save returns without an exception, so only the
                                    // flag tells CANCELLED apart from SAVED.
                                    if (cancelFlag.isCancelled())
                                    {
                                        broadcastCancelled(intent);

                                        break handling;
                                    }

                                    cancelable = null;

                                    Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction(
                                        "com.mivorio.dev476632.app488047.AudioCacheUpdater.broadcast.SAVED");
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null)
                                    {
                                        // Echoing the request's extras lets the sender match the
                                        // result to the key and path it sent.
                                        broadcastIntent.putExtras(intent.getExtras());
                                    }
                                    localBroadcaster.sendBroadcast(broadcastIntent);

                                    // Leaves the block so the fallback ERROR broadcast below is
                                    // not also sent.
                                    break handling;
                                }
                                catch (IOException e)
                                {
                                    // A write failure is logged, and control then falls through to
                                    // the ERROR broadcast below.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // Reached when an extra is missing or empty, or when the save threw an
                // IOException.
                broadcastError(intent);
            }
            else if ("com.mivorio.dev476632.app488047.AudioCacheUpdater.action.CANCEL".equals(
                action))
            {
                // cancelling is handled in onStartCommand
            }
        }

        // Leaves the foreground once no request waits, counting CANCEL and unknown actions.
        if (queuedRequests.decrementAndGet() <= 0 && foreground)
        {
            // With two SET_DOWNLOADED requests started, the count goes to 2; it drops to 1 after
            // the first, which stays in the foreground, and to 0 after the second, which reaches
            // this line.
            stopForeground(true);
            foreground = false;
        }
    }

    /**
     * Shared by the cancelled load and the cancelled save; it copies the request's extras so
     * receivers can tell which update stopped.
     */
    private void broadcastCancelled(Intent intent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
            "com.mivorio.dev476632.app488047.AudioCacheUpdater.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
        {
            broadcastIntent.putExtras(intent.getExtras());
        }
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Used for missing extras, failed reads and failed writes alike, so receivers cannot tell the
     * causes apart from the broadcast itself.
     */
    private void broadcastError(Intent intent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
            "com.mivorio.dev476632.app488047.AudioCacheUpdater.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
        {
            broadcastIntent.putExtras(intent.getExtras());
        }
        localBroadcaster.sendBroadcast(broadcastIntent);
    }
}
