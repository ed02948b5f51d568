/*
 * Lists the stages of a playlist manager's job, loading, expanding and saving, each with its
 * result, most with an error or cancelled outcome.
 */
package com.belnorex.bible.king.james;

/**
 * Where a playlist manager's last job stands; the manager keeps it in its preferences and sends it
 * with its broadcasts.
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
