/*
 * Steps of loading, expanding and saving a playlist, each with running, finished, error and
 * cancelled states, plus UNKNOWN, FRESH, STALE and NOT_FOUND.
 */
package com.mivorio.dev476632.app488047;

/**
 * What the playlist manager last did. Stored and broadcast by name, so the names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
