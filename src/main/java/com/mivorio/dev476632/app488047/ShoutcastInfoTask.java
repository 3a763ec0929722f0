/*
 * Runs on AsyncTask's background thread. It builds the status-page URL from the stream's scheme,
 * host and port and reads the whole body. It strips HTML tags and parses the comma fields into
 * ListenerStats for TrackInfoTask to deliver.
 */
package com.mivorio.dev476632.app488047;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a Shoutcast server's status page, /7.html beside the stream, whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * Gives null when the page can't be read.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

    public ShoutcastInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected ListenerStats doInBackground(String... uris) {
        Uri stream = Uri.parse(uris[0]);
        HttpURLConnection connection = null;
        try {
            // A stream URI with no port gives -1, which URL takes as the default port of the
            // scheme.
            URL url = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) url.openConnection();
            // The server sends the stream itself to players; a browser gets the status page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            // Lines are joined with no separator, and a cancel stops the reading, so the parse
            // below sees only what was read so far.
            for (String line; (line = reader.readLine()) != null && !isCancelled(); )
                body.append(line);
            reader.close();
            // The limit of 7 keeps commas inside the song title: "3,1,10,100,5,128,A, B" gives the
            // title "A, B".
            String[] fields = body.toString().replaceAll("<[^>]*>", "").split(",", 7);
            if (fields.length < 7)
                return null;
            ListenerStats stats = new ListenerStats();
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.streamStatus = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
            stats.songTitle = fields[6].trim();
            return stats;
        } catch (IOException | NumberFormatException e) {
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
