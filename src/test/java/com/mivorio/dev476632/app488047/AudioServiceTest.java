/*
 * Drives AudioService under Robolectric through its start intents and checks the local broadcasts
 * it sends, its playback state and its foreground notification. setUp records the service's
 * broadcasts into a shared list and gives every track file ten minutes of fake media. It then
 * expands the playlist and binds the service with the START action to reach the instance. Each
 * test calls send, which hands an intent to onStartCommand and idles the main looper so queued
 * player callbacks run. heard turns the recorded broadcasts into short strings and clears the
 * list, so each assertion sees only what followed the previous call.
 */
package com.mivorio.dev476632.app488047;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix shared by the action, extra and broadcast names; each name is built by appending a
     * suffix to it.
     */
    private static final String P = "com.mivorio.dev476632.app488047.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp and drained by heard().
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Playlist playlist;
    private AudioService service;

    @Before
    public void setUp() {
        // Only these five broadcast names are recorded; any other broadcast the service sends is
        // not seen by the tests.
        Device.record(app, broadcasts, P + "broadcast.",
                "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR");
        // The device's part: what MediaPlayer finds at each episode's address.
        for (String uri : app.getResources().getStringArray(R.array.Podcast13433_track_files))
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(600000, 0));
        // The expanded playlist has three tracks, indexes 0 to 2, as the repeat-mode tests rely
        // on.
        playlist = PlaylistManagerTest.expanded(app);
        AudioCacheService.registerCache("audio_cache.dat", null); // static: left by an earlier test
        // Bound as the screens bind it, with START; the binder hands over the service.
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        // The binder's service field is read with get() to reach the running instance, so the
        // tests call the same object the screens would.
        service = (AudioService) ((ServiceBinder) created.onBind(start)).service.get();
    }

    /** The started service gets the intent, then queued work on the main thread runs. */
    private void send(Intent intent) {
        // Flags 0 and a fixed start id of 1 for every intent; idling afterwards lets prepared and
        // completion callbacks post their broadcasts before any assertion.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        send(new Intent(action, null, app, AudioService.class));
    }

    /**
     * Seek position is in milliseconds; the player type matches the 2 that attach sets directly.
     */
    private Intent play(int trackIndex, int seekTo) {
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        intent.putExtra(P + "extra.PLAYER_TYPE", 2);
        intent.putExtra(P + "extra.SEEK_TO", seekTo);
        return intent;
    }

    private void attach() {
        service.setPlaylist(playlist);
        // Set on the field, not through an intent, so later plays find it already in place.
        service.playerType = 2;
    }

    /** Broadcast names, with the extra each receiver looks at first. */
    private List<String> heard() {
        List<String> heard = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Strips the prefix and appends the key extra. For example, the state broadcast for
            // playback becomes "STATE_CHANGED Playing"; a missing int extra shows as -1.
            String name = intent.getAction().substring((P + "broadcast.").length());
            if (name.equals("STATE_CHANGED"))
                name += " " + intent.getStringExtra(P + "extra.STATE");
            else if (name.equals("TRACK_CHANGED"))
                name += " " + intent.getIntExtra(P + "extra.TRACK_INDEX", -1);
            else if (name.equals("POSITION_CHANGED"))
                name += " " + intent.getIntExtra(P + "extra.SEEK_POSITION", -1);
            heard.add(name);
        }
        // Clearing here makes each call return only what arrived since the last call.
        broadcasts.clear();
        return heard;
    }

    @Test
    public void playPausesSeeksAndStopsAnEpisode() {
        attach();
        send(play(1, 5000));

        // Expected order: track change, title, Preparing, Playing, and finally the seek to 5000
        // ms.
        assertEquals(Arrays.asList("TRACK_CHANGED 1", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing", "POSITION_CHANGED 5000"), heard());
        assertTrue(service.isPlaying() && !service.isPlayingLocalFile() && service.isStreaming());
        assertEquals(5000, service.getCurrentPosition());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(1, service.currentTrack);
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals("The Long Walk Home", service.getNowPlayingText());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        send(service.getPauseAction());
        // seekTo is called directly, not through send, so the looper is idled by hand.
        service.seekTo(20000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("STATE_CHANGED Paused", "POSITION_CHANGED 20000"), heard());
        assertEquals(20000, service.getCurrentPosition());

        send(service.getStopAction());
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED Stopped"), heard());
        assertEquals("No episode", service.getNowPlayingText());
        // A stopped service reports -1 as its position.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stateBroadcastCarriesWhatTheEpisodeScreenChecks() {
        attach();
        send(play(0, 0));
        // The fourth broadcast, index 3, is the Playing state change, following the order checked
        // in the first test.
        Intent playing = broadcasts.get(3);
        assertEquals(2, playing.getIntExtra(P + "extra.PLAYER_TYPE", 0));
        AudioItem item = playing.getParcelableExtra(P + "extra.CURRENT_ITEM");
        assertTrue(item.isSameAs(playlist.getCurrentItem()));
        assertEquals(playlist.getItem(0), item);
    }

    @Test
    public void previousAndNextFollowTheRepeatMode() {
        attach();
        send(play(2, 0));
        heard();
        // Track 2 is the last; with the default repeat mode, next sends nothing.
        send(service.getNextAction());
        assertEquals(Arrays.asList(), heard());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction());
        // ALL_TRACKS wraps 2 to 0, and previous from 0 wraps back to 2.
        assertEquals("TRACK_CHANGED 0", heard().get(0));
        send(service.getPreviousAction());
        assertEquals("TRACK_CHANGED 2", heard().get(0));
        assertEquals(playlist.getItem(2), service.getCurrentItem());
    }

    /** Plays the last track to its end (the media lasts ten minutes). */
    private void playLastToTheEnd(Playlist.RepeatMode mode) {
        service.setRepeatMode(mode);
        send(play(2, 0));
        // Ten minutes of looper time equals the 600000 ms media length, so completion fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
    }

    @Test
    public void aTrackThatEndsIsFollowedAsTheRepeatModeSays() {
        attach();
        // Each call starts track 2 again. OFF stops at the end, ONE_TRACK replays track 2, and
        // ALL_TRACKS moves to track 0.
        playLastToTheEnd(Playlist.RepeatMode.OFF);
        assertTrue(service.isStopped());
        playLastToTheEnd(Playlist.RepeatMode.ONE_TRACK);
        assertTrue(service.isPlaying());
        assertEquals(2, service.currentTrack);
        playLastToTheEnd(Playlist.RepeatMode.ALL_TRACKS);
        assertTrue(service.isPlaying());
        assertEquals(0, service.currentTrack);
    }

    @Test
    public void anEpisodeThatCannotBeOpenedReportsAnError() {
        // Opening the first track's data source now throws, so preparation never succeeds.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItem(0).uri), new IOException("gone"));
        attach();
        send(play(0, 0));
        // The third broadcast is the error; the state change to Stopped arrives fifth.
        Intent error = broadcasts.get(2);
        assertEquals("Unable to play First Light", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals("STATE_CHANGED Stopped", heard().get(4));
        assertTrue(service.isStopped());
    }

    @Test
    public void aDownloadedEpisodePlaysFromItsCopyWithoutBeingToldTheCacheIsAvailable() {
        // A fresh cache service on the same file name that setUp registered.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.setCurrentFile("audio_cache.dat");
        String uri = playlist.getItem(0).uri;
        cache.enqueueDownload(uri, false);
        // The downloader's report that the file is in place.
        Intent downloaded = new Intent(P + "FileDownloader.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra(P + "extra.FROM_URI", uri);
        downloaded.putExtra(P + "extra.TO_PATH", cache.getFilePath(uri));
        downloaded.putExtra(P + "extra.AUDIO_CACHE_FILENAME", "audio_cache.dat");
        LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);
        shadowOf(Looper.getMainLooper()).idle();
        // setUp registered media only for the remote URIs, so the local copy's path needs its own
        // entry.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(uri)), new ShadowMediaPlayer.MediaInfo(600000, 0));

        // setPlaylist without attach; the play intent still carries player type 2.
        service.setPlaylist(playlist);
        send(play(0, 0));
        assertTrue(service.isPlaying() && service.isPlayingLocalFile() && !service.isStreaming());
    }

    @Test
    public void playFromAFinishedDownloadReloadsTheSavedPlaylist() throws Exception {
        // Saved first so the load intent started below can read the playlist back.
        new Playlist.PlaylistLoader(playlist).save(app, PlaylistManagerTest.FILE);
        // As Podcast13433.buildPlayIntent builds it; the cache service sends it.
        Intent intent = play(2, 0);
        intent.putExtra(P + "extra.PLAYLIST_ID", playlist.id);
        intent.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Podcast13433_PlaylistManager.getActionPrefix());
        intent.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, RequestCodes.next(),
                Podcast13433_PlaylistManager.createLoadIntent(app, PlaylistManagerTest.FILE), 0));
        // The intent names a playlist id and a way to load it; until that load is handled the
        // service stays stopped.
        send(intent);
        assertTrue(service.isStopped());

        // The service started the pending load intent; handling it delivers the playlist and
        // playback of track 2 begins.
        Intent load = shadowOf(app).getNextStartedService();
        PlaylistManagerTest.handle(null, load);

        assertTrue(service.isPlaying());
        assertTrue(playlist.isSameAs(service.getPlaylist()));
        assertEquals(playlist.getItem(2), service.getCurrentItem());
    }

    @Test
    public void aTrackIndexOutsideThePlaylistChangesNothingButNoCurrentEpisodeStartsTheFirst() {
        // Three plays that change nothing: no playlist attached, an empty playlist with index -1,
        // and index 3, which equals the size.
        send(play(0, 0));
        service.setPlaylist(new Playlist.PlaylistBuilder("empty", "Empty").build());
        send(play(-1, 0));
        attach();
        send(play(3, 0));
        assertEquals(Arrays.asList(), heard());
        assertTrue(service.isStopped());
        assertEquals(-1, playlist.getCurrentIndex());

        // With no current episode, index -1 starts the first track.
        send(play(-1, 0));
        assertEquals("TRACK_CHANGED 0", heard().get(0));
        // An out-of-range index while track 0 plays sends nothing and leaves it playing.
        send(play(playlist.size(), 0));
        assertEquals(Arrays.asList(), heard());
        assertTrue(service.isPlaying());
        assertEquals(0, service.currentTrack);
    }
}
