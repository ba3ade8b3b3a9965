package quavonix.goth.radio.ws;

/**
 * What the cache knows about one URL: its download or playback state, whether a finished file is
 * kept for it, the file's name inside the cache folder and the stored play position.
 */
public class CacheItem {
	public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, STOPPED, PAUSED, READY, CANCELLED, ERROR }

	public Status state = Status.NONE;
	public boolean pinned;
	public String filename;
	public int progress;

	static CacheItem empty() {
		return new CacheItem();
	}

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.state = state;
		item.pinned = pinned;
		item.filename = filename;
		item.progress = progress;
		return item;
	}
}
