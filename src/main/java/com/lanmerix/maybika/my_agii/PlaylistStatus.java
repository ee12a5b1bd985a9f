/*
 * Load, expand and save each have a running, a done and an error value; load and expand also have
 * a cancelled value.
 */
package com.lanmerix.maybika.my_agii;

/**
 * Stages of the playlist manager's work; stored by name in shared preferences.
 */
enum PlaylistStatus {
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
