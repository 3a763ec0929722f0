/*
 * Runs a MediaPlayer for the current item of one Playlist. It is driven by start intents through
 * onStartCommand and by direct calls through the binder, and it reports back with local broadcasts
 * for state, position, track, now-playing text and errors. play() either resumes the prepared item
 * or builds a new player whose prepare, completion and error callbacks lead to startPlayer,
 * trackEnded and fail. endPlayback tears everything down and stops the service, and every state
 * change is mirrored into the playlist.
 */
package com.mivorio.dev476632.app488047;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.IOException;

/**
 * Plays the items of one playlist through MediaPlayer. The screens bind to it to read its state
 * and start it with PLAY, PAUSE, STOP, PREVIOUS and NEXT intents; it answers with local
 * broadcasts. It keeps its state in its playlist's playbackState and moves the playlist's current
 * index, so a screen holding the same playlist instance sees both.
 */
public class AudioService extends Service {

    /**
     * Sent by name() in STATE_CHANGED, so a receiver can restore it with valueOf; the constant
     * names are part of the broadcast.
     */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * Actions, extras and broadcasts all share this package prefix, which keeps their names
     * distinct from other intent names.
     */
    private static final String PREFIX = "com.mivorio.dev476632.app488047.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    /**
     * Extras of a PLAY intent: the index and seek default to -1 when absent, and the player type
     * defaults to the last one set.
     */
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /**
     * Every broadcast carries CATEGORY_DEFAULT, which newBroadcast adds.
     */
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * STATE holds a PlaybackState name, CURRENT_ITEM the AudioItem as a Parcelable, SEEK_POSITION
     * milliseconds and FILE the item's uri.
     */
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_FILE = PREFIX + "extra.FILE";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * Registered only on Android O and later, where notifications need a channel.
     */
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * The cache file the screens point the cache service at; its records say what is downloaded.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * The running instance, for the playlist manager's calls from its worker thread.
     */
    private static volatile AudioService runningService;

    /**
     * Set by the screens; sent back with STATE_CHANGED.
     */
    int playerType;
    /**
     * The playlist index of the item the service is on, -1 before the first.
     */
    volatile int currentTrack = -1;
    /**
     * volatile because it may be read from other threads through the getters.
     */
    volatile PlaybackState playbackState = PlaybackState.Stopped;

    private volatile Playlist playlist;
    private volatile AudioItem currentItem = AudioItem.empty();
    /**
     * True only while the item plays from a remote address, not from a cached copy, an asset or a
     * local file.
     */
    private volatile boolean streaming;
    private boolean cacheAvailable = true;
    private boolean autoPlay;
    private String nowPlayingText;
    private MediaPlayer player;
    /**
     * Where to jump once the new player is prepared; 0 or -1 means the item starts from its
     * beginning. While a playlist load is pending, it holds the requested seek.
     */
    private int pendingSeek = -1;
    /**
     * Non-null while a PLAY waits for its playlist; pendingTrack and pendingSeek belong to that
     * request.
     */
    private String pendingPlaylistId;
    private int pendingTrack;
    private LocalBroadcastManager broadcastManager;
    /**
     * Uses the main looper, so position ticks and handed-over playlists run on the same thread as
     * onStartCommand and the player's callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Broadcasts the position once a second while playing.
     */
    private final Runnable positionUpdater = new Runnable() {
        public void run() {
            // The chain ends by itself at the first tick after playback leaves Playing.
            if (playbackState == PlaybackState.Playing) {
                broadcastPosition(player.getCurrentPosition());
                handler.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
            }
        }
    };

