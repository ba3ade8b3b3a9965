package quavonix.goth.radio.ws;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache's entries keyed by URL. The service changes it on the main thread while the activity's
 * sync pass and the saver read it on others, so every access holds the map's lock.
 */
public class AudioCacheMap {
	public interface MapListener {
		void onFileDeleted(String fromUri, String path, boolean success);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);
	private static final int VERSION = 1;

	public CacheLoadTask.ItemListener itemListener;
	public MapListener mapListener;
	private final HashMap<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(MapListener mapListener) {
		this.mapListener = mapListener;
	}

	public synchronized boolean isCached(String url) {
		CacheItem item = items.get(url);
		return (item != null) && (item.pinned || (item.state == CacheItem.Status.DOWNLOADED)) && hasFilename(item);
	}

	public synchronized boolean isTracked(String url) {
		return items.containsKey(url);
	}

	/**
	 * Returns a copy, so callers on other threads never see an entry change half way.
	 */
	public synchronized CacheItem getItem(String url) {
		CacheItem item = items.get(url);
		return (item != null) ? item.copy() : CacheItem.empty();
	}

	public synchronized CacheItem.Status getState(String url) {
		CacheItem item = items.get(url);
		return (item != null) ? item.state : CacheItem.Status.NONE;
	}

	public synchronized String getFilePath(String url) {
		CacheItem item = items.get(url);
		return ((item != null) && hasFilename(item)) ? new File(getDirectory(), item.filename).getPath() : "";
	}

	/**
	 * The app's own folder on external storage. It is built without a Context, because the map is
	 * used by services and threads that have none at hand.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/quavonix.goth.radio.ws/files/audio_cache").getPath();
	}

	/**
	 * A random name never clashes with another entry's file; the URL's extension is kept so that
	 * players can tell the file's format.
	 */
	public String generateFilename(String url) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		return UUID.randomUUID().toString() + (extension.isEmpty() ? "" : "." + extension);
	}

	public synchronized void setFilename(String url, String filename) {
		entry(url).filename = filename;
	}

	public void setItemStatus(String url, CacheItem.Status status) {
		CacheItem.Status oldStatus;
		synchronized (this) {
			CacheItem item = entry(url);
			oldStatus = item.state;
			item.state = status;
		}
		// The listener runs outside the lock, since it broadcasts and may call back into the map.
		CacheLoadTask.ItemListener listener = itemListener;
		if ((listener != null) && (oldStatus != status)) listener.onStatusChanged(url, status);
	}

	public synchronized void setPinned(String url, boolean pinned) {
		entry(url).pinned = pinned;
	}

	public synchronized void setProgress(String url, int progress) {
		entry(url).progress = progress;
	}

	/**
	 * Adds the other map's entries. Where both maps know a URL, the entry with a finished download
	 * wins; on a tie the other map's does, since callers pass the map that was live while this one
	 * sat in a file. The loser's file, if it is a different one, is deleted so it does not stay on
	 * storage with nothing pointing at it.
	 */
	public void mergeFrom(AudioCacheMap other) {
		HashMap<String, CacheItem> theirs = new HashMap<>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				theirs.put(entry.getKey(), entry.getValue().copy());
			}
		}
		ArrayList<String> losers = new ArrayList<>(); // URL and file path pairs
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
				CacheItem mine = items.get(entry.getKey());
				CacheItem their = entry.getValue();
				CacheItem winner = their;
				if ((mine != null) && hasDownload(mine) && ! hasDownload(their)) {
					winner = mine;
				} else {
					items.put(entry.getKey(), their);
				}
				CacheItem loser = (winner == mine) ? their : mine;
				if (loser == null) continue;
				if (hasFilename(loser) && ! loser.filename.equals(winner.filename)) {
					losers.add(entry.getKey());
					losers.add(new File(getDirectory(), loser.filename).getPath());
				}
			}
		}
		for (int index = 0; index < losers.size(); index += 2) {
			File file = new File(losers.get(index + 1));
			if (file.exists()) {
				boolean success = file.delete();
				MapListener listener = mapListener;
				if (listener != null) listener.onFileDeleted(losers.get(index), file.getPath(), success);
			}
		}
	}

	synchronized void write(DataOutputStream out) throws IOException {
		out.writeInt(VERSION);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.state.name());
			out.writeBoolean(item.pinned);
			out.writeUTF((item.filename != null) ? item.filename : "");
			out.writeInt(item.progress);
		}
	}

	static AudioCacheMap read(DataInputStream in) throws IOException {
		if (in.readInt() != VERSION) throw new IOException("Unknown audio cache version");
		AudioCacheMap map = new AudioCacheMap(null);
		for (int count = in.readInt(); count > 0; --count) {
			String url = in.readUTF();
			CacheItem item = new CacheItem();
			try {
				item.state = CacheItem.Status.valueOf(in.readUTF());
			} catch (IllegalArgumentException e) {
				throw new IOException(e);
			}
			item.pinned = in.readBoolean();
			item.filename = in.readUTF();
			item.progress = in.readInt();
			// A download running when the file was written did not outlive its process; as QUEUED
			// the activity's sync pass starts it again.
			if (item.state == CacheItem.Status.DOWNLOADING) item.state = CacheItem.Status.QUEUED;
			map.items.put(url, item);
		}
		return map;
	}

	private CacheItem entry(String url) {
		CacheItem item = items.get(url);
		if (item == null) items.put(url, item = new CacheItem());
		return item;
	}

	private static boolean hasFilename(CacheItem item) {
		return (item.filename != null) && (item.filename.length() > 0);
	}

	private static boolean hasDownload(CacheItem item) {
		return item.pinned || (item.state == CacheItem.Status.DOWNLOADED);
	}
}
