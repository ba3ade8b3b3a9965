package quavonix.goth.radio.ws;

/**
 * What the playlist manager did last. The name is stored in its preferences and sent with its
 * broadcasts.
 */
public enum PlaylistManagerStatus {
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
} // PlaylistManagerStatus
