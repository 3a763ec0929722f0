/*
 * Runs a local HTTP server whose single handler logs every path in requests and then picks a
 * response by path prefix. Tests read the chosen port back through url() and finish with stop().
 * Handlers run on a cached thread pool, so a /slow response parked on the shared release latch
 * does not hold up other requests.
 */
package com.mivorio.dev476632.app488047;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Episodes served on 127.0.0.1 for the download tests: a path starting /missing answers 404,
 * /page an HTML page, /slow sends half of SLOW_SIZE bytes and the rest only after release(), and
 * any other path is an MP3 holding EPISODE.
 */
final class EpisodeServer {

    static final byte[] EPISODE = new byte[3000];
    /**
     * 6 << 20 is 6,291,456 bytes, so each half is 3,145,728. The full size is declared in the
     * headers, so the client sees a partial body until the second half arrives.
     */
    static final int SLOW_SIZE = 6 << 20;

    static {
        // Byte i holds i modulo 256; for example, index 300 holds 44. A downloaded copy can
        // therefore be compared with EPISODE byte for byte.
        for (int i = 0; i < EPISODE.length; i++)
            EPISODE[i] = (byte) i;
    }

    /** The paths asked for, in order. */
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final CountDownLatch release = new CountDownLatch(1);
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer server;

    EpisodeServer() throws IOException {
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/missing")) {
                    // A length of -1 sends the status with no body.
                    exchange.sendResponseHeaders(404, -1);
                } else if (path.startsWith("/page")) {
                    exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                    exchange.sendResponseHeaders(200, 6);
                    out.write("<html>".getBytes());
                } else if (path.startsWith("/slow")) {
                    exchange.sendResponseHeaders(200, SLOW_SIZE);
                    out.write(new byte[SLOW_SIZE / 2]);
                    out.flush();
                    // The result of the wait is not checked, so after ten seconds without
                    // release() the second half is sent anyway.
                    release.await(10, TimeUnit.SECONDS);
                    out.write(new byte[SLOW_SIZE / 2]);
                } else {
                    exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                    exchange.sendResponseHeaders(200, EPISODE.length);
                    out.write(EPISODE);
                }
            } catch (Exception ignored) {
                // the app hung up: a cancelled download
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Lets the slow episodes send their second half. */
    void release() {
        release.countDown();
    }

    void stop() {
        // Counting down first wakes any parked /slow handler before the server and its threads are
        // stopped.
        release.countDown();
        server.stop(0);
        executor.shutdownNow();
    }
}
