/*
 * Tests Audio536123_PlaylistManager, which loads, expands, saves and cancels the screen's
 * playlist, both through the launched screen and by delivering its intents directly. A receiver
 * registered in start() records each manager broadcast as its name plus any status. heard() idles,
 * compares that record and clears it, so each check covers only the broadcasts since the previous
 * one. Saved files are written with PlaylistLoader and made older by rewriting their JSON
 * timestamp. Network failure is simulated by pointing the default ProxySelector at a local
 * ServerSocket; stop() restores the selector and closes the socket. The threaded tests hold the
 * link fetch open on that socket until answer() replies.
 */
package quavonix.goth.radio.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Actions are this prefix plus "action." or "broadcast." and a name.
	 */
	private static final String PREFIX = Audio536123_PlaylistManager.getActionPrefix();
	private static final String FILE = "Audio536123_playlist.json";
	private static final long DAY = 86400000L;
	private AppHost host;
	private Audio536123 activity;
	private ServerSocket proxy;
	private final ProxySelector direct = ProxySelector.getDefault();
	// The manager's broadcasts, as "NAME" or "NAME STATUS".
	private final List<String> heard = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String status = intent.getStringExtra(Audio536123_PlaylistManager.EXTRA_STATUS_BROADCAST);
			// Drops the prefix and the 10 characters of "broadcast.", and appends any status after
			// a space. For example, a NOT_LOADED broadcast with status NOT_FOUND becomes
			// "PLAYLIST_NOT_LOADED NOT_FOUND".
			heard.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
		}
	};

	@Before
	public void start() throws Exception {
		host = new AppHost();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(PREFIX + "broadcast." + name);
		}
		// An intent matches a filter only if every category it carries is in the filter, so
		// broadcasts that carry the default category still get through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
	}

	@After
	public void stop() throws Exception {
		// Puts back the selector captured when the test object was built, so later tests connect
		// directly.
		ProxySelector.setDefault(direct);
		if (proxy != null) {
			proxy.close();
		}
	}

	// The broadcasts since the last check.
	private void heard(String... expected) {
		// Idles first so that broadcasts still queued are recorded before the comparison.
		AppHost.idle();
		assertEquals(Arrays.asList(expected), heard);
		heard.clear();
	}

	private void launch() throws Exception {
		activity = host.launch(new Intent(host.app, Audio536123.class));
	}

	/**
	 * Returns the adapter's current playlist, which a load replaces with a new object.
	 */
	private Playlist shown() {
		return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
	}

	private MenuItem refreshItem() {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
	}

	private Playlist.PlaylistLoader saved() throws Exception {
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(host.app, FILE);
		return loader;
	}

	private static Playlist playlist(AudioItem... items) {
		Playlist p = new Playlist();
		p.id = "Audio536123/playlist_365863_271569_536123";
		p.items.addAll(Arrays.asList(items));
		return p;
	}

	/**
	 * Writes through PlaylistLoader in private mode and returns the timestamp the loader stamped
	 * into the file.
	 */
	private long write(Playlist p) throws Exception {
		Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(p);
		try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(FILE, 0))) {
			writer.write(out);
		}
		return writer.timestamp;
	}

	// Dates the saved file the given time back.
	private void age(long millis) throws Exception {
		// A negative age dates the file into the future. For example, age(-60000) dates it one
		// minute ahead.
		Path file = host.app.getFileStreamPath(FILE).toPath();
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file), "UTF-8"));
		Files.write(file, json.put("timestamp", System.currentTimeMillis() - millis).toString().getBytes("UTF-8"));
	}

	/**
	 * A null filename still builds the intent, which CANCEL uses.
	 */
	private Intent request(String action, String filename) {
		return new Intent(PREFIX + "action." + action, null, host.app, Audio536123_PlaylistManager.class)
				.putExtra(Audio536123_PlaylistManager.EXTRA_FILENAME_PARAM, filename);
	}

	/**
	 * Returns the status the manager recorded for this load, read back after delivery.
	 */
	private PlaylistManagerStatus load(long maxAge) throws Exception {
		host.deliver(Audio536123_PlaylistManager.createLoadIntent(host.app, FILE)
				.putExtra(Audio536123_PlaylistManager.EXTRA_MAX_AGE_MILLISECS_PARAM, maxAge));
		return Audio536123_PlaylistManager.readStatus(host.app);
	}

	// Sends the app's HTTP to a local socket the test answers; closed, it stands for a server that is down.
	private void throughProxy() throws Exception {
		// Port 0 picks a free port, with a backlog of 1, on loopback only.
		proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress(InetAddress.getLoopbackAddress(), proxy.getLocalPort())));
	}

	@Test
	public void firstStartFindsNoFileExpandsTheLinkShowsAndSavesTheList() throws Exception {
		launch();
		heard("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
		assertEquals(4, shown().size());
		assertEquals("http://localhost:8000/stream", shown().urlAt(0));
		assertEquals(shown().items, saved().playlist.items);
	}

	/**
	 * Repeat and shuffle come from the saved preferences, not the file.
	 */
	@Test
	public void nextStartLoadsAFreshFileWithTheAppModesAndExpandsAStaleOne() throws Exception {
		write(playlist(new AudioItem("http://localhost:8000/files/track2.wav", "Saved", "", PlayerType.STREAM)));
		host.app.getSharedPreferences("quavonix.goth.radio.ws.AudioActivity", 0).edit()
				.putString("REPEAT_MODE", "ALL_TRACKS").putString("PLAYLIST_MODE", "SHUFFLE").commit();
		launch();
		heard("PLAYLIST_LOADED", "PLAYLIST_SAVED");
		assertEquals(saved().playlist.items, shown().items);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown().repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, shown().shuffleMode);

		// Away for more than a day: the file is stale and the link is expanded again.
		host.controller.pause().stop();
		host.run();
		// The file is aged after the stop-time save, since that save would stamp a fresh
		// timestamp.
		age(DAY + 60000);
		heard("PLAYLIST_SAVED");
		host.controller.restart().resume();
		host.run();
		heard("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
		assertEquals(4, shown().size());
	}

	/**
	 * The expanded refresh action view is the spinner. With the proxy closed, the fetch cannot
	 * connect, so ERROR_EXPANDING is broadcast and the spinner still collapses.
	 */
	@Test
	public void refreshExpandsAndSavesUnderASpinnerThatStopsAlsoWhenTheServerIsDown() throws Exception {
		launch();
		heard.clear();
		MenuItem refresh = refreshItem();
		activity.onOptionsItemSelected(refresh);
		assertTrue(refresh.isActionViewExpanded());
		host.run();
		assertFalse(refresh.isActionViewExpanded());
		heard("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");

		throughProxy();
		proxy.close();
		activity.onOptionsItemSelected(refresh);
		assertTrue(refresh.isActionViewExpanded());
		host.run();
		heard("ERROR ERROR_EXPANDING");
		assertFalse(refresh.isActionViewExpanded());
	}

	@Test
	public void leavingSavesTheListAndComingBackLoadsIt() throws Exception {
		launch();
		heard.clear();
		Playlist before = shown();
		// Deleting the file first shows that the stop itself writes it.
		host.app.deleteFile(FILE);
		host.controller.pause().stop();
		host.run();
		heard("PLAYLIST_SAVED");
		assertEquals(before.items, saved().playlist.items);

		host.controller.restart().resume();
		host.run();
		heard("PLAYLIST_LOADED", "PLAYLIST_SAVED");
		assertNotSame(before, shown());
		assertEquals(before.items, shown().items);
	}

	// Refresh, with the manager on its own worker thread as on Android: returns the fetch of the link, held until answered.
	private Socket refreshHeld(Audio536123_PlaylistManager manager) throws Exception {
		activity.onOptionsItemSelected(refreshItem());
		throughProxy();
		proxy.setSoTimeout(10000);
		manager.onStartCommand(host.shadowApp.getNextStartedService(), 0, 1);
		return proxy.accept();
	}

	/**
	 * Reads request lines up to the blank line that ends the headers, then replies with a
	 * one-entry PLS body. Closing the socket ends the body.
	 */
	private static void answer(Socket fetch, String pls) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(fetch.getInputStream()));
		while ( ! in.readLine().isEmpty()) {
		}
		fetch.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n[playlist]\nFile1=" + pls + "\n").getBytes("UTF-8"));
		fetch.close();
	}

	/**
	 * The cancel reaches the manager while the fetch is held, so the answered expansion reports
	 * CANCELLED_EXPANDING. waitFor is needed because that broadcast comes from the worker. A
	 * cancel given before a load is handled makes that load report CANCELLED_LOADING.
	 */
	@Test
	public void cancelStopsARunningExpansionOrLoad() throws Exception {
		launch();
		heard.clear();
		Audio536123_PlaylistManager manager = Robolectric.buildService(Audio536123_PlaylistManager.class).create().get();
		Intent cancel = request("CANCEL", null);
		Socket fetch = refreshHeld(manager);
		manager.onStartCommand(cancel, 0, 2);
		answer(fetch, "http://localhost:8000/stream");
		AppHost.waitFor(() -> ! heard.isEmpty());
		heard("ERROR CANCELLED_EXPANDING");

		manager = Robolectric.buildService(Audio536123_PlaylistManager.class).create().get();
		manager.onStartCommand(cancel, 0, 1);
		manager.onHandleIntent(Audio536123_PlaylistManager.createLoadIntent(host.app, FILE));
		heard("ERROR CANCELLED_LOADING");
	}

	/**
	 * The track-info dialog joins the item title and the song from the metadata. The spinner
	 * started before recreation is still expanded after it and collapses once the held expansion
	 * saves.
	 */
	@Test
	public void rotationKeepsTheTrackInfoAndTheRunningSpinner() throws Exception {
		launch();
		heard.clear();
		activity.showTrackInfo(shown().itemAt(0), StreamMetadata.parse("<html><body>3,1,5,32,4,176,Song</body></html>"));
		AppHost.idle();
		Socket fetch = refreshHeld(Robolectric.buildService(Audio536123_PlaylistManager.class).create().get());
		host.controller.recreate();
		activity = host.controller.get();
		AppHost.idle();
		assertTrue(refreshItem().isActionViewExpanded());
		// Robolectric's activity keeps its dialogs apart and restores none: show it as Android's restore does.
		activity.showDialog(2);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Night Shift Live\n\nSong", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("The station's live stream", ((TextView) info.findViewById(R.id.description_text)).getText().toString());

		answer(fetch, "http://localhost:8000/stream");
		AppHost.waitFor(() -> heard.contains("PLAYLIST_SAVED"));
		assertFalse(refreshItem().isActionViewExpanded());
	}

	@Test
	public void aWrittenPlaylistReadsBackEqual() throws Exception {
		AudioItem tagged = new AudioItem("http://localhost:8000/files/track1.wav", "One", null, PlayerType.STREAM);
		tagged.trackArtist = "Artist";
		tagged.trackAlbum = "Album";
		tagged.trackYear = "1985";
		Playlist p = playlist(tagged, new AudioItem("http://localhost:8000/stream", "", "Live", PlayerType.LIVE),
				new AudioItem("chime.wav", "Chime", "", PlayerType.STREAM));
		p.position = 2;
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffle();
		long written = write(p);
		Playlist.PlaylistLoader reader = saved();
		Playlist back = new Playlist(reader, host.app);
		// Position is compared against the literal 2 set above, and the timestamp against the one
		// returned by write().
		assertEquals(Arrays.asList(p.id, p.items, 2, p.repeatMode, p.shuffleMode, p.shuffledItems, written),
				Arrays.asList(back.id, back.items, back.position, back.repeatMode, back.shuffleMode, back.shuffledItems, reader.timestamp));
	}

	/**
	 * With a max age of one day, a file one minute younger than that is FRESH and one a minute
	 * older is STALE. A max age of 0 turns the check off. A file dated a minute into the future is
	 * STALE.
	 */
	@Test
	public void aFileOlderThanTheMaxAgeOrFromTheFutureIsStaleAndZeroTurnsTheCheckOff() throws Exception {
		write(playlist());
		age(DAY - 60000);
		assertEquals(PlaylistManagerStatus.FRESH, load(DAY));
		age(DAY + 60000);
		assertEquals(PlaylistManagerStatus.STALE, load(DAY));
		assertEquals(PlaylistManagerStatus.FRESH, load(0));
		age(-60000);
		assertEquals(PlaylistManagerStatus.STALE, load(DAY));
		heard("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED STALE");
	}

	@Test
	public void plsAndM3uEntriesAreResolvedAgainstTheLinkWithTheirTitles() throws Exception {
		List<String[]> pls = Playlist.PlaylistExpander.parseLinks("http://radio/live/x.pls",
				"[playlist]\nNumberOfEntries=2\nFile1=http://a/stream\nFile2=low\nTitle1=High\nTitle2=Low\nLength1=-1\n");
		List<String[]> m3u = Playlist.PlaylistExpander.parseLinks("http://radio/x.m3u",
				"#EXTM3U\r\n#EXTINF:-1,Station\r\n/stream\r\n\r\nhttp://b/y.mp3\r\n");
		assertEquals("[http://a/stream, High][http://radio/live/low, Low]", text(pls));
		assertEquals("[http://radio/stream, Station][http://b/y.mp3, null]", text(m3u));
	}

	private static String text(List<String[]> entries) {
		return entries.stream().map(Arrays::toString).collect(Collectors.joining());
	}

	/**
	 * In order: an empty file fails to load, expand and save fail with no current playlist, and an
	 * empty filename makes load and save fail.
	 */
	@Test
	public void failuresAndABadFilenameReportTheirStatus() throws Exception {
		host.app.openFileOutput(FILE, 0).close();
		host.deliver(Audio536123_PlaylistManager.createLoadIntent(host.app, FILE));
		Audio536123_PlaylistManager.setCurrentPlaylist(null);
		host.deliver(request("EXPAND", FILE));
		host.deliver(request("SAVE", FILE));
		host.deliver(Audio536123_PlaylistManager.createLoadIntent(host.app, ""));
		Audio536123_PlaylistManager.setCurrentPlaylist(playlist());
		host.deliver(request("SAVE", ""));
		heard("PLAYLIST_NOT_LOADED ERROR_LOADING", "ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING",
				"ERROR ERROR_LOADING", "ERROR ERROR_SAVING");
	}
}
