/*
 * An IntentService that loads a named cache file into a fresh AudioCacheMap, one request at a time
 * on its worker thread. It announces the result with a local broadcast whose action ends in the
 * outcome's name. The current load's cancel flag is kept in a field so that onDestroy, which runs
 * on the main thread, can stop that load.
 */
package com.mivorio.dev476632.app488047;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by the FILENAME extra on the worker thread and registers the map under
 * that name before it reports LOADED. Each request ends in a LOADED, CANCELLED, FILE_NOT_FOUND or
 * ERROR intent carrying the request's extras.
 */
public class AudioCacheLoader extends IntentService
{
    private LocalBroadcastManager localBroadcaster;
    /**
     * Non-null only while a load runs.
     */
    private Cancelable cancelable;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Stops a load still running on the worker thread; it then reports CANCELLED.
        if (cancelable != null)
        {
            cancelable.cancel();
            cancelable = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final Cancelable flag = new CancelFlag();
        // Stays ERROR for a missing or empty filename and for any read error other than a missing
        // file.
        String outcome = "ERROR";

        if (filename != null && filename.length() > 0)
        {
            // Set before loading so onDestroy can reach this load's flag.
            cancelable = flag;
            AudioCacheMap audioCacheMap = new AudioCacheMap();

            try
            {
                audioCacheMap.load(this, filename, flag);
                // A cancelled load may hold only some of the records, so it is not registered.
                if (flag.isCancelled())
                {
                    outcome = "CANCELLED";
                }
                else
                {
                    AudioCacheService.registerCache(filename, audioCacheMap);
                    outcome = "LOADED";
                }
            }
            catch (FileNotFoundException e)
            {
                outcome = "FILE_NOT_FOUND";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            // Cleared after every request, whatever the outcome.
            cancelable = null;
        }

        Intent broadcastIntent = new Intent();
        // Example: a missing file gives an action ending in broadcast.FILE_NOT_FOUND.
        broadcastIntent.setAction(
            "com.mivorio.dev476632.app488047.AudioCacheLoader.broadcast." + outcome);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras, FILENAME included, go back with the reply so receivers can match
        // it to their request.
        broadcastIntent.putExtras(intent.getExtras());
        localBroadcaster.sendBroadcast(broadcastIntent);
    }
}
