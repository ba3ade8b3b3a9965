/*
 * Tests the track info dialog reached from a row's context menu. Choosing the entry shows a
 * progress dialog while a fetch runs on the AsyncTask executor, which the test keeps paused;
 * fetched then runs the fetch and returns the AlertDialog that follows. The live row reads the
 * server's status line, file rows read tags through the metadata retriever shadow, and the item's
 * own title and description fill the gaps. Further cases cover a failed fetch not being repeated,
 * cancelling, rotation and the StreamMetadata parser.
 */
package quavonix.goth.radio.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.FileDescriptor;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private AppHost host;
	private Audio536123 activity;
	// The fetches wait here until a test lets them run.
	private final PausedExecutorService background = new PausedExecutorService();

	@Test
	public void liveStationShowsTheServersStatusLine() throws Exception {
		launch();
		trackInfo(0);
		// Until the paused fetch runs, only the progress dialog is up.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		Dialog info = fetched();
		// Needs the radio server on localhost:8000; the title shows the item's title, a blank
		// line, then the current song.
		assertTrue(text(info, R.id.title_text).startsWith("Night Shift Live\n\nStand-in Tone "));
		// The pattern's numbers match the server's constants: 22050 samples/s × 1 channel × 16
		// bits / 8 = 44100 bytes/s, and 44100 × 8 / 1000 = 352 kbps. The text is passed as the
		// message, so a failure shows what was actually displayed.
		assertTrue(text(info, R.id.shoutcast_text), text(info, R.id.shoutcast_text).matches("The station is online\n"
				+ "Listeners: \\d+ \\(\\d+ unique\\)\nPeak listeners: \\d+\nMaximum listeners: 32\nBitrate: 352 kbps"));
		// A stream has no tags: those sections are hidden; the item's description is shown.
		assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.year_line).getVisibility());
		assertEquals("The station's live stream", text(info, R.id.description_text));
	}

	@Test
	public void failedFetchShowsTheItemAndIsNotRepeated() throws Exception {
		int closedPort;
		// Port 0 takes a free port, and closing the socket leaves a port where nothing listens, so
		// the fetch fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		launch();
		String url = "http://localhost:" + closedPort + "/stream";
		// The URL is changed on the item after launch, so only the fetch sees the dead address.
		playlistItem(0).url = url;
		trackInfo(0);
		Dialog info = fetched();
		assertEquals("Night Shift Live", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("The station's live stream", text(info, R.id.description_text));
		// The failed URL is remembered in itsLastBadUrl.
		assertEquals(url, activity.itsLastBadUrl);

		// Asked again: the dialog comes without a fetch.
		info.dismiss();
		trackInfo(0);
		// runAll returning 0 shows that no new fetch was queued the second time.
		assertEquals(0, background.runAll());
		AppHost.idle();
		// The same dialog object is shown again, built without a second fetch.
		assertTrue(info.isShowing());
	}

	@Test
	public void fileByUrlShowsItsTagsOrTheItem() throws Exception {
		DataSource track1 = DataSource.toDataSource("http://localhost:8000/files/track1.wav", new HashMap<String, String>());
		// The retriever shadow hands back what is registered for this URL data source: here a
		// title and artist only.
		ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_TITLE, "Bells");
		ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Vaults");
		launch();
		trackInfo(1);
		Dialog info = fetched();
		assertEquals("Bells", text(info, R.id.title_text));
		assertEquals("The Vaults", text(info, R.id.artist_text));
		// No album or year: heading, line and text are hidden.
		for (int id : new int[] {R.id.album_heading, R.id.album_line, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
			assertEquals(View.GONE, info.findViewById(id).getVisibility());
		}

		// track2 gives no tags: the item's own data.
		info.dismiss();
		// Nothing is registered for track2, so the title and description come from the item.
		trackInfo(2);
		info = fetched();
		assertEquals("Velvet Ashes", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals("Another track from the archive", text(info, R.id.description_text));
	}

	@Test
	public void assetShowsItsTags() throws Exception {
		// The retriever knows an asset by its descriptor; here any descriptor stands for the chime.
		DataSource.setFileDescriptorTransform((fd, offset) -> "chime");
		// Only a year is registered for the chime; no album is, so its heading stays hidden.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(new FileDescriptor(), 0, 0),
				MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		launch();
		trackInfo(3);
		Dialog info = fetched();
		assertEquals("Chime", text(info, R.id.title_text));
		assertEquals("1999", text(info, R.id.year_text));
		assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
	}

	@Test
	public void cancellingTheProgressAbandonsTheFetch() throws Exception {
		launch();
		trackInfo(0);
		// Cancelling the progress dialog, then letting the fetch finish, must open no info dialog:
		// the latest dialog is still the cancelled progress one.
		ShadowDialog.getLatestDialog().cancel();
		AppHost.idle();
		background.runAll();
		AppHost.idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
	}

	@Test
	@Config(qualifiers = "h200dp") // a low screen, so the chime's info scrolls
	public void rotationBringsBackTheFetchAndTheDialog() throws Exception {
		launch();
		trackInfo(3);
		// Rotated while fetching: the new screen shows the progress and fetches again.
		activity = host.controller.recreate().get();
		// The recreated activity shows a progress dialog again before its new fetch runs.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		Dialog info = fetched();
		assertEquals("Chime", text(info, R.id.title_text));

		// Rotated with the dialog open and scrolled: it comes back where it was.
		info.findViewById(R.id.scrollview).scrollTo(0, 40);
		// On a 200dp screen the chime's info is taller than the scroll view, so scrollTo(0, 40) is
		// not clamped back to 0.
		assertEquals(40, info.findViewById(R.id.scrollview).getScrollY());
		activity = host.controller.recreate().get();
		// Idling lets the recreated activity show the restored dialog.
		AppHost.idle();
		info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("A short chime that comes with the app", text(info, R.id.description_text));
		assertEquals(40, info.findViewById(R.id.scrollview).getScrollY());
	}

	@Test
	public void streamMetadataReadsTheStatusLine() {
		// Fields are read in this order: current listeners, status, peak, maximum, unique,
		// bitrate. Everything after the sixth comma is the song, so the comma inside "Song, Part
		// 2" is kept.
		StreamMetadata good = StreamMetadata.parse("<html><body>12,1,30,64,9,128,Artist - Song, Part 2</body></html>");
		assertEquals(12, good.currentListeners);
		assertEquals(1, good.status);
		assertEquals(30, good.peakListeners);
		assertEquals(64, good.maxListeners);
		assertEquals(9, good.uniqueListeners);
		assertEquals(128, good.bitrate);
		assertEquals("Artist - Song, Part 2", good.getCurrentSong());

		// An offline server: status 0 and no song.
		StreamMetadata offline = StreamMetadata.parse("<html><body>0,0,30,64,0,0,</body></html>");
		assertEquals(0, offline.status);
		// An empty last field gives an empty song.
		assertEquals("", offline.getCurrentSong());

		try {
			// A line with only three fields must be rejected with IllegalArgumentException.
			StreamMetadata.parse("<html><body>12,1,30</body></html>");
			fail("a short line was read");
		} catch (IllegalArgumentException expected) {
		}
	}

	private void launch() throws Exception {
		host = new AppHost();
		activity = host.launch(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
		// Installed after launch, so every AsyncTask started from now on waits in background until
		// a test runs it.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	private AudioItem playlistItem(int position) {
		return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist.itemAt(position);
	}

	/** Long-presses the row and picks Track info from the context menu it builds. */
	private void trackInfo(int position) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.scrollToPosition(position);
		// A frame lays out the row.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// Asks the layout manager for the row laid out by the frame above, then builds its context
		// menu as a long press would. Group 6 is the track info entry; the loop does not stop
		// early, so every entry in that group is chosen.
		list.getLayoutManager().findViewByPosition(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == 6) {
				activity.onContextItemSelected(menu.getItem(i));
			}
		}
	}

	/** Lets the fetch run and returns the track info dialog it leads to. */
	private Dialog fetched() {
		// runAll finishes the fetch, and idling the main looper then delivers its result, which
		// replaces the progress dialog with the AlertDialog.
		background.runAll();
		AppHost.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
		return dialog;
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
