/*
 * Downloads files over HTTP on the IntentService worker thread and reports each stage as a local
 * broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, CANCELLED) carrying the triggering intent's
 * extras plus the source URI. onStartCommand sees every intent first on the main thread and acts
 * on CANCEL at once: it flags the running download through cancelled and the current
 * DownloadProgressTracker, or records the URI in cancelledUris so a queued request for it is
 * skipped. onHandleIntent then takes requests one at a time in arrival order, and downloadFile
 * resolves the target file, opens the connection through HttpDownloadHelper and streams into the
 * file while the tracker broadcasts progress and hands the cancel flag back.
 */
package com.mivorio.dev476632.app488047;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {

    /**
     * URI and timestamp of the request onHandleIntent is running; written on the worker thread and
     * read by onStartCommand on the main thread, hence volatile.
     */
    private volatile String currentUri;
    private volatile long timestamp;
    /**
     * Set by a matching CANCEL or by onDestroy; onHandleIntent checks it after downloadFile
     * returns.
     */
    private volatile boolean cancelled;
    // URIs cancelled while their request still waited in the queue.
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Replaced at the start of each download; volatile because onStartCommand and onDestroy set
     * its flag from the main thread.
     */
    volatile DownloadProgressTracker progressTracker;
    LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null on null arguments or on an IOException, which has already
     * been broadcast as ERROR. When toPath is a directory, the name guessed from the URI is
     * appended. With overwrite false and an existing file, it returns that file at once, with no
     * lock, connection or DOWNLOADING broadcast.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableTypes,
                              boolean overwrite, Intent requestIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File file = new File(toPath);

        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);

            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            file = new File(file, filename);
        }

        if (!overwrite && file.exists()) {
            return file;
        }

        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A full-mode Wi-Fi lock keeps the Wi-Fi radio active for the transfer; with reference
        // counting off, one release frees it however often acquire ran.
        WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");

        try {
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);

                // acquire() can throw UnsupportedOperationException; the download goes on without the lock.
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String absolutePath = file.getAbsolutePath();

            // Broadcast start of download
            Intent intent = new Intent();

            intent.setAction("com.mivorio.dev476632.app488047.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Request extras go in first, so the FROM_URI and TO_PATH put next replace any keys of
            // the same name; TO_PATH is the resolved absolute path, filename included.
            if (requestIntent != null) {
                intent.putExtras(requestIntent.getExtras());
            }

            intent.putExtra("com.mivorio.dev476632.app488047.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev476632.app488047.extra.TO_PATH", absolutePath);

            localBroadcastManager.sendBroadcast(intent);

            // The tracker gets its own copy of the request intent; the field lets the main thread
            // flag it, while the local keeps this download on the tracker it started with.
            progressTracker = new DownloadProgressTracker(fromUri, new Intent(requestIntent));
            DownloadProgressTracker tracker = progressTracker;

            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }

            HttpURLConnection connection = HttpDownloadHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);

            if (connection != null) {
                // A matching content type disconnects and throws FileNotFoundException, an
                // IOException, so the catch below turns it into an ERROR broadcast whose message
                // is "Unacceptable content-type." and the method returns null.
                if (unacceptableTypes != null && HttpDownloadHelper.hasContentType(connection, unacceptableTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }

                // The tracker is the helper's DownloadCallback: it receives the total size, sets
                // the chunk size and returns the cancel flag from each reportProgress.
                HttpDownloadHelper.downloadToFile(connection, file, tracker);
            }

            return file;
        } catch (IOException e) {
            e.printStackTrace();

            broadcastError(fromUri, e.getMessage(), requestIntent);
        } finally {
            // Released only if held, which also covers an acquire that threw.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    /**
     * Sends CANCELLED with the given intent's extras and the URI.
     */
    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev476632.app488047.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }

        intent.putExtra("com.mivorio.dev476632.app488047.extra.FROM_URI", fromUri);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with the given intent's extras, the URI and the message.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev476632.app488047.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }

        intent.putExtra("com.mivorio.dev476632.app488047.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev476632.app488047.extra.ERROR_MESSAGE", errorMessage);

        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        // onCreate runs before any onStartCommand, so every broadcast path finds
        // localBroadcastManager set.
        super.onCreate();

        // Initialize a reference to the BroadcastManager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the service and the running tracker, so a download still in progress sees
        // cancellation through reportProgress.
        cancelled = true;
        if (progressTracker != null) {
            progressTracker.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String requestUri = intent.getStringExtra("com.mivorio.dev476632.app488047.extra.FROM_URI");
        // A CANCEL has done its work in onStartCommand. Here, behind the requests queued before
        // it, it only clears the mark it left.
        if ("com.mivorio.dev476632.app488047.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelledUris.remove(requestUri);
            return;
        }
        // Example: A is downloading and B is queued; a CANCEL for B arrives, does not match A, and
        // marks B; B is then dequeued here and ends as CANCELLED with its own extras; the CANCEL
        // queued behind it clears the mark.
        if (cancelledUris.contains(requestUri)) {
            broadcastCancelled(requestUri, intent);
            return;
        }

        // Set only after the filters above, so a CANCEL compares against the download about to
        // start; a timestamp of 0 means none was given.
        currentUri = intent.getStringExtra("com.mivorio.dev476632.app488047.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev476632.app488047.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.mivorio.dev476632.app488047.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev476632.app488047.extra.ACCEPT_HEADER");
        Collection<String> unacceptableTypes = intent.getStringArrayListExtra("com.mivorio.dev476632.app488047.extra.UNACCEPTABLE_MIME_TYPES");
        // overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev476632.app488047.extra.OVERWRITE", true);

        // Validate parameters
        if (currentUri == null || toPath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(currentUri, toPath, acceptHeader, unacceptableTypes, overwrite, intent);

        // Checked before the success path, so a cancelled download never sends DOWNLOADED even
        // when a file came back; this CANCELLED carries the request's extras.
        if (cancelled) {
            broadcastCancelled(currentUri, intent);
            return;
        }

        // A null file means the failure, if any, was already broadcast inside downloadFile, so
        // nothing more is sent here.
        if (file != null) {
            String absolutePath = file.getAbsolutePath();

            Intent i = new Intent();

            i.setAction("com.mivorio.dev476632.app488047.FileDownloader.broadcast.DOWNLOADED");
            i.addCategory(Intent.CATEGORY_DEFAULT);

            if (intent != null) {
                i.putExtras(intent.getExtras());
            }

            i.putExtra("com.mivorio.dev476632.app488047.extra.FROM_URI", currentUri);
            i.putExtra("com.mivorio.dev476632.app488047.extra.TO_PATH", absolutePath);

            localBroadcastManager.sendBroadcast(i);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (action != null && action.equals("com.mivorio.dev476632.app488047.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.mivorio.dev476632.app488047.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev476632.app488047.extra.TIMESTAMP", 0L);

                // A zero timestamp on either side always matches; otherwise a CANCEL older than
                // the running request does not stop it. Example: request 1000, cancel 900 gives
                // false, and a non-empty URI then goes to the else branch and is marked for queued
                // requests.
                boolean timestampOk = timestamp == 0L || this.timestamp == 0L || timestamp >= this.timestamp;

                // && binds tighter than ||: a null URI stops whatever is running, a non-empty one
                // only a matching current download, and an empty URI does nothing.
                if (uri == null || uri.length() > 0 && uri.equals(currentUri) && timestampOk) {
                    cancelled = true;

                    if (progressTracker != null) {
                        progressTracker.cancelled = true;
                    }

                    // Sends currentUri, not the CANCEL's URI, which differs when the CANCEL
                    // carried none.
                    broadcastCancelled(currentUri, intent);

                    // Stop this service immediately.
                    stopSelf();
                }
                else if (uri.length() > 0) {
                    // Not the running request: the mark makes a queued request for the URI end as
                    // CANCELLED instead of downloading.
                    cancelledUris.add(uri);
                }
            }
        }

        // Every intent, CANCEL included, is passed on and queued for onHandleIntent, which is how
        // a CANCEL later clears its mark in cancelledUris.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * One per download: keeps the source URI, a copy of the request intent and the total size the
     * helper reports, and relays progress as broadcasts.
     */
    final class DownloadProgressTracker implements HttpDownloadHelper.DownloadCallback {

        private String currentUri;
        private long totalBytes;
        // Set on the main thread by a CANCEL or onDestroy, read on the worker thread.
        volatile boolean cancelled;
        private Intent requestIntent;

        DownloadProgressTracker(String fromUri, Intent intent) {
            currentUri = fromUri;
            requestIntent = intent;
        }

        /**
         * Example: a 104857600-byte file gives 5242880 (5 MB); a 10 MB file's 5% is 524288, so
         * 2097152 wins; before setTotalBytes runs, totalBytes is 0 and the size is 2097152.
         */
        @Override
        public final int getChunkSize() {
            // 5% of the file being downloaded, at least 2 MB.
            return Math.max((int) (0.05 * totalBytes), 2 * 1048576);
        }

        /**
         * Broadcasts PROGRESS only while not cancelled and returns the flag, so true tells the
         * helper the download was cancelled; TOTAL_BYTES is the last value given to setTotalBytes.
         */
        @Override
        public final boolean reportProgress(long downloadedBytes) {
            if (!cancelled) {
                Intent intent = new Intent();

                intent.setAction("com.mivorio.dev476632.app488047.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                if (requestIntent != null) {
                    intent.putExtras(requestIntent.getExtras());
                }

                intent.putExtra("com.mivorio.dev476632.app488047.extra.FROM_URI", currentUri);
                intent.putExtra("com.mivorio.dev476632.app488047.extra.PROGRESS_BYTES", downloadedBytes);
                intent.putExtra("com.mivorio.dev476632.app488047.extra.TOTAL_BYTES", totalBytes);

                localBroadcastManager.sendBroadcast(intent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
