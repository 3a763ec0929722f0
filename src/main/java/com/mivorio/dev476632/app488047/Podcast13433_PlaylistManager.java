/*
 * Takes load, expand, save and cancel requests as intents. A load reads a file through
 * Playlist.PlaylistLoader and, unless a positive max age is exceeded, makes the result the static
 * current playlist. An expand builds a new playlist from that current one plus tracks named in
 * four string-array resources, and can save it straight after. A save writes the current playlist
 * back through a loader. The current playlist is static, so it carries from one request to the
 * next and across service instances, and an expand or save needs a prior load or
 * setCurrentPlaylist. Cancel acts in onStartCommand, ahead of the queue, by flagging the service
 * and cancelling the live loader or builder.
 */
package com.mivorio.dev476632.app488047;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background worker that loads, expands and saves playlists one intent at a time on the
 * IntentService worker thread. Each step persists its status in shared preferences, so the static
 * status queries (isExpanding and the like) can read it from any context. Results go out as local
 * broadcasts.
 */
public class Podcast13433_PlaylistManager extends IntentService{

    /**
     * Prefix of every action and broadcast name here, exposed through getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev476632.app488047.Podcast13433.PlaylistManager.";
    /**
     * Preferences file whose one key is STATUS, written by setStatus and read by readStatus.
     */
    private static final String SHARED_PREFERENCES_ID = "com.mivorio.dev476632.app488047.Podcast13433.PlaylistManager";

    private static final String EXTRA_FILENAME = "com.mivorio.dev476632.app488047.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev476632.app488047.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev476632.app488047.PlaylistManager.extra.STATUS";

    /**
     * A zero or negative max age turns off the staleness check in loadPlaylist; onHandleIntent
     * uses one day when the extra is absent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev476632.app488047.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String INTENT_API_EXTRA_FILES_RES_ID = "com.mivorio.dev476632.app488047.PlaylistManager.extra.FILES_RES_ID";
    private static final String INTENT_API_EXTRA_TITLES_RES_ID = "com.mivorio.dev476632.app488047.PlaylistManager.extra.TITLES_RES_ID";
    private static final String INTENT_API_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev476632.app488047.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String INTENT_API_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev476632.app488047.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String INTENT_API_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev476632.app488047.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String STATUS = "STATUS";

    /**
     * Set on the main thread by a cancel request and read on the worker thread, hence volatile. It
     * is never cleared, so once set, every later LOAD and EXPAND in this instance ends as
     * cancelled.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status set, used to fill EXTRA_STATUS and read by onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Latest loader and builder, held so onStartCommand and onDestroy can cancel the work in
     * progress from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it, while EXPAND and
     * SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent,
     * so every broadcast finds it set.
     */
    private LocalBroadcastManager broadcastManager;

    public Podcast13433_PlaylistManager() {
        super("Podcast13433_PlaylistManager");
    }

    /**
     * Max age 0 means a playlist loaded from this intent is accepted however old its saved file
     * is.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast13433_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader finished and the file is fresh enough; otherwise it
     * returns null. In that case the status is STALE, NOT_FOUND or ERROR_LOADING, or stays at the
     * caller's LOADING when the loader was cancelled or failed without throwing. The loader goes
     * into the field first so a cancel can reach it mid-load.
     */
    private Playlist loadPlaylist(String fileName, long expiryMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) { return null; }
        try {
            // Taken before loading, so the time the load itself takes is not counted in the file's
            // age.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            if (loader.isCancelled()||loader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
                // do nothing
            } else {
                long ageMillis = now - loader.savedAtMillis;
                // With max age 86,400,000 and a file saved 90,000,000 ms before now, the age
                // exceeds the limit and the result is STALE. A negative age, from a save time
                // later than now, is STALE too.
                if ((expiryMillisecs > 0 && (ageMillis < 0 || ageMillis > expiryMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent sends the LOADED
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN until some instance has written a status. A stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(STATUS)) {
                status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets callers supply the input for a later EXPAND or SAVE without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING plus
     * an error broadcast carrying the file name. Success ends in SAVED and a SAVED broadcast. The
     * loader field is replaced by a saving loader, which is why onDestroy skips cancelling it
     * while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && ! "".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) { return; }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                // Returns here so the error path below runs only on failure.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Callers set the status before broadcasting, because broadcastError and the NOT_LOADED
     * broadcast copy it into EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent ();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit blocks until written; every caller is on the worker thread, so the main
                // thread is not held up.
                editor.commit();
            }
        }
    }

    /**
     * A null file name or id is left out of the intent, so receivers must treat both extras as
     * optional.
     */
    private void broadcastError(String requestedFileName, String playlistId) {
        Intent intent = new Intent ();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (requestedFileName != null) {
            intent.putExtra(EXTRA_FILENAME, requestedFileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the persisted status, so they need no service instance and report the last step
     * written, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still saving is left to finish; any other pending or running load is marked
        // cancelled, as is a pending or running expansion.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.state == Playlist.PlaylistLoader.LoaderState.PENDING || loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.state == Playlist.PlaylistBuilder.ExpanderState.PENDING || expander.state == Playlist.PlaylistBuilder.ExpanderState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra means a one-day limit; createLoadIntent always sends 0, which
                // disables the check.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (playlistFilename != null && ! "".equals(playlistFilename)) {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
                    // Any of the three cancel signals ends the load with CANCELLED_LOADING, even
                    // when a playlist was already built.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent ();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so a receiver calling getCurrentPlaylist
                            // gets the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent ();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // when the loader failed without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached for a null or empty file name.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                String requestedFileName = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a local reference, so a setCurrentPlaylist during expansion does not
                // change the input.
                Playlist inputPlaylist = currentPlaylist;
                if (inputPlaylist != null) {
                    String playlistId = inputPlaylist.id;
                    Playlist outputPlaylist;
                    // A missing id extra yields 0, which getStringArray cannot resolve, so all
                    // four array ids must be supplied.
                    int filesResId = intent.getIntExtra(INTENT_API_EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(INTENT_API_EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(INTENT_API_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(INTENT_API_EXTRA_TRACK_TYPES_RES_ID, 0);
                    requestedFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null file name with the save flag still
                    // attempts a save and ends in ERROR_SAVING; only an empty name turns saving
                    // off.
                    boolean saveAfterExpanding = ! "".equals(requestedFileName) && intent.getBooleanExtra(INTENT_API_EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before building stops here, without creating a
                    // builder.
                    if (cancelled) {
                        outputPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else if (inputPlaylist == null) {
                        outputPlaylist = null;
                    } else {
                        Resources res = getResources();
                        if (res == null) {
                            outputPlaylist = null;
                        } else {
                            // Kept in the field so a cancel can reach the builder while addTracks
                            // runs.
                            expander = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.title);
                            if (expander == null) {
                                outputPlaylist = null;
                            } else {
                                String[] fileNames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypeValues = res.getStringArray(trackTypesResId);
                                expander.author = inputPlaylist.author;
                                expander.imageUrl = inputPlaylist.imageUrl;
                                expander.description = inputPlaylist.description;
                                expander.link = inputPlaylist.link;
                                outputPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypeValues).build();
                            }
                        }
                    }
                    // A cancel during building discards the result even if build returned a
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (outputPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and the EXPANDED
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(outputPlaylist);
                        if (outputPlaylist != null) {
                            Intent broadcastIntent = new Intent ();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = outputPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast and moves the status on to
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(outputPlaylist, requestedFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when no current playlist exists, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist set, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, while onHandleIntent runs queued intents one
     * at a time, so a cancel must act here to reach the step in progress. The cancel intent still
     * goes to super and is queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled  = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels again anything still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
