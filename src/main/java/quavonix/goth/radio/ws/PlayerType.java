package quavonix.goth.radio.ws;

/**
 * How a track is played. The names are the values of the Audio536123_track_types array.
 */
public enum PlayerType {
	STREAM,
	LIVE;

	// A live station is an endless stream: it has no duration, is never cached and cannot be a ringtone.
	public boolean isLive() {
		return this == LIVE;
	}
} // PlayerType