    /**
     * A playlist the manager loaded is taken up by a play request that waits for it (PLAY with
     * PLAYLIST_ID and PLAYLIST_LOAD_INTENT). Called on the manager's worker thread.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Read once into a local, so the check and the post use the same instance even if the
        // service is destroyed meanwhile.
        final AudioService service = runningService;
        if (service != null) {
            service.handler.post(new Runnable() {
                public void run() {
                    // Posted so playlistLoaded runs on the main thread and never at the same time
                    // as onStartCommand.
                    service.playlistLoaded(playlist);
                }
            });
        }
    }

    /**
     * Nothing waits for an expanded playlist here: the screens hand it over with setPlaylist.
     */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Set last, once the service is ready to take a handed-over playlist.
        runningService = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first so the manager's callback finds no service; removing all callbacks also
        // drops a queued playlistLoaded post and the position ticks.
        runningService = null;
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Binding intents carry START or PLAY; either gives the same binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null; a null action matches no branch and only clears any waiting
        // request.
        String action = intent != null ? intent.getAction() : null;
        // A newer request replaces one still waiting for its playlist.
        pendingPlaylistId = null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            Playlist current = playlist;
            // A request from a finished download may come when this service holds another
            // playlist or none: the saved playlist is loaded first and played when it arrives.
            if (playlistId != null && loadIntent != null && (current == null || !playlistId.equals(current.id))) {
                pendingPlaylistId = playlistId;
                pendingTrack = trackIndex;
                pendingSeek = seekTo;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // If the load intent can no longer be sent, the request is dropped and nothing
                    // plays.
                    pendingPlaylistId = null;
                }
            } else {
                play(trackIndex, seekTo);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            Playlist current = playlist;
            // The playlist's index moves first, and play() then picks it up with no seek; the item
            // restarts unless it is the one already prepared, which resumes where it is.
            if (current != null && current.moveToPrevious())
                play(current.getCurrentIndex(), -1);
        } else if (ACTION_NEXT.equals(action)) {
            Playlist current = playlist;
            if (current != null && current.moveToNext(Playlist.AdvanceReason.MANUAL))
                play(current.getCurrentIndex(), -1);
        }
        // The system does not restart the service after killing it; a screen must start playback
        // again.
        return START_NOT_STICKY;
    }

    private void playlistLoaded(Playlist loaded) {
        // A playlist that nothing waits for, or one for an older request that a newer intent
        // replaced, is ignored.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(pendingTrack, pendingSeek);
        }
    }

    /**
     * -1, no current episode, plays the first one; any other index outside the playlist plays
     * nothing. The item already loaded resumes where it is, or at seekTo when that is not -1.
     */
    private void play(int trackIndex, int seekTo) {
        // Example: trackIndex -1 on a three-item playlist plays item 0, while trackIndex 5 returns
        // at once and changes nothing.
        if (trackIndex == -1)
            trackIndex = 0;
        Playlist current = playlist;
        if (current == null || !current.isValidIndex(trackIndex))
            return;
        AudioItem item = current.getItem(trackIndex);
        // The playlist's index is updated even when the same item resumes, so it stays in step
        // with currentTrack.
        current.setCurrentIndex(trackIndex);
        // TRACK_CHANGED goes out only when the index actually changes; playing track 2 twice sends
        // it once.
        if (currentTrack != trackIndex) {
            currentTrack = trackIndex;
            Intent intent = newBroadcast(BROADCAST_TRACK_CHANGED);
            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            broadcastManager.sendBroadcast(intent);
        }
        // An item that is already prepared and has the same uri keeps its player, so PLAY after
        // PAUSE continues where it stopped.
        if (isPrepared() && item.isSameAs(currentItem)) {
            if (seekTo >= 0)
                seekTo(seekTo);
            startPlayer();
            return;
        }
        // The old player is released before the new one is made, so at most one player is alive.
        releasePlayer();
        currentItem = item;
        setNowPlayingText(item.title);
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                // pendingSeek is read when preparation finishes, so a seekTo that arrived while
                // Preparing overrides the seek passed to play.
                if (pendingSeek > 0)
                    mp.seekTo(pendingSeek);
                startPlayer();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                trackEnded();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener, and trackEnded cannot follow fail.
                return true;
            }
        });
        try {
            setDataSource(item);
            // Set only after the data source is accepted; a failed source goes to fail() and
            // leaves the previous value.
            pendingSeek = seekTo;
            player.prepareAsync();
        } catch (IOException e) {
            // A bad source never reaches Preparing or the foreground notification; fail() reports
            // it and stops the service.
            fail();
            return;
        }
        setState(PlaybackState.Preparing);
        // The service goes to the foreground while the item prepares, so playback is not cut off
        // when the screens leave.
        startForeground(R.id.audio_playback_notification, buildNotification(item));
    }

    /**
     * A downloaded copy plays when the cache is available and holds one. Otherwise assets open
     * from the playlist's folder, and every other item plays from its address.
     */
    private void setDataSource(AudioItem item) throws IOException {
        // When no cache is registered under CACHE_FILE, or the cache is switched off, the cache is
        // null and the other sources are used.
        AudioCacheMap cache = cacheAvailable ? AudioCacheService.getCache(CACHE_FILE) : null;
        streaming = false;
        if (cache != null && cache.isCached(item.uri)) {
            player.setDataSource(cache.getFilePath(item.uri));
        } else if (item.isAsset()) {
            // Example: folder podcasts and uri ep1.mp3 open podcasts/ep1.mp3 from the app's
            // assets.
            AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.uri);
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            // Closed once the player has been given the descriptor's offset and length.
            descriptor.close();
        } else {
            // A remote or live item that the cache does not hold streams from its address; a local
            // file plays from its path with streaming false.
            streaming = item.isRemote();
            player.setDataSource(item.uri);
        }
    }

    /**
     * After a track ends the next one plays when tracks repeat, or with auto-play until the end of
     * the playlist. Otherwise playback stops.
     */
    private void trackEnded() {
        Playlist current = playlist;
        // Example: with repeat OFF and auto-play off, playback stops after any track; with
        // auto-play on, it stops once moveToNext reports the end.
        if (current != null && (autoPlay || current.repeatMode != Playlist.RepeatMode.OFF)
                && current.moveToNext(Playlist.AdvanceReason.TRACK_ENDED)) {
            // A seek of 0 sets no pending seek, so the next track starts at its beginning.
            play(current.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    private void startPlayer() {
        player.start();
        setState(PlaybackState.Playing);
        // The ticks are removed before posting, so resuming twice never runs two tick chains.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    private void pause() {
        // Ignored in any other state, so PAUSE while preparing does nothing.
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // Leaves the foreground but keeps the notification.
            stopForeground(false);
        }
    }

    private void stop() {
        // A second STOP does nothing, so stopSelf and the Stopped broadcast happen only once.
        if (playbackState != PlaybackState.Stopped)
            endPlayback();
    }

    /**
     * The error message names the episode; playback then ends as on STOP.
     */
    private void fail() {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_playback_error, currentItem.title));
        broadcastManager.sendBroadcast(intent);
        // Receivers get the error before the change to Stopped.
        endPlayback();
    }

    private void endPlayback() {
        // Ticks and the player go first, then the placeholder text and Stopped are broadcast, and
        // only then is the notification removed and the service stopped; a bound screen keeps the
        // service alive after stopSelf.
        releasePlayer();
        setNowPlayingText(getString(R.string.no_track));
        setState(PlaybackState.Stopped);
        stopForeground(true);
        stopSelf();
    }

    private void releasePlayer() {
        // Ticks are removed before the player is released and nulled, because a tick still queued
        // while the state is Playing would call getCurrentPosition on it.
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        Playlist current = playlist;
        // Mirrored so a screen that holds the same playlist instance can read the state without a
        // broadcast.
        if (current != null)
            current.playbackState = state;
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // currentItem is kept after a stop, so a Stopped broadcast still names the last item.
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        // The broadcast carries no text; receivers read the text back through getNowPlayingText.
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
    }

    private void broadcastPosition(int position) {
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        // FILE lets a receiver tell which episode the position belongs to.
        intent.putExtra(EXTRA_FILE, currentItem.uri);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Tapping the notification opens the app's main screen.
     */
    private android.app.Notification buildNotification(AudioItem item) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // The extra tells the launched screen that it was opened from the notification.
        intent.putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(item.title)
                .setContentText(playlist.title)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The service takes this instance and keeps its state in it. A null playlist is allowed.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist takes on the current state, and currentTrack becomes the index of
            // the current item's uri in it, so a later play of that index counts as no track
            // change.
            playlist.playbackState = playbackState;
            currentTrack = playlist.indexOf(currentItem.uri);
        }
    }

    /**
     * With the cache available, as it is from the start, an item the cache holds plays from the
     * downloaded copy.
     */
    void setCacheAvailable(boolean available) {
        cacheAvailable = available;
    }

    /**
     * With auto-play, a finished track is followed by the next one even when repeat is off.
     */
    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        Playlist current = playlist;
        if (current != null)
            current.repeatMode = repeatMode;
    }

    Playlist.ShuffleMode getShuffleMode() {
        Playlist current = playlist;
        // SEQUENTIAL when no playlist is held.
        return current != null ? current.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The item the service is on, or AudioItem.empty() before the first.
     */
    AudioItem getCurrentItem() {
        return currentItem;
    }

    PlaybackState getPlaybackState() {
        return playbackState;
    }

    int getPlayerType() {
        return playerType;
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * True while an item is loaded and can report its position and length.
     */
    boolean isPrepared() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    boolean isStreaming() {
        // Both are false when stopped; while Preparing, Playing or Paused, exactly one of
        // isStreaming and isPlayingLocalFile is true.
        return streaming && !isStopped();
    }

    boolean isPlayingLocalFile() {
        return !streaming && !isStopped();
    }

    /**
     * Milliseconds, or -1 when nothing is loaded.
     */
    int getCurrentPosition() {
        // Returns -1 in Stopped and Preparing, when the player has no position or length to
        // report.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * Before the item is prepared, the position is taken up once it is.
     */
    void seekTo(int position) {
        // While Playing or Paused the jump is broadcast at once rather than at the next tick; when
        // Stopped, the call is ignored.
        if (isPrepared()) {
            player.seekTo(position);
            broadcastPosition(position);
        } else if (playbackState == PlaybackState.Preparing) {
            pendingSeek = position;
        }
    }

    /**
     * The episode's title while one is loaded, and the no_track placeholder otherwise.
     */
    boolean hasNowPlayingText() {
        return nowPlayingText != null && nowPlayingText.length() > 0;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Action names that callers use to build PLAY, PAUSE, STOP, PREVIOUS and NEXT intents for this
     * service.
     */
    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }
}
