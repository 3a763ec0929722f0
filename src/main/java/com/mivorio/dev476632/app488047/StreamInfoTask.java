/*
 * Returns ListenerStats.empty() at once, with no network request, whatever URI is passed.
 */
package com.mivorio.dev476632.app488047;

/**
 * A podcast file has no server stats to show, so only its title is shown.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    public StreamInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected ListenerStats doInBackground(String... uris) {
        return ListenerStats.empty();
    }
}
