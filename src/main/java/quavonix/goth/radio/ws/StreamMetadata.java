package quavonix.goth.radio.ws;

/**
 * The status line a Shoutcast v1 server serves at /7.html.
 */
public class StreamMetadata {
	// Callers compare with none() by reference, so there is exactly one.
	private static final StreamMetadata NONE = new StreamMetadata();

	/** 0 when the station is offline. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** In kbit/s. */
	public int bitrate;
	private String currentSong = "";

	public static StreamMetadata none() {
		return NONE;
	}

	public String getCurrentSong() {
		return currentSong;
	}

	/**
	 * Parses "<html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
	 * UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>". Throws IllegalArgumentException (a
	 * NumberFormatException for a bad number) when the body is not such a line.
	 */
	public static StreamMetadata parse(String body) {
		// The song title is the last field and may itself hold commas, so the split stops at 7.
		String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			throw new IllegalArgumentException("Not a status line: " + body);
		}
		StreamMetadata metadata = new StreamMetadata();
		metadata.currentListeners = Integer.parseInt(fields[0].trim());
		metadata.status = Integer.parseInt(fields[1].trim());
		metadata.peakListeners = Integer.parseInt(fields[2].trim());
		metadata.maxListeners = Integer.parseInt(fields[3].trim());
		metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
		metadata.bitrate = Integer.parseInt(fields[5].trim());
		metadata.currentSong = fields[6].trim();
		return metadata;
	}
}
