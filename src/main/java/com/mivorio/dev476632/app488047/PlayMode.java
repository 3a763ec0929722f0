/*
 * Names the two ways Play can start an episode: streaming the address directly or playing the copy
 * downloaded into the cache.
 */
package com.mivorio.dev476632.app488047;

/**
 * How Play starts an episode: STREAM plays the address at once, DOWNLOAD fetches it into the
 * cache first and plays the downloaded copy. Stored by name under DEFAULT_PLAY_MODE.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
