/*
 * Plain holder for the artist, album and year of a playlist entry.
 */
package quavonix.goth.radio.ws;

public class PlaylistInfo {
	public String artist;
	public String album;
	public String year;
}
