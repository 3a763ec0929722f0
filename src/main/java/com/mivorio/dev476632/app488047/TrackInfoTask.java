/*
 * Subclasses fetch stats in doInBackground. onPostExecute then passes the result, which may be
 * null, to the listener on the main thread. AsyncTask skips onPostExecute after a cancel.
 */
package com.mivorio.dev476632.app488047;

import android.os.AsyncTask;

/**
 * Fetches a track's stats in the background and hands them to the listener, unless cancelled.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, ListenerStats> {

    public interface Listener {
        void onTrackInfo(ListenerStats stats);
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        listener.onTrackInfo(stats);
    }
}
