/*
 * Names the load, expand and save phases of a playlist manager, each with its own success, error
 * and cancelled outcome.
 */
package com.Beldaria.AllSongs;

/**
 * The state of a playlist manager. The managers persist it by name() and read it back with
 * valueOf, so the names must not change.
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
