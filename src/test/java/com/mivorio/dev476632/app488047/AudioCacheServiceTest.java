/*
 * Robolectric tests that drive AudioCacheService and the services it starts (FileDownloader,
 * AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) against a local episode server.
 * Robolectric only records startService calls, so next() collects the recorded intents and run()
 * builds and starts the matching service by hand. A receiver records every local broadcast in
 * order, and last() picks the newest one of an action. Tests use await() to wait for the broadcast
 * that marks an end state, and only then assert.
 */
package com.mivorio.dev476632.app488047;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives AudioCacheService as the screens do; the test plays the system's part by running each
 * service the code starts. Episodes come from an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Common prefix of every action the test listens for; last() takes the action without it.
     */
    private static final String P = "com.mivorio.dev476632.app488047.";
    /**
     * The cache file name, registered in setUp and made current on each bound service; tests read
     * it back through app.getFileStreamPath.
     */
    private static final String FILE = "audio_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Start intents drained from Robolectric but not yet claimed by next(). They are kept so that
     * looking for one class does not lose an intent for another.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * Every recorded broadcast in arrival order; tests clear it so that last() ignores earlier
     * ones.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private EpisodeServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Stays -1 until a PROGRESS broadcast arrives, then holds the notification's maximum. Tests
     * compare it to the episode length, and a value above 0 shows a download is under way.
     */
    private int progressMax = -1;
    private BroadcastReceiver recorder;

    @Before
    public void setUp() throws Exception {
        server = new EpisodeServer();
        // Resets the registry entry for the file, so each test starts as a new process would.
        AudioCacheService.registerCache(FILE, null);
        service = startCacheService();
        recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                // The notification is read on each progress broadcast, so progressMax holds what
                // the user would see at that moment.
                if (intent.getAction().endsWith("FileDownloader.broadcast.PROGRESS")) {
                    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
                    progressMax = shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        // Each action is built from the prefix, the sending class and the event name.
        for (String a : new String[]{"DOWNLOADED", "DELETED", "ERROR", "STATUS_CHANGE", "LOADED", "SAVED", "ALREADY_IN_CACHE", "CANCELLED"})
            filter.addAction(P + "AudioCache.broadcast." + a);
        for (String a : new String[]{"PROGRESS", "CANCELLED"})
            filter.addAction(P + "FileDownloader.broadcast." + a);
        filter.addAction(P + "AudioCacheSaver.broadcast.SAVED");
        filter.addAction(P + "AudioCacheUpdater.broadcast.SAVED");
        filter.addAction(P + "AudioCacheUpdater.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the services' own receivers, so it hears each broadcast after them.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        server.stop();
        // LocalBroadcastManager outlives the test, so nothing of this one may stay registered.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        controller.destroy();
    }

    /**
     * Creates the service without starting it and takes the instance out of its ServiceBinder, as
     * a bound screen would. The controller field is replaced, so tearDown destroys the latest
     * service.
     */
    private AudioCacheService startCacheService() {
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
        controller = c;
        // The weak reference still resolves because the controller keeps the service alive.
        AudioCacheService s = ((ServiceBinder<AudioCacheService>) c.get().onBind(new Intent())).service.get();
        s.setCurrentFile(FILE);
        return s;
    }

    private String url(String path) {
        return server.url(path);
    }

    /** Takes the next intent recorded for a service of that class, or null. */
    private Intent next(Class<?> type) {
        // Drains every recorded start into started first, so repeated calls see intents in the
        // order they were made.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            started.add(i);
        // Removing inside the loop is fine only because the method returns right after.
        for (Intent i : started) {
            if (i.getComponent().getClassName().equals(type.getName())) {
                started.remove(i);
                return i;
            }
        }
        return null;
    }

    /** Starts the next recorded service of that class with its intent, as the system would. */
    private <T extends Service> ServiceController<T> run(Class<T> type) {
        Intent intent = next(type);
        assertNotNull("not started: " + type.getSimpleName(), intent);
        // Uses startId 1; tests that send a further intent to the same controller use higher ids.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private void await(BooleanSupplier condition) {
        // Each of up to 1000 rounds runs 10 ms of main-looper time, then sleeps 10 ms of real time
        // so work on other threads can advance. It fails after about 10 s of sleeping.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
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

    private Intent last(String action) {
        // Keeps the final match, so the newest broadcast of that action wins, and gives null when
        // there is none.
        Intent found = null;
        for (Intent i : broadcasts)
            if (i.getAction().equals(P + action))
                found = i;
        return found;
    }

    /**
     * Queues a new URI, which enqueueDownload must accept, runs the downloader it started and
     * waits for DOWNLOADED.
     */
    private String download(String path) {
        String uri = url(path);
        assertTrue(service.enqueueDownload(uri, false));
        run(FileDownloader.class);
        await(() -> last("AudioCache.broadcast.DOWNLOADED") != null);
        return uri;
    }

    @Test
    public void downloadActionFetchesTheEpisodeIntoTheCache() throws Exception {
        // ACTION_DOWNLOAD through onStartCommand puts the service in the foreground, and the last
        // assertion shows it leaves the foreground once the download ends.
        String uri = url("/ep.mp3");
        Intent download = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class);
        download.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        controller.withIntent(download).startCommand(0, 1);
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        run(FileDownloader.class);
        await(() -> last("AudioCache.broadcast.DOWNLOADED") != null);
        Intent done = last("AudioCache.broadcast.DOWNLOADED");
        assertEquals(uri, done.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        String path = done.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        assertEquals(path, service.getFilePath(uri));
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertArrayEquals(EpisodeServer.EPISODE, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.isCached(uri));
        // The progress notification's maximum equals the file size, so the bar's scale was the
        // real episode length.
        assertEquals(EpisodeServer.EPISODE.length, progressMax);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() {
        String uri = url("/slow.mp3");
        service.enqueueDownload(uri, false);
        ServiceController<FileDownloader> downloader = run(FileDownloader.class);
        // Waiting for a first progress broadcast means the file exists and the transfer is running
        // when it is cancelled.
        await(() -> progressMax > 0);
        String path = service.getFilePath(uri);
        assertTrue(new File(path).exists());

        service.cancelDownload(uri);
        // Taken straight from Robolectric: cancelDownload starts FileDownloader with a cancel
        // intent, which goes to the running downloader as startId 2 and must make it stop itself.
        Intent cancel = shadowOf(app).getNextStartedService();
        downloader.withIntent(cancel).startCommand(0, 2);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        // The server is released only after the downloader is destroyed, so the transfer ends on
        // its cancelled path.
        server.release();
        await(() -> !new File(path).exists());
        // This one cancel must produce exactly two FileDownloader CANCELLED broadcasts.
        await(() -> broadcasts.stream().filter(i -> i.getAction().endsWith("FileDownloader.broadcast.CANCELLED")).count() == 2);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(uri));
        assertFalse(service.isCached(uri));
        assertNull(last("AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void deleteActionRemovesTheDownloadedCopy() {
        String uri = download("/ep.mp3");
        String path = service.getFilePath(uri);
        Intent delete = new Intent(AudioCacheService.ACTION_DELETE, null, app, AudioCacheService.class);
        delete.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        controller.withIntent(delete).startCommand(0, 2);
        await(() -> last("AudioCache.broadcast.DELETED") != null);
        assertEquals(uri, last("AudioCache.broadcast.DELETED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void cacheIsSavedAndReadBackByANewServiceInstance() throws Exception {
        String uri = download("/ep.mp3");
        String path = service.getFilePath(uri);
        run(AudioCacheSaver.class);
        await(() -> last("AudioCache.broadcast.SAVED") != null);
        broadcasts.clear();
        Thread.sleep(5); // the pause comes after the save, not in the same millisecond
        service.setProgress(uri, 1234);
        service.setStatus(uri, CacheItem.CacheState.PAUSED);
        // Destroying the service starts another AudioCacheSaver, whose SAVED broadcast shows the
        // pause and the progress reached the file.
        controller.destroy();
        run(AudioCacheSaver.class);
        await(() -> last("AudioCacheSaver.broadcast.SAVED") != null);

        // A new process starts with an empty registry and reads the file.
        AudioCacheService.registerCache(FILE, null);
        service = startCacheService();
        // The new instance starts AudioCacheLoader for FILE, and LOADED marks the map as filled
        // from the file.
        run(AudioCacheLoader.class);
        await(() -> last("AudioCache.broadcast.LOADED") != null);
        assertEquals(CacheItem.CacheState.PAUSED, service.getStatus(uri));
        assertEquals(1234, service.getProgress(uri));
        assertTrue(service.isCached(uri));
        assertEquals(path, service.getFilePath(uri));
    }

    @Test
    public void downloadAndPlayFiresTheIntentOnceCached() {
        String uri = url("/ep.mp3");
        // The PendingIntent handed to the download must fire once the file is cached, and only
        // once, as the second empty getNextStartedActivity shows.
        PendingIntent play = PendingIntent.getActivity(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.enqueueDownload(uri, false, true, play);
        run(FileDownloader.class);
        await(() -> last("AudioCache.broadcast.DOWNLOADED") != null);
        assertTrue(service.isCached(uri));
        assertEquals("test.PLAY", shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void errorAnswersAndHtmlPagesEndInAnErrorMessage() {
        // A missing episode and a page served under an .mp3 name must each end in ERROR with a
        // message, and no file is left behind.
        for (String path : new String[]{"/missing.mp3", "/page.mp3"}) {
            // Cleared for each path, so last() sees only this path's ERROR.
            broadcasts.clear();
            String uri = url(path);
            service.enqueueDownload(uri, false);
            run(FileDownloader.class);
            await(() -> last("AudioCache.broadcast.ERROR") != null);
            String message = last("AudioCache.broadcast.ERROR").getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
            assertTrue(path + ": " + message, message != null && message.length() > 0);
            assertEquals(CacheItem.CacheState.ERROR, service.getStatus(uri));
            assertFalse(service.isCached(uri));
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
    }

    @Test
    public void mapFileKeepsEveryFieldAndACancelledSaveKeepsTheOldFile() throws Exception {
        // Entry a gets a path, a retained flag, progress and a status, and entry b gets only a
        // status. A second save after changing a uses a cancelled flag, so the read must show the
        // first save: a cancelled save keeps the earlier file.
        AudioCacheMap map = new AudioCacheMap();
        map.setFilePath("a", "/podcasts/a.mp3");
        map.setRetained("a", true);
        map.setProgressAndStatus("a", 42, CacheItem.CacheState.DOWNLOADED);
        map.setStatus("b", CacheItem.CacheState.QUEUED);
        map.save(app, "t.dat", new CancelFlag());
        CancelFlag cancelled = new CancelFlag();
        cancelled.cancel();
        map.setStatus("a", CacheItem.CacheState.ERROR);
        map.save(app, "t.dat", cancelled);

        AudioCacheMap read = new AudioCacheMap();
        read.load(app, "t.dat", new CancelFlag());
        assertEquals(CacheItem.CacheState.DOWNLOADED, read.getStatus("a"));
        assertTrue(read.isCached("a"));
        assertEquals("/podcasts/a.mp3", read.getFilePath("a"));
        assertEquals(42, read.getProgress("a"));
        assertEquals(CacheItem.CacheState.QUEUED, read.getStatus("b"));
        assertFalse(read.isCached("b"));
        // Loading a missing file throws FileNotFoundException rather than leaving an empty map.
        try {
            read.load(app, "none.dat", new CancelFlag());
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void onlyAfterAStatusChangeDoesSaveIfChangedStartTheSaver() {
        // With no status change, the start intent reaches the service and no saver is started.
        AudioCacheService.saveCacheOrStart(app, null);
        controller.withIntent(next(AudioCacheService.class)).startCommand(0, 2);
        assertNull(next(AudioCacheSaver.class));

        // setStatus marks the map changed and, once the looper runs, sends STATUS_CHANGE carrying
        // the state's name.
        service.setStatus(url("/ep.mp3"), CacheItem.CacheState.PLAYING);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("PLAYING", last("AudioCache.broadcast.STATUS_CHANGE").getStringExtra(AudioCacheService.EXTRA_STATUS));
        AudioCacheService.saveCacheOrStart(app, null);
        controller.withIntent(next(AudioCacheService.class)).startCommand(0, 3);
        assertEquals(FILE, next(AudioCacheSaver.class).getStringExtra(AudioCacheService.EXTRA_FILENAME));
    }

    @Test
    public void cancelOfAQueuedDownloadKeepsItFromRunning() {
        // The second enqueue reaches the same downloader as startId 2, and cancelling the queued
        // one sends a third intent. After release the first completes, and the cancelled one is
        // never fetched.
        String running = url("/slow.mp3");
        String queued = url("/ep.mp3");
        service.enqueueDownload(running, false);
        service.enqueueDownload(queued, false);
        ServiceController<FileDownloader> downloader = run(FileDownloader.class);
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
        await(() -> progressMax > 0);

        service.cancelDownload(queued);
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 3);
        server.release();
        await(() -> service.isCached(running) && service.getStatus(queued) == CacheItem.CacheState.CANCELLED);
        assertFalse(service.isCached(queued));
        // The queued episode was never requested from the server.
        assertFalse(server.requests.contains("/ep.mp3"));
    }

    @Test
    public void aRequestForACachedOrEmptyUriLeavesNoForegroundNotification() {
        // A second request for a cached URI still returns true but answers ALREADY_IN_CACHE, and
        // an empty URI returns false. Neither one leaves the service in the foreground.
        String uri = download("/ep.mp3");
        assertTrue(service.enqueueDownload(uri, false));
        assertFalse(service.enqueueDownload("", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(last("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** Cache entries whose long keys make a save or load of the file take a while. */
    private List<String> fillCache() {
        List<String> keys = new ArrayList<>();
        String pad = new String(new char[50000]).replace('\0', 'x');
        for (int i = 0; i < 1000; i++) {
            keys.add(i + pad);
            service.setStatus(keys.get(i), CacheItem.CacheState.READY);
        }
        return keys;
    }

    @Test
    public void aSaveStoppedWithItsServiceEndsCancelledAndWritesNoFile() throws Exception {
        // Passing the service itself starts the saver at once. The saver is destroyed as soon as
        // the file appears, or after about 5 s, and the cancelled save must leave no file under
        // that name.
        fillCache();
        AudioCacheService.saveCacheOrStart(app, service);
        ServiceController<AudioCacheSaver> saver = run(AudioCacheSaver.class);
        File file = app.getFileStreamPath(FILE);
        for (int i = 0; i < 5000 && !file.exists(); i++)
            Thread.sleep(1);
        saver.destroy();
        await(() -> last("AudioCache.broadcast.CANCELLED") != null);
        assertEquals(FILE, last("AudioCache.broadcast.CANCELLED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertFalse(file.exists());
    }

    @Test
    public void anUpdateStoppedWithItsServiceKeepsEveryEntryOfTheFile() throws Exception {
        // Switching the current file to other.dat during the download makes the saver write FILE.
        // When the download ends, the service starts AudioCacheUpdater to record it in FILE. The
        // updater is destroyed after 10 ms, and whether it ends cancelled or saved, FILE must
        // still hold every filled key.
        List<String> keys = fillCache();
        String uri = url("/slow.mp3");
        service.enqueueDownload(uri, false);
        run(FileDownloader.class);
        await(() -> progressMax > 0);
        // The download now belongs to a file that is no longer current: the updater records it there.
        service.setCurrentFile("other.dat");
        run(AudioCacheSaver.class);
        await(() -> last("AudioCache.broadcast.SAVED") != null);
        server.release();
        // A one-slot array, so the lambda can store the intent it found.
        Intent[] update = new Intent[1];
        await(() -> (update[0] = next(AudioCacheUpdater.class)) != null);
        // Built directly because next() has already claimed the intent.
        ServiceController<AudioCacheUpdater> updater = Robolectric.buildService(AudioCacheUpdater.class, update[0]).create().startCommand(0, 1);
        Thread.sleep(10);
        updater.destroy();
        await(() -> last("AudioCacheUpdater.broadcast.CANCELLED") != null || last("AudioCacheUpdater.broadcast.SAVED") != null);

        AudioCacheMap read = new AudioCacheMap();
        read.load(app, FILE, new CancelFlag());
        for (String key : keys)
            assertTrue(read.contains(key));
    }
}
