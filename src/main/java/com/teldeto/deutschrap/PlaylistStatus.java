/*
 * Groups the states of three operations, loading, expanding and saving, each with a running, a
 * finished and a failed value; loading and expanding can also be cancelled.
 */
package com.teldeto.deutschrap;

/**
 * The state of a playlist manager's last operation. The names are stored in the managers'
 * preferences and sent in their broadcasts, so they must not change.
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
