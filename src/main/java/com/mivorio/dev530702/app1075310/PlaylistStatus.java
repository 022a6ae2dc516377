package com.mivorio.dev530702.app1075310;

/**
 * State of a screen's playlist manager, stored by name in the manager's preferences.
 */
public enum PlaylistStatus {
    /**
     * These are saved by name, so renaming a constant stops stored values from matching it.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
