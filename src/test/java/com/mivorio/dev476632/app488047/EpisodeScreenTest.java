/*
 * Opens Podcast13433_Episode with a Device and an EpisodeServer and checks the screen's texts,
 * buttons and menus against the services' state. setUp builds a three-track playlist from the
 * server's URLs and mounts storage. open hands that playlist over as current and launches the
 * screen with a track index. click, select and choose act on the screen and then call device.run,
 * so the started services do their work before the assertions. Tests that wait on downloads
 * running on other threads use device.runUntil. tearDown clears the current playlist, destroys the
 * screen, shuts the services down and stops the server.
 */
package com.mivorio.dev476632.app488047;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The episode screen opened as the list opens it, with the system's and the device's part done by
 * Device; the episodes are served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
    private static final String P = "com.mivorio.dev476632.app488047.";

    private final Application app = RuntimeEnvironment.getApplication();
    private EpisodeServer server;
    private Playlist playlist;
    private Device device;
    private ActivityController<Podcast13433_Episode> screen;
    private Podcast13433_Episode activity;

    /** Three episodes: one served at once, one in two halves with a pause between, one missing. */
    @Before
    public void setUp() throws Exception {
        server = new EpisodeServer();
        // The base URL ends in "/", so the episode paths are appended directly.
        String base = server.url("/");
        playlist = new Playlist.PlaylistBuilder("episodes", "Episodes").addTracks(
                new String[]{base + "one.mp3", base + "slow/two.mp3", base + "missing.mp3"},
                new String[]{"One", "Two", "Three"}, new String[]{"First.", "Second.", null},
                new String[]{"REMOTE_FILE", "REMOTE_FILE", "REMOTE_FILE"}).build();
        // Item 0's date is in a form the screen parses and shows reformatted; item 1's text is
        // not, and is shown as written. A duration of 600 s gives "10:00" and a seek bar max of
        // 600000 ms.
        playlist.getItem(0).date = "Tue, 05 Mar 2024 10:00:00 GMT";
        playlist.getItem(0).duration = 600;
        playlist.getItem(1).date = "last spring";
        // Storage mounted before Device starts the cache service; one test removes it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        device = new Device(app);
    }

    /** LocalBroadcastManager outlives a test: the screen and the services of this one unregister. */
    @After
    public void tearDown() {
        // The current playlist is static and would leak into the next test.
        Podcast13433_PlaylistManager.setCurrentPlaylist(null);
        if (screen != null)
            screen.pause().stop().destroy();
        device.shutDown();
        server.stop();
    }

    /** As the list opens it: the playlist handed over, the episode's index in the intent. */
    private void open(int trackIndex) {
        Podcast13433_PlaylistManager.setCurrentPlaylist(playlist);
        // setup runs the screen through create, start and resume, then idleFor(0) runs what it
        // posted.
        screen = Robolectric.buildActivity(Podcast13433_Episode.class, openIntent(trackIndex)).setup();
        idleFor(0);
        activity = screen.get();
    }

    private Intent openIntent(int trackIndex) {
        Intent intent = new Intent(app, Podcast13433_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        return intent;
    }

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String uri(int trackIndex) {
        return playlist.getUri(trackIndex);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        // performClick returns true only for a view with a click listener, so this also checks
        // that the button is wired.
        assertTrue(activity.findViewById(id).performClick());
        device.run();
    }

    /** The titles of the options menu's visible items. */
    private String menu() {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isVisible())
                shown.append(shown.length() > 0 ? ", " : "").append(menu.getItem(i).getTitle());
        return shown.toString();
    }

    private void select(int id) {
        shadowOf(activity).clickMenuItem(id);
        device.run();
    }

    /** Long-presses the controls and gives the titles of the context menu they show. */
    private List<String> contextMenu() {
        assertTrue(activity.findViewById(R.id.buttons).performLongClick());
        // The long-press menu is shown as an AlertDialog list.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(list.getAdapter().getItem(i).toString());
        return titles;
    }

    private void choose(String title) {
        int position = contextMenu().indexOf(title);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, 0);
        device.run();
    }

    /**
     * Options for an episode that is neither downloading nor downloaded.
     */
    private static final String DOWNLOADABLE = "Share, Download, Rewind, Stop, Settings";

    @Test
    public void showsTheEpisodeOpenedFromTheList() {
        open(0);
        assertEquals("One", text(R.id.title_text));
        assertEquals("1 of 3", text(R.id.track_text));
        assertEquals("Mar 5, 2024", text(R.id.date_text));
        assertEquals("First.", text(R.id.description_text));
        assertEquals("10:00", text(R.id.time_total));
        assertEquals(600000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
    }

    @Test
    public void playStreamsAtOncePauseBlinksTheTimeAndTheSeekBarFollowsAndSeeks() {
        open(0);
        click(R.id.play);
        assertTrue(device.audioService.isPlaying() && device.audioService.isStreaming());
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
        // Three seconds of playback shows as "0:03".
        idleFor(3000);
        assertEquals("0:03", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(device.audioService.isPaused());
        assertTrue(shown(R.id.play));
        assertEquals("Paused", text(R.id.status_text));
        // While paused, the current time hides and shows again every 500 ms.
        idleFor(500);
        assertFalse(shown(R.id.time_current));
        idleFor(500);
        assertTrue(shown(R.id.time_current));

        SeekBar bar = activity.findViewById(R.id.seekbar);
        // fromUser is true, as in a drag, so the screen seeks the service.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true); // a drag
        idleFor(0);
        assertEquals(30000, device.audioService.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void playInDownloadFirstModeDownloadsWithProgressThenPlaysTheDownloadedCopy() {
        // commit writes before the screen is opened, so the screen sees the download-first mode.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        open(1);
        // No device.run yet, so "Queued" is visible before the download starts.
        activity.findViewById(R.id.play).performClick();
        idleFor(0);
        assertEquals("Queued", text(R.id.status_text));
        device.runUntil(() -> shown(R.id.download_progress));
        assertTrue(text(R.id.status_text), text(R.id.status_text).matches("Downloading .+ of .+"));
        ProgressBar bar = activity.findViewById(R.id.download_progress);
        assertEquals(EpisodeServer.SLOW_SIZE, bar.getMax());
        // The server holds back the second half, so progress stays strictly between 0 and
        // SLOW_SIZE.
        assertTrue(bar.getProgress() > 0 && bar.getProgress() < EpisodeServer.SLOW_SIZE);
        assertTrue(device.audioService.isStopped());

        // Lets the second half through so the download can finish.
        server.release();
        device.runUntil(() -> device.cacheService.isCached(uri(1)));
        assertFalse(shown(R.id.download_progress));
        assertEquals("Downloaded", text(R.id.status_text));
        click(R.id.play);
        assertTrue(device.audioService.isPlaying() && device.audioService.isPlayingLocalFile());
    }

    @Test
    public void optionsMenuShowsWhatTheStateAllowsAndDoesIt() {
        open(0);
        assertEquals(DOWNLOADABLE, menu());
        // Clicked without running the services, so the menu shows Cancel before the download
        // completes.
        shadowOf(activity).clickMenuItem(R.id.download);
        idleFor(0);
        assertEquals("Share, Cancel download, Rewind, Stop, Settings", menu());
        device.runUntil(() -> device.cacheService.isCached(uri(0)));
        assertEquals("Share, Delete download, Rewind, Stop, Settings", menu());
        select(R.id.delete);
        assertFalse(device.cacheService.isCached(uri(0)));
        assertEquals("Deleted", text(R.id.status_text));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(DOWNLOADABLE, menu());

        select(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to One (Mar 5, 2024) " + uri(0), share.getStringExtra(Intent.EXTRA_TEXT));
        select(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        click(R.id.play);
        idleFor(2000);
        // Two seconds in, rewind brings the position back under a second.
        select(R.id.rewind);
        assertTrue(device.audioService.getCurrentPosition() < 1000);
        assertEquals("0:00", text(R.id.time_current));
        select(R.id.stop);
        assertTrue(device.audioService.isStopped());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void contextMenuOnTheControlsOffersTheListsPlaybackAndDownloadActions() {
        open(0);
        assertEquals(Arrays.asList("Download and play", "Download", "Stream"), contextMenu());
        choose("Download and play");
        // Waits because download-and-play starts playback only once the copy is in place.
        device.runUntil(() -> device.audioService.isPlaying());
        assertTrue(device.audioService.isPlayingLocalFile());
        idleFor(1000);
        assertEquals(Arrays.asList("Pause", "Stop", "Rewind", "Delete download"), contextMenu());
        choose("Pause");
        assertTrue(device.audioService.isPaused());
        assertEquals(Arrays.asList("Play", "Stop", "Rewind", "Delete download"), contextMenu());
    }

    @Test
    public void followsTheServiceToTheNextEpisodeAndANewIntentToItsEpisode() {
        open(0);
        click(R.id.play);
        // 600000 ms is the first episode's full length.
        idleFor(600000); // the episode ends; playback goes on with the next one
        assertEquals(1, device.audioService.currentTrack);
        assertEquals("Two", text(R.id.title_text));
        assertEquals("2 of 3", text(R.id.track_text));
        assertEquals("last spring", text(R.id.date_text));
        assertTrue(shown(R.id.pause));

        // Shows track 2 while the service plays track 1, so Play is shown and the menu offers the
        // current episode.
        screen.newIntent(openIntent(2));
        assertEquals("Three", text(R.id.title_text));
        assertEquals("No description", text(R.id.description_text));
        assertTrue(shown(R.id.play));
        idleFor(0);
        assertTrue(menu().contains("Current episode"));
        select(R.id.goto_current_track);
        assertEquals("Two", text(R.id.title_text));
    }

    @Test
    public void goToTheCurrentEpisodeWithNothingPlayingOnlySaysSo() {
        open(1);
        assertFalse(menu().contains("Current episode"));
        select(R.id.goto_current_track);
        assertEquals("Nothing is playing", ShadowToast.getTextOfLatestToast());
        assertEquals("Two", text(R.id.title_text));
    }

    @Test
    public void aFailedDownloadEndsWithTheDownloadersMessage() {
        open(2);
        select(R.id.download);
        device.runUntil(() -> device.cacheService.getStatus(uri(2)) == CacheItem.CacheState.ERROR);
        assertEquals("Error: HTTP 404 Not Found", text(R.id.status_text));
        assertEquals(DOWNLOADABLE, menu());
    }

    @Test
    public void cancelEndsARunningDownload() {
        open(1);
        select(R.id.download);
        device.runUntil(() -> shown(R.id.download_progress));
        assertEquals("Share, Cancel download, Rewind, Stop, Settings", menu());
        // Cancelled while the server holds back the second half; release then lets the connection
        // end.
        select(R.id.cancel_download);
        server.release();
        device.runUntil(() -> device.cacheService.getStatus(uri(1)) == CacheItem.CacheState.CANCELLED);
        assertEquals("Download cancelled", text(R.id.status_text));
        assertFalse(shown(R.id.download_progress));
        assertEquals(DOWNLOADABLE, menu());
    }

    @Test
    public void downloadFirstWithoutStorageSaysSoWhileStreamStillPlays() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        // With storage removed, download-first play only shows a toast and queues nothing, yet
        // streaming still works.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        open(0);
        click(R.id.play);
        assertEquals("Storage is not available", ShadowToast.getTextOfLatestToast());
        assertEquals(CacheItem.CacheState.NONE, device.cacheService.getStatus(uri(0)));
        choose("Stream");
        assertTrue(device.audioService.isPlaying() && device.audioService.isStreaming());
    }

    @Test
    public void aCacheReadFromDiskAfterOpeningUpdatesTheDownloadItems() throws Exception {
        // A 3000-byte file and a cache map saved under the name Device registers, written before
        // the screen opens.
        File copy = new File(app.getCacheDir(), "one.mp3");
        Files.write(copy.toPath(), new byte[3000]);
        AudioCacheMap saved = new AudioCacheMap();
        saved.setFilePath(uri(0), copy.getPath());
        saved.setRetained(uri(0), true);
        saved.setStatus(uri(0), CacheItem.CacheState.DOWNLOADED);
        saved.save(app, "audio_cache.dat", new CancelFlag());
        open(0);
        assertEquals(DOWNLOADABLE, menu());
        // Before this the cache is not yet read, so the menu still offers Download.
        device.run(); // the cache service's loader reads the file
        assertEquals("Share, Delete download, Rewind, Stop, Settings", menu());
    }

    @Test
    public void upReturnsToTheParentTheManifestNamesOnlyWhenTheScreenListsIt() {
        for (String parent : new String[]{P + "Podcast13433", P + "PodcastPreferences"}) {
            ActivityInfo info = new ActivityInfo();
            info.name = Podcast13433_Episode.class.getName();
            info.packageName = app.getPackageName();
            info.parentActivityName = parent;
            // Declares this parent for the screen; Up then starts Podcast13433 and nothing for
            // PodcastPreferences, and the screen finishes either way.
            shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
            open(0);
            select(android.R.id.home);
            Intent up = shadowOf(activity).getNextStartedActivity();
            assertEquals(parent.endsWith("Podcast13433") ? parent : null, up == null ? null : up.getComponent().getClassName());
            assertTrue(activity.isFinishing());
            screen.pause().stop().destroy();
            // Nulled so tearDown does not destroy the same screen twice.
            screen = null;
        }
    }
}
