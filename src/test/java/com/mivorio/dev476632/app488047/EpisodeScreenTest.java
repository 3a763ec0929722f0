package com.mivorio.dev476632.app488047;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Looper;
import android.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The episode screen opened as the list opens it, bound to real audio and cache services. The test
 * plays the system's part (it runs the services the screen starts and hands over their binders)
 * and the device's (MediaPlayer's media, episodes served from 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
    private static final String P = "com.mivorio.dev476632.app488047.";
    private static final byte[] EPISODE = new byte[3000];
    private static final int SLOW_SIZE = 6 << 20;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Intent> started = new ArrayList<>();
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private Playlist playlist;
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<Podcast13433_Episode> screen;
    private Podcast13433_Episode activity;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            try (OutputStream out = exchange.getResponseBody()) {
                String path = exchange.getRequestURI().getPath();
                if (path.startsWith("/missing")) {
                    exchange.sendResponseHeaders(404, -1);
                } else if (path.startsWith("/slow")) { // half, then the rest once the test releases it
                    exchange.sendResponseHeaders(200, SLOW_SIZE);
                    out.write(new byte[SLOW_SIZE / 2]);
                    out.flush();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(new byte[SLOW_SIZE / 2]);
                } else {
                    exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                    exchange.sendResponseHeaders(200, EPISODE.length);
                    out.write(EPISODE);
                }
            } catch (Exception ignored) {
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        String[] uris = {base + "one.mp3", base + "slow/two.mp3", base + "missing.mp3"};
        playlist = new Playlist.PlaylistBuilder("episodes", "Episodes").addTracks(uris,
                new String[]{"One", "Two", "Three"}, new String[]{"First.", "Second.", null},
                new String[]{"REMOTE_FILE", "REMOTE_FILE", "REMOTE_FILE"}).build();
        playlist.getItem(0).date = "Tue, 05 Mar 2024 10:00:00 GMT";
        playlist.getItem(0).duration = 600;
        playlist.getItem(1).date = "last spring";
        for (String uri : uris)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(600000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        AudioCacheService.registerCache("audio_cache.dat", null); // static: left by an earlier test
        audio = Robolectric.buildService(AudioService.class).create();
        // The list screen, opened first, tells the service it may play downloaded copies.
        audio.get().setCacheAvailable(true);
        cache = Robolectric.buildService(AudioCacheService.class).create();
        bindable(audio.get(), P + "audio.action.START");
        bindable(cache.get(), P + "AudioCache.action.START");
    }

    /** What binding with the screen's intent hands back: the binder the service's onBind returns. */
    private void bindable(android.app.Service service, String action) {
        Intent intent = new Intent(action, null, app, service.getClass());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    @After
    public void tearDown() {
        release.countDown();
        Podcast13433_PlaylistManager.setCurrentPlaylist(null);
        if (screen != null)
            screen.pause().stop().destroy();
        audio.destroy();
        cache.destroy();
        server.stop(0);
        executor.shutdownNow();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As the list opens it: the playlist handed over, the episode's index in the intent. */
    private void open(int trackIndex) {
        Podcast13433_PlaylistManager.setCurrentPlaylist(playlist);
        screen = Robolectric.buildActivity(Podcast13433_Episode.class, openIntent(trackIndex)).setup();
        idle();
        activity = screen.get();
    }

    private Intent openIntent(int trackIndex) {
        Intent intent = new Intent(app, Podcast13433_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        return intent;
    }

    /** Takes the next intent recorded for a service of that class, or null. */
    private Intent next(Class<?> type) {
        // Robolectric records bindings too; the screens only bind with START.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (!(P + "audio.action.START").equals(i.getAction()))
                started.add(i);
        for (Intent i : started) {
            if (i.getComponent().getClassName().equals(type.getName())) {
                started.remove(i);
                return i;
            }
        }
        return null;
    }

    /** The audio service gets the request the screen sent it. */
    private void runAudio() {
        Intent intent = next(AudioService.class);
        assertNotNull("no request to the audio service", intent);
        audio.get().onStartCommand(intent, 0, 1);
        idle();
    }

    private ServiceController<FileDownloader> runDownloader() {
        Intent intent = next(FileDownloader.class);
        assertNotNull("no download started", intent);
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    /** The device's part once the copy is in place: MediaPlayer finds media in the file. */
    private void awaitDownloaded(int trackIndex) {
        String uri = playlist.getItem(trackIndex).uri;
        await(() -> cache.get().isCached(uri));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.get().getFilePath(uri)),
                new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    private void await(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            idleFor(10);
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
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
        idle();
    }

    private void click(int id) {
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    private List<String> contextMenu() {
        assertTrue(activity.findViewById(R.id.buttons).performLongClick());
        idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(list.getAdapter().getItem(i).toString());
        return titles;
    }

    private void choose(String title) {
        int position = contextMenu().indexOf(title);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, 0);
        idle();
    }

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void play() {
        click(R.id.play);
        runAudio();
    }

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
        play();
        assertTrue(audio.get().isPlaying() && audio.get().isStreaming());
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
        idleFor(3000);
        assertEquals("0:03", text(R.id.time_current));

        click(R.id.pause);
        runAudio();
        assertTrue(audio.get().isPaused());
        assertTrue(shown(R.id.play));
        assertEquals("Paused", text(R.id.status_text));
        idleFor(500);
        assertFalse(shown(R.id.time_current));
        idleFor(500);
        assertTrue(shown(R.id.time_current));

        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true); // a drag
        idle();
        assertEquals(30000, audio.get().getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void playInDownloadFirstModeDownloadsWithProgressThenPlaysTheDownloadedCopy() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        open(1);
        click(R.id.play);
        assertNull(next(AudioService.class));
        assertEquals("Queued", text(R.id.status_text));
        runDownloader();
        await(() -> shown(R.id.download_progress));
        assertTrue(text(R.id.status_text), text(R.id.status_text).matches("Downloading .+ of .+"));
        ProgressBar bar = (ProgressBar) activity.findViewById(R.id.download_progress);
        assertEquals(SLOW_SIZE, bar.getMax());
        assertTrue(bar.getProgress() > 0 && bar.getProgress() < SLOW_SIZE);

        release.countDown();
        awaitDownloaded(1);
        assertFalse(shown(R.id.download_progress));
        assertEquals("Downloaded", text(R.id.status_text));
        play();
        assertTrue(audio.get().isPlaying() && audio.get().isPlayingLocalFile());
    }

    @Test
    public void optionsMenuShowsWhatTheStateAllowsAndDoesIt() {
        open(0);
        String uri = playlist.getItem(0).uri;
        assertEquals("Share, Download, Rewind, Stop, Settings", menu());
        select(R.id.download);
        assertEquals("Share, Cancel download, Rewind, Stop, Settings", menu());
        runDownloader();
        awaitDownloaded(0);
        assertEquals("Share, Delete download, Rewind, Stop, Settings", menu());
        select(R.id.delete);
        await(() -> !cache.get().isCached(uri));
        assertEquals("Deleted", text(R.id.status_text));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        assertEquals("Share, Download, Rewind, Stop, Settings", menu());

        select(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to One (Mar 5, 2024) " + uri, share.getStringExtra(Intent.EXTRA_TEXT));
        select(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        play();
        idleFor(2000);
        select(R.id.rewind);
        assertEquals(0, audio.get().getCurrentPosition());
        assertEquals("0:00", text(R.id.time_current));
        select(R.id.stop);
        runAudio();
        assertTrue(audio.get().isStopped());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void contextMenuOnTheControlsOffersTheListsPlaybackAndDownloadActions() {
        open(0);
        assertEquals(Arrays.asList("Download and play", "Download", "Stream"), contextMenu());
        choose("Download and play");
        runDownloader();
        awaitDownloaded(0);
        runAudio(); // the play request the finished download sends
        assertTrue(audio.get().isPlaying() && audio.get().isPlayingLocalFile());
        idleFor(1000);
        assertEquals(Arrays.asList("Pause", "Stop", "Rewind", "Delete download"), contextMenu());
        choose("Pause");
        runAudio();
        assertTrue(audio.get().isPaused());
        assertEquals(Arrays.asList("Play", "Stop", "Rewind", "Delete download"), contextMenu());
    }

    @Test
    public void followsTheServiceToTheNextEpisodeAndANewIntentToItsEpisode() {
        open(0);
        play();
        idleFor(600000); // the episode ends; playback goes on with the next one
        assertEquals(1, audio.get().currentTrack);
        assertEquals("Two", text(R.id.title_text));
        assertEquals("2 of 3", text(R.id.track_text));
        assertEquals("last spring", text(R.id.date_text));
        assertTrue(shown(R.id.pause));

        screen.newIntent(openIntent(2));
        idle();
        assertEquals("Three", text(R.id.title_text));
        assertEquals("No description", text(R.id.description_text));
        assertTrue(shown(R.id.play));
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
        runDownloader();
        await(() -> cache.get().getStatus(playlist.getItem(2).uri) == CacheItem.CacheState.ERROR);
        assertEquals("Error: HTTP 404 Not Found", text(R.id.status_text));
        assertEquals("Share, Download, Rewind, Stop, Settings", menu());
    }

    @Test
    public void cancelEndsARunningDownload() {
        open(1);
        select(R.id.download);
        ServiceController<FileDownloader> downloader = runDownloader();
        await(() -> shown(R.id.download_progress));
        assertEquals("Share, Cancel download, Rewind, Stop, Settings", menu());
        select(R.id.cancel_download);
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
        release.countDown();
        await(() -> cache.get().getStatus(playlist.getItem(1).uri) == CacheItem.CacheState.CANCELLED);
        assertEquals("Download cancelled", text(R.id.status_text));
        assertFalse(shown(R.id.download_progress));
        assertEquals("Share, Download, Rewind, Stop, Settings", menu());
        downloader.destroy();
    }

    @Test
    public void downloadFirstWithoutStorageSaysSoWhileStreamStillPlays() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        open(0);
        click(R.id.play);
        assertEquals("Storage is not available", ShadowToast.getTextOfLatestToast());
        assertNull(next(FileDownloader.class));
        choose("Stream");
        runAudio();
        assertTrue(audio.get().isPlaying() && audio.get().isStreaming());
    }

    @Test
    public void aCacheReadFromDiskAfterOpeningUpdatesTheDownloadItems() throws Exception {
        String uri = playlist.getItem(0).uri;
        File copy = new File(app.getCacheDir(), "one.mp3");
        Files.write(copy.toPath(), EPISODE);
        AudioCacheMap saved = new AudioCacheMap();
        saved.setFilePath(uri, copy.getPath());
        saved.setRetained(uri, true);
        saved.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
        saved.save(app, "audio_cache.dat", new CancelFlag());
        open(0);
        assertEquals("Share, Download, Rewind, Stop, Settings", menu());

        Intent load = next(AudioCacheLoader.class);
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        idle();
        assertEquals("Share, Delete download, Rewind, Stop, Settings", menu());
    }

    @Test
    public void upReturnsToTheParentTheManifestNamesOnlyWhenTheScreenListsIt() {
        for (String parent : new String[]{P + "Podcast13433", P + "PodcastPreferences"}) {
            ActivityInfo info = new ActivityInfo();
            info.name = Podcast13433_Episode.class.getName();
            info.packageName = app.getPackageName();
            info.parentActivityName = parent;
            shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
            open(0);
            select(android.R.id.home);
            Intent up = shadowOf(activity).getNextStartedActivity();
            assertEquals(parent.endsWith("Podcast13433") ? parent : null, up == null ? null : up.getComponent().getClassName());
            assertTrue(activity.isFinishing());
            screen.pause().stop().destroy();
            screen = null;
        }
    }
}
