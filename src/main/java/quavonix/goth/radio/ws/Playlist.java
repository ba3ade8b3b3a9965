package quavonix.goth.radio.ws;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;

/**
 * The tracks of one screen with the play position, the play order and the repeat and shuffle
 * modes. A track file that is a playlist link (.pls or .m3u) makes the playlist expandable: the
 * link's entries take its place when the playlist is expanded.
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum LoadMode { AUTOMATIC }

	// MANUAL is the next button; AUTOMATIC is the end of a track, where the repeat mode applies.
	public enum AdvanceType { MANUAL, AUTOMATIC }

	public String id;
	public String name;
	public String description;
	public String source;
	public String author;
	public long createdTime;
	public String activityName;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	public String itsFolderName;
	public PlaylistExpander.ExpandState expandState = PlaylistExpander.ExpandState.STARTED;
	public int position = -1;
	public ArrayList<AudioItem> items = new ArrayList<>();
	// The play order while shuffling, as indices into items.
	public ArrayList<Integer> shuffledItems;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	Playlist() {
	}

	// Takes over the playlist that the loader read from its file.
	public Playlist(PlaylistLoader loader, Context context) {
		Playlist p = loader.playlist;
		id = p.id;
		name = p.name;
		description = p.description;
		source = p.source;
		author = p.author;
		createdTime = p.createdTime;
		activityName = p.activityName;
		loadMode = p.loadMode;
		itsFolderName = p.itsFolderName;
		expandState = p.expandState;
		position = p.position;
		items = p.items;
		shuffledItems = p.shuffledItems;
		repeatMode = p.repeatMode;
		shuffleMode = p.shuffleMode;
		playerState = p.playerState;
	}

	public static void checkConsistency() {
	}

	/**
	 * True when the screen's track files, the "<screen class>_track_files" array, hold a playlist
	 * link: such a playlist is expanded and saved instead of being built from the arrays.
	 */
	public static boolean hasSavedPlaylist(Context context) {
		Resources res = context.getResources();
		int id = res.getIdentifier(context.getClass().getSimpleName() + "_track_files", "array",
				context.getPackageName());
		if (id != 0) {
			for (String file : res.getStringArray(id)) {
				if (isPlaylistLink(file)) {
					return true;
				}
			}
		}
		return false;
	}

	static boolean isPlaylistLink(String url) {
		String path = url.toLowerCase().replaceFirst("[?#].*$", "");
		return path.endsWith(".pls") || path.endsWith(".m3u");
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem itemAt(int index) {
		return (isValidIndex(index) ? items.get(index) : null);
	}

	public String urlAt(int index) {
		AudioItem item = itemAt(index);
		return (item != null ? item.url : null);
	}

	public boolean isPlayable(int index) {
		String url = urlAt(index);
		return url != null && url.length() > 0;
	}

	public int currentIndex() {
		return (isValidIndex(position) ? position : -1);
	}

	public AudioItem currentItem() {
		return itemAt(position);
	}

	public void setCurrentIndex(int index) {
		position = index;
	}

	public boolean isSamePlaylist(Playlist other) {
		return other != null && ObjectUtils.equal(id, other.id);
	}

	private boolean isShuffled() {
		return shuffleMode == ShuffleMode.SHUFFLE && shuffledItems != null && shuffledItems.size() == items.size();
	}

	// The place of a track in the play order, -1 for none.
	private int orderOf(int index) {
		return (isShuffled() ? shuffledItems.indexOf(index) : (isValidIndex(index) ? index : -1));
	}

	private int indexAt(int order) {
		return (isShuffled() ? shuffledItems.get(order) : order);
	}

	/**
	 * Moves to the next track of the play order. At the end of a track, ONE_TRACK stays on it and
	 * OFF stops after the last track (false); otherwise the order starts over.
	 */
	public boolean advance(AdvanceType type) {
		if (items.isEmpty()) {
			return false;
		}
		if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(position)) {
			return true;
		}
		int next = orderOf(position) + 1;
		if (next >= items.size()) {
			if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.OFF) {
				return false;
			}
			next = 0;
		}
		position = indexAt(next);
		return true;
	}

	// Moves to the previous track of the play order, from the first to the last.
	public int previous() {
		if ( ! items.isEmpty()) {
			int previous = orderOf(position) - 1;
			position = indexAt(previous < 0 ? items.size() - 1 : previous);
		}
		return position;
	}

	// A new random order that starts with the current track, so every other track follows it once.
	public void shuffle() {
		shuffledItems = new ArrayList<>();
		for (int n = 0; n < items.size(); n++) {
			shuffledItems.add(n);
		}
		Collections.shuffle(shuffledItems);
		if (isValidIndex(position)) {
			shuffledItems.remove(Integer.valueOf(position));
			shuffledItems.add(0, position);
		}
	}

	/**
	 * Builds a playlist from the track arrays, fetching the entries of playlist links when asked to
	 * expand.
	 */
	public static class PlaylistExpander {
		public enum ExpandState { NOT_EXPANDABLE, STARTED, RUNNING, EXPANDED, FAILED, CANCELLED }

		public String playlistId;
		public String name;
		public String description;
		public String source;
		public String author;
		public long createdTime;
		public String activityName;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ExpandState expandState = ExpandState.STARTED;
		public volatile ExpandState state = ExpandState.STARTED;
		private final ArrayList<AudioItem> itsItems = new ArrayList<>();

		public PlaylistExpander(Context context) {
			this(null, (context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null));
			createdTime = System.currentTimeMillis();
		}

		public PlaylistExpander(String id, String name) {
			playlistId = id;
			this.name = name;
		}

		public void cancel() {
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}

		private static AudioItem track(String[] files, String[] titles, String[] descriptions, String[] types, int n) {
			return new AudioItem(files[n], (n < titles.length ? titles[n] : ""),
					(n < descriptions.length ? descriptions[n] : ""),
					(n < types.length ? PlayerType.valueOf(types[n]) : PlayerType.STREAM));
		}

		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			itsItems.clear();
			for (int n = 0; n < files.length; n++) {
				itsItems.add(track(files, titles, descriptions, types, n));
			}
		}

		/**
		 * Like setTracks, but each playlist link is fetched and its entries stand in its place. A
		 * link that cannot be fetched fails the whole expansion.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = ExpandState.RUNNING;
			itsItems.clear();
			try {
				for (int n = 0; n < files.length && ! isCancelled(); n++) {
					AudioItem link = track(files, titles, descriptions, types, n);
					if ( ! isPlaylistLink(link.url)) {
						itsItems.add(link);
						continue;
					}
					for (String[] entry : parseLinks(link.url, fetch(link.url))) {
						String title = (link.trackTitle.length() > 0 || entry[1] == null ? link.trackTitle : entry[1]);
						itsItems.add(new AudioItem(entry[0], title, link.description, link.playerType));
					}
				}
				if ( ! isCancelled()) {
					expandState = ExpandState.EXPANDED;
					state = ExpandState.EXPANDED;
				}
			} catch (IOException e) {
				state = ExpandState.FAILED;
			}
			return this;
		}

		private static String fetch(String url) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				return readAll(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		}

		/**
		 * The entries of a .pls ("FileN=" and "TitleN=" lines) or .m3u (addresses, with titles from
		 * "#EXTINF:length,title" lines) as {url, title or null}, resolved against the link.
		 */
		static ArrayList<String[]> parseLinks(String link, String body) throws IOException {
			ArrayList<String[]> entries = new ArrayList<>();
			// A .pls pairs FileN with TitleN by their number N, in whatever order the lines come.
			TreeMap<Integer, String[]> numbered = new TreeMap<>();
			boolean pls = body.toLowerCase().contains("[playlist]");
			String title = null;
			for (String line : body.split("\r?\n")) {
				line = line.trim();
				String lower = line.toLowerCase();
				if (pls && lower.matches("(file|title)\\d+=.*")) {
					numbered.computeIfAbsent(Integer.valueOf(lower.replaceFirst("\\D*(\\d+)=.*", "$1")), n -> new String[2])
							[lower.startsWith("file") ? 0 : 1] = line.substring(line.indexOf('=') + 1).trim();
				}
				else if ( ! pls && lower.startsWith("#extinf:") && line.indexOf(',') > 0) {
					title = line.substring(line.indexOf(',') + 1).trim();
				}
				else if ( ! pls && line.length() > 0 && ! line.startsWith("#")) {
					entries.add(new String[] { line, title });
					title = null;
				}
			}
			for (String[] entry : numbered.values()) {
				if (entry[0] != null) {
					entries.add(entry);
				}
			}
			for (String[] entry : entries) {
				entry[0] = new URL(new URL(link), entry[0]).toString();
			}
			return entries;
		}

		// Null when the expansion failed or was cancelled.
		public Playlist build() {
			if (state == ExpandState.FAILED || state == ExpandState.CANCELLED) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = playlistId;
			playlist.name = name;
			playlist.description = description;
			playlist.source = source;
			playlist.author = author;
			playlist.createdTime = createdTime;
			playlist.activityName = activityName;
			playlist.loadMode = loadMode;
			playlist.expandState = expandState;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.items = new ArrayList<>(itsItems);
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}
	} // PlaylistExpander

	static String readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				bytes.write(buffer, 0, n);
			}
			return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	/**
	 * Writes a playlist to a JSON file and reads it back, with the time it was written.
	 */
	public static class PlaylistLoader {
		public enum LoadState { STARTED, RUNNING, FINISHED, FAILED, CANCELLED }

		public volatile LoadState state = LoadState.STARTED;
		public long timestamp;
		Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public void write(DataOutputStream output) throws IOException {
			timestamp = System.currentTimeMillis();
			Playlist p = playlist;
			try {
				JSONArray items = new JSONArray();
				for (AudioItem item : p.items) {
					items.put(new JSONObject().put("url", item.url).put("title", item.trackTitle)
							.put("description", item.description).put("type", item.playerType.name())
							.put("artist", item.trackArtist).put("album", item.trackAlbum).put("year", item.trackYear));
				}
				JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", p.id).put("name", p.name)
						.put("description", p.description).put("source", p.source).put("author", p.author)
						.put("createdTime", p.createdTime).put("activityName", p.activityName)
						.put("loadMode", p.loadMode.name()).put("folder", p.itsFolderName)
						.put("expandState", p.expandState.name()).put("position", p.position)
						.put("repeatMode", p.repeatMode.name()).put("shuffleMode", p.shuffleMode.name())
						.put("playerState", p.playerState.name()).put("items", items)
						.put("shuffledItems", (p.shuffledItems != null ? new JSONArray(p.shuffledItems) : null));
				output.write(json.toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		private static String string(JSONObject json, String key) {
			return (json.isNull(key) ? null : json.optString(key));
		}

		// Throws FileNotFoundException when there is no such file.
		public void load(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			String text = readAll(context.openFileInput(filename));
			try {
				JSONObject json = new JSONObject(text);
				Playlist p = new Playlist();
				timestamp = json.getLong("timestamp");
				p.id = string(json, "id");
				p.name = string(json, "name");
				p.description = string(json, "description");
				p.source = string(json, "source");
				p.author = string(json, "author");
				p.createdTime = json.getLong("createdTime");
				p.activityName = string(json, "activityName");
				p.loadMode = LoadMode.valueOf(json.getString("loadMode"));
				p.itsFolderName = string(json, "folder");
				p.expandState = PlaylistExpander.ExpandState.valueOf(json.getString("expandState"));
				p.position = json.getInt("position");
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				p.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
				JSONArray items = json.getJSONArray("items");
				for (int n = 0; n < items.length(); n++) {
					JSONObject o = items.getJSONObject(n);
					AudioItem item = new AudioItem(string(o, "url"), string(o, "title"), string(o, "description"),
							PlayerType.valueOf(o.getString("type")));
					item.trackArtist = string(o, "artist");
					item.trackAlbum = string(o, "album");
					item.trackYear = string(o, "year");
					p.items.add(item);
				}
				JSONArray order = json.optJSONArray("shuffledItems");
				if (order != null) {
					p.shuffledItems = new ArrayList<>();
					for (int n = 0; n < order.length(); n++) {
						p.shuffledItems.add(order.getInt(n));
					}
				}
				playlist = p;
				if ( ! isCancelled()) {
					state = LoadState.FINISHED;
				}
			} catch (JSONException | IllegalArgumentException e) {
				state = LoadState.FAILED;
				throw new IOException("Bad playlist file " + filename, e);
			}
		}
	} // PlaylistLoader
} // Playlist
