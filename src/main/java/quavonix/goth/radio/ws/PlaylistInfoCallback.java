/*
 * Callback for PlaylistInfo results; TrackInfoPlaylistCallback also accepts a null one.
 */
package quavonix.goth.radio.ws;

public interface PlaylistInfoCallback {
	void onPlaylistInfoReceived(PlaylistInfo pi);
}
