/*
 * Tests the audio download cache and playback through the context menus of the launcher screen's
 * rows, under Robolectric, with AppHost delivering service starts. setUp makes a new AppHost
 * before each test, which resets the app's static state, and reports external storage as mounted.
 * Tests pick a menu entry and then call host.run() so that queued service intents are handled
 * before asserting. Work that finishes on other threads is awaited with AppHost.waitFor. The last
 * tests write, read and merge AudioCacheMap objects directly.
 */
package quavonix.goth.radio.ws;

import static org.junit.Assert.*;
import static quavonix.goth.radio.ws.CacheItem.Status.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Served by the HTTP server AppHost starts on localhost:8000; the tests expect TRACK1 to be
	 * 132344 bytes long.
	 */
	static final String TRACK1 = "http://localhost:8000/files/track1.wav";
	static final String TRACK2 = "http://localhost:8000/files/track2.wav";
	/**
	 * The server answers this one with a 404, as failedDownloadsAreErrorsWithTheirMessage checks.
	 */
	static final String MISSING = "http://localhost:8000/files/missing.wav";
	/**
	 * Used only as keys in cache maps; nothing ever fetches them.
	 */
	static final String A = "http://host/a.wav", B = "http://host/b.wav";
	static final String EXTRA = "quavonix.goth.radio.ws.extra.";

	AppHost host;
	AudioCacheService cache;
	Audio536123 activity;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		cache = host.cache;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	void launch() throws Exception {
		// The package's launch intent starts Audio536123 as a launcher start would, and
		// host.launch also handles the service starts that follow.
		activity = host.launch(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
	}

	/** Long-presses the row and picks its context menu entry of that group, as Android does. */
	void pick(int row, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// The row must be laid out, since findViewHolderForAdapterPosition gives null for a row
		// without a bound holder.
		rows().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		MenuItem chosen = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) chosen = menu.getItem(i);
		}
		// Fails the test when the activity does not report the item as handled.
		assertTrue(activity.onContextItemSelected(chosen));
	}

	RecyclerView rows() {
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	/** The row's track, to point at another server. */
	AudioItem track(int row) {
		// Tests assign this item's url so that the next pick on the row uses that address.
		return ((PlaylistAdapter) rows().getAdapter()).playlist.itemAt(row);
	}

	Notification downloadNotification() {
		return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.id.audio_download_notification);
	}

	void listen(String action, Consumer<Intent> receiver) {
		IntentFilter filter = new IntentFilter(action);
		// The app's broadcasts, as in SetRingtoneService, add CATEGORY_DEFAULT, and a filter
		// matches only intents whose categories it lists, so the filter needs it too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers are never unregistered; the next test's new AppHost drops them together with
		// the manager.
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				receiver.accept(intent);
			}
		}, filter);
	}

	@Test
	public void downloadFetchesTheTrackPinsItAndSavesTheMap() throws Exception {
		launch();
		List<Notification> shown = new ArrayList<>();
		// Registered after the service's receiver, it sees the notification progress made.
		listen("quavonix.goth.radio.ws.FileDownloader.broadcast.PROGRESS", intent -> shown.add(downloadNotification()));
		// Row 1 holds TRACK1, and this test expects the group-12 entry to download and pin it.
		pick(1, 12);
		host.run();

		// The first progress notification already carries the full size, the same 132344 bytes the
		// file has at the end.
		assertEquals(132344, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertNull(downloadNotification());
		CacheItem item = cache.getItem(TRACK1);
		assertEquals(DOWNLOADED, item.state);
		assertTrue(item.pinned);
		assertEquals(132344, new File(cache.getFilePath(TRACK1)).length());
		// Reading the map back from its file shows that it was saved, not just changed in memory.
		CacheItem saved = AudioCacheLoader.read(host.app, "audio_cache.dat").getItem(TRACK1);
		assertEquals(DOWNLOADED, saved.state);
		assertEquals(item.filename, saved.filename);
		// Asked again, the cached track leaves no download notification behind.
		pick(1, 12);
		host.run();
		assertNull(downloadNotification());
	}

	@Test
	public void downloadThenPlayLoadsThePlaylistAndPlaysTheCachedFile() throws Exception {
		launch();
		// A service started afresh holds no playlist.
		host.audio.setPlaylist(null);
		pick(2, 11);
		host.run();

		assertTrue(host.audio.isPlaying());
		assertEquals(TRACK2, host.audio.getCurrentItem().url);
		assertFalse(host.audio.isStreaming());

		// A track already in the cache plays from its file at once.
		pick(1, 12);
		host.run();
		pick(1, 11);
		host.run();
		assertTrue(host.audio.isPlaying());
		assertEquals(TRACK1, host.audio.getCurrentItem().url);
		assertFalse(host.audio.isStreaming());

		// With the saved playlist gone, the screen expands it again and the track plays from that.
		host.audio.setPlaylist(null);
		host.app.deleteFile("Audio536123_playlist.json");
		pick(2, 11);
		host.run();
		assertEquals(TRACK2, host.audio.getCurrentItem().url);
		assertTrue(host.audio.isPlaying());
	}

	@Test
	public void cancelStopsTheRunningDownload() throws Exception {
		launch();
		CountDownLatch release = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Sends a part of the file, then stalls until the test lets it go on.
		server.createContext("/slow.wav", exchange -> {
			// Announces 100000 bytes, so the client keeps reading after the first 20000.
			exchange.sendResponseHeaders(200, 100000);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[20000]);
				out.flush();
				// The 10 s bound frees the handler even if the test never counts down.
				release.await(10, TimeUnit.SECONDS);
				out.write(new byte[80000]);
			} catch (Exception e) {
			}
		});
		server.start();
		// Points row 1's track at the slow server before the download is requested.
		String url = track(1).url = "http://localhost:" + server.getAddress().getPort() + "/slow.wav";
		pick(1, 12);
		// FileDownloader's worker runs the download while the main thread takes the cancel.
		Intent request = host.shadowApp.getNextStartedService();
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
		Thread worker = new Thread(() -> downloader.onHandleIntent(request));
		worker.start();
		AppHost.waitFor(() -> cache.getItem(url).state == DOWNLOADING);
		// Group 13 queues a start that goes straight to the running downloader's onStartCommand,
		// so the instance with the live worker sees it.
		pick(1, 13);
		downloader.onStartCommand(host.shadowApp.getNextStartedService(), 0, 2);
		// Lets the server finish the body, so the worker's read returns and join can end.
		release.countDown();
		worker.join();
		host.run();
		server.stop(0);

		assertEquals(CANCELLED, cache.getItem(url).state);
		String path = cache.getFilePath(url);
		assertFalse(new File(path).exists() || new File(path + ".part").exists());
	}

	@Test
	public void deleteRemovesTheFileAndUnpinsTheEntry() throws Exception {
		launch();
		pick(1, 12);
		host.run();
		File file = new File(cache.getFilePath(TRACK1));
		// The state returns to READY on another thread, so the test waits rather than calling
		// host.run().
		pick(1, 19);
		AppHost.waitFor(() -> cache.getItem(TRACK1).state == READY);

		assertFalse(file.exists());
		assertFalse(cache.getItem(TRACK1).pinned);
	}

	@Test
	public void playPauseRewindAndStopFromTheMenu() throws Exception {
		launch();
		pick(1, 14);
		host.run();
		assertTrue(host.audio.isPlaying());
		assertEquals(TRACK1, host.audio.getCurrentItem().url);
		// Moves the main looper's clock on by 5 s; AppHost gives every media file 60000 ms, so
		// playback is still inside the track.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(host.audio.getPosition() >= 5000);

		pick(1, 18);
		host.run();
		assertTrue(host.audio.getPosition() < 1000);
		pick(1, 16);
		host.run();
		assertTrue(host.audio.isPaused());
		pick(1, 17);
		host.run();
		assertEquals(AudioService.PlaybackState.Stopped, host.audio.getPlayerState());
	}

	@Test
	public void nextStartLoadsTheMapMergesTheOldFileAndUnpinsMissingFiles() throws Exception {
		AudioCacheMap saved = new AudioCacheMap(null), old = new AudioCacheMap(null);
		set(saved, TRACK1, DOWNLOADED, "one.wav");
		set(old, TRACK2, DOWNLOADED, "two.wav");
		// old's entry now names a file that is gone, which the test expects to leave TRACK2
		// unpinned.
		new File(old.getDirectory(), "two.wav").delete();
		AudioCacheSaver.write(host.app, "audio_cache.dat", saved);
		AudioCacheSaver.write(host.app, "Audio536123_cache.dat", old);
		launch();
		// At its first start the sync pass finds no playlist yet; it runs again when the screen comes back.
		host.controller.pause().stop().start().resume();
		host.run();
		// Both the unpinning and the removal of the old file happen off the test thread.
		AppHost.waitFor(() -> ! cache.getItem(TRACK2).pinned
				&& ! host.app.getFileStreamPath("Audio536123_cache.dat").exists());

		assertTrue(cache.getItem(TRACK1).pinned);
		assertTrue(new File(cache.getFilePath(TRACK1)).exists());
		assertTrue(cache.isTracked(TRACK2));
	}

	/** An entry with its file in the cache folder; a DOWNLOADED one is pinned. */
	static void set(AudioCacheMap map, String url, CacheItem.Status state, String filename) throws Exception {
		map.setFilename(url, filename);
		map.setPinned(url, state == DOWNLOADED);
		map.setItemStatus(url, state);
		File file = new File(map.getDirectory(), filename);
		file.getParentFile().mkdirs();
		// The file is made empty; the tests check only whether it exists.
		file.createNewFile();
	}

	@Test
	public void failedDownloadsAreErrorsWithTheirMessage() throws Exception {
		launch();
		List<Intent> errors = new ArrayList<>();
		listen("quavonix.goth.radio.ws.AudioCache.broadcast.ERROR", errors::add);
		// Nothing answers, a web page instead of audio, a server error.
		String[][] cases = { { "http://localhost:1/a.wav", "Download failed" },
				{ "http://localhost:8000/7.html", "text/html" }, { MISSING, "404" } };
		// Every case reuses row 2 and changes only its url.
		for (String[] each : cases) {
			track(2).url = each[0];
			pick(2, 12);
			host.run();
			assertEquals(ERROR, cache.getItem(each[0]).state);
			Intent error = errors.get(errors.size() - 1);
			assertEquals(each[0], error.getStringExtra(EXTRA + "FILE"));
			assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(each[1]));
		}
	}

	@Test
	public void aStrayResultLeavesNoDownloadCountBelowZero() throws Exception {
		launch();
		// A download left by an earlier instance of the service reports to this one.
		host.deliver(new Intent(host.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", MISSING)
				.putExtra(EXTRA + "TO_PATH", "x").putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "audio_cache.dat"));
		// Its failed result reaches the cache before any download of the cache's own has been
		// counted.
		host.run();
		cache.downloadFile(TRACK1);
		cache.downloadFile(TRACK2);
		// Handles only the next queued start and leaves the rest for host.run() below.
		host.deliver(host.shadowApp.getNextStartedService());
		AppHost.idle();
		// One download still runs.
		assertNotNull(downloadNotification());
		host.run();
		assertNull(downloadNotification());
	}

	@Test
	public void aSecondSaveOrLoadOfOneFileWaitsForTheFirst() throws Exception {
		launch();
		for (String action : new String[] { "SAVE_CACHE", "LOAD_CACHE" }) {
			Intent request = new Intent("quavonix.goth.radio.ws.AudioCache.action." + action, null, host.app, AudioCacheService.class);
			host.deliver(request);
			// The second delivery arrives while the first request is still outstanding.
			host.deliver(request);
			Intent first = host.shadowApp.getNextStartedService();
			assertNull(host.shadowApp.getNextStartedService());
			// Its result frees the file for the next request.
			host.deliver(first);
			AppHost.idle();
			// Once the first result is in, the same request is queued again.
			host.deliver(request);
			assertNotNull(host.shadowApp.getNextStartedService());
		}
	}

	@Test
	public void aChangeWhileTheMapIsBeingSavedIsSavedLater() throws Exception {
		launch();
		host.deliver(new Intent("quavonix.goth.radio.ws.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
		// The saver writes the map; its SAVED result is still on its way when the status changes.
		host.deliver(host.shadowApp.getNextStartedService());
		Thread.sleep(5);
		// Changed after the save began, so only a later save can put ERROR in the file.
		cache.cacheMap.setItemStatus(A, ERROR);
		AppHost.idle();
		// onDestroy and then host.run() handle any save the change still left queued.
		cache.onDestroy();
		host.run();

		assertEquals(ERROR, AudioCacheLoader.read(host.app, "audio_cache.dat").getState(A));
	}

	@Test
	public void aSavedMapReadsBackWithARunningDownloadQueued() throws Exception {
		AudioCacheMap map = new AudioCacheMap(null);
		set(map, A, DOWNLOADED, "a.wav");
		map.setProgress(A, 1500);
		set(map, B, DOWNLOADING, "b.wav");
		AudioCacheSaver.write(host.app, "test.dat", map);
		AudioCacheMap read = AudioCacheLoader.read(host.app, "test.dat");

		CacheItem a = read.getItem(A);
		assertTrue(a.pinned && a.state == DOWNLOADED && a.filename.equals("a.wav") && a.progress == 1500);
		// Its process is gone, so the download is to be started again.
		assertEquals(QUEUED, read.getState(B));
	}

	@Test
	public void mergeKeepsFinishedDownloadsAndDeletesTheLosersFiles() throws Exception {
		AudioCacheMap mine = new AudioCacheMap(null), theirs = new AudioCacheMap(null);
		List<String> deleted = new ArrayList<>();
		mine.mapListener = (url, path, success) -> deleted.add(url);
		set(mine, A, DOWNLOADED, "a1.wav");
		set(theirs, A, QUEUED, "a2.wav");
		// On a tie the other map, the one that was live, wins.
		set(mine, TRACK1, DOWNLOADED, "t1.wav");
		set(theirs, TRACK1, DOWNLOADED, "t2.wav");
		mine.mergeFrom(theirs);

		assertEquals("a1.wav", mine.getItem(A).filename);
		assertEquals("t2.wav", mine.getItem(TRACK1).filename);
		deleted.sort(null);
		// Both urls report a deleted file: a2.wav for A and t1.wav for TRACK1.
		assertEquals(List.of(A, TRACK1), deleted);
		assertFalse(new File(mine.getDirectory(), "t1.wav").exists() || new File(mine.getDirectory(), "a2.wav").exists());
		assertTrue(new File(mine.getDirectory(), "a1.wav").exists());
	}
}
