/*
 * A plain holder of one stream-status reading, with a single shared instance standing for "no
 * reading".
 */
package com.mivorio.dev476632.app488047;

/**
 * A stream server's status line: whether the stream is up, its listener counts, bitrate and the
 * song now playing.
 */
public class ListenerStats {

    /**
     * Shared by every caller of empty(), so a field changed on it changes for all of them.
     * Comparing a value with == to empty() detects the no-stats case.
     */
    private static final ListenerStats EMPTY = new ListenerStats();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    /** The one instance that means "no stats". */
    public static ListenerStats empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
