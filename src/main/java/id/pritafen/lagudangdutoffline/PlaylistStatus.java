/*
 * Covers three stages, loading, expanding and saving, each with an in-progress, a done and an
 * error value; loading and expanding also have a cancelled value.
 */
package id.pritafen.lagudangdutoffline;

/**
 * What a playlist manager is doing or last did. The managers store the name in their shared
 * preferences and send it with their broadcasts; readers turn it back with valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
