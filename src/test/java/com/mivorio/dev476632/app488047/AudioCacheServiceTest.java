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

import com.sun.net.httpserver.HttpServer;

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
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Drives AudioCacheService as the screens do; the test plays the system's part by running each
 * service the code starts. Episodes come from an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev476632.app488047.";
    private static final String FILE = "audio_cache.dat";
    private static final byte[] EPISODE = new byte[3000];
    private static final int SLOW_SIZE = 6 << 20;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> started = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private int progressMax = -1;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < EPISODE.length; i++)
            EPISODE[i] = (byte) i;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            synchronized (requests) {
                requests.add(path);
            }
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/missing")) {
                    exchange.sendResponseHeaders(404, -1);
                } else if (path.startsWith("/page")) {
                    exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                    exchange.sendResponseHeaders(200, 6);
                    out.write("<html>".getBytes());
                } else if (path.startsWith("/slow")) {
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
        AudioCacheService.registerCache(FILE, null);
        service = startCacheService();
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (intent.getAction().endsWith("FileDownloader.broadcast.PROGRESS")) {
                    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
                    progressMax = shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"DOWNLOADED", "DELETED", "ERROR", "STATUS_CHANGE", "LOADED", "SAVED"})
            filter.addAction(P + "AudioCache.broadcast." + a);
        for (String a : new String[]{"PROGRESS", "CANCELLED", "DOWNLOADED"})
            filter.addAction(P + "FileDownloader.broadcast." + a);
        filter.addAction(P + "AudioCacheSaver.broadcast.SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the services' own receivers, so it hears each broadcast after them.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private AudioCacheService startCacheService() {
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
        controller = c;
        AudioCacheService s = ((ServiceBinder<AudioCacheService>) c.get().onBind(new Intent())).service.get();
        s.setCurrentFile(FILE);
        return s;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts the next recorded service of that class with its intent, as the system would. */
    private <T extends Service> ServiceController<T> run(Class<T> type) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            started.add(i);
        for (Intent i : started) {
            if (i.getComponent().getClassName().equals(type.getName())) {
                started.remove(i);
                return Robolectric.buildService(type, i).create().startCommand(0, 1);
            }
        }
        fail("not started: " + type.getSimpleName());
        return null;
    }

    private void await(BooleanSupplier condition) {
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
        Intent found = null;
        for (Intent i : broadcasts)
            if (i.getAction().equals(P + action))
                found = i;
        return found;
    }

    private String download(String path) {
        String uri = url(path);
        assertTrue(service.enqueueDownload(uri, false));
        run(FileDownloader.class);
        await(() -> last("AudioCache.broadcast.DOWNLOADED") != null);
        return uri;
    }

    @Test
    public void downloadActionFetchesTheEpisodeIntoTheCache() throws Exception {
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
        assertArrayEquals(EPISODE, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.isCached(uri));
        assertEquals(EPISODE.length, progressMax);
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
