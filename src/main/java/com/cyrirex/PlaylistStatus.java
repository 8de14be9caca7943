/*
 * Each of loading, expanding and saving has a running, an end and an error value; only saving
 * lacks a cancelled one.
 */
package com.cyrirex;

/**
 * The state of a playlist manager's current or most recent request, as it is broadcast and kept
 * in the manager's preferences.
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
