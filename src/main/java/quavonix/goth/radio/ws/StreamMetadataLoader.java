package quavonix.goth.radio.ws;

/**
 * Holds the listener type of stream metadata lookups.
 */
public interface StreamMetadataLoader {
	interface TrackLoadListener {
		void onTrackLoadError(String url, int errorcode);
		void onStreamMetadataReceived(StreamMetadata sm);
	}
}
