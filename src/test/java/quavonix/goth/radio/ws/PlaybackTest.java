/*
 * Drives the Audio536123 screen through an AppHost under Robolectric at a fixed phone size,
 * checking that row taps, the transport buttons, the toolbar menu and the seek bar reach the audio
 * service and that the screen's views then show the service's state. Each test starts from a fresh
 * launch in start(). The click, tap and menu helpers act and then call host.run() before anything
 * is asserted. Time moves only through the main looper's idleFor, which drives playback progress,
 * track ends and the pause blink. Broadcasts sent with send() check what the screen's receiver
 * accepts and what it drops.
 */
package quavonix.goth.radio.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PlaybackTest {
	private AppHost host;
	private Audio536123 activity;

	@Before
	public void start() throws Exception {
		host = new AppHost();
		activity = host.launch(new Intent(host.app, Audio536123.class));
	}

	/**
	 * getChildAt returns null for a position with no laid-out row, so callers would then fail on
	 * the null.
	 */
	private View row(int position) {
		// Lets the list lay out the rows that the playlist manager's broadcast brought.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
	}

	private void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		host.run();
	}

	/**
	 * onPrepareOptionsMenu runs first so the items' checked and enabled state matches the current
	 * state before performIdentifierAction fires the item as a tap would.
	 */
	private void menu(int id) throws Exception {
		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		activity.onPrepareOptionsMenu(menu);
		menu.performIdentifierAction(id, 0);
		host.run();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * The row the list treats as current is drawn in bold, and a null typeface counts as not bold.
	 */
	private boolean bold(int position) {
		android.graphics.Typeface face = ((TextView) row(position).findViewById(R.id.row_title)).getTypeface();
		return face != null && face.getStyle() == android.graphics.Typeface.BOLD;
	}

	private void tap(int position) throws Exception {
		row(position).performClick();
		host.run();
	}

	/**
	 * Advances the main looper clock by whole seconds, so the shadow player's position moves that
	 * far. For example, play(61) passes the end of a track whose total reads 1:00.
	 */
	private void play(int seconds) {
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * The seek bar counts milliseconds, as 30000 shows "0:30" elsewhere. After 3 seconds of
	 * playback, a progress of at least 2000 leaves room for startup, and time_current must show
	 * TimeFormatter.format of that same value.
	 */
	@Test
	public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
		tap(1);
		assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlayerState());
		assertEquals("Cold Cathedral", text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals("1:00", text(R.id.time_total));
		play(3);
		int progress = ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress();
		assertTrue(progress >= 2000);
		assertEquals(TimeFormatter.format(progress), text(R.id.time_current));
	}

	/**
	 * addException makes preparing track2.wav throw, so tapping row 2, which plays that URL,
	 * leaves the service Stopped and puts an error in the title.
	 */
	@Test
	public void aTrackThatCannotBePreparedShowsTheError() throws Exception {
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/files/track2.wav"),
				new java.io.IOException("no decoder"));
		tap(2);
		assertEquals(AudioService.PlaybackState.Stopped, host.audio.getPlayerState());
		assertEquals("Unable to play Velvet Ashes", text(R.id.track_title));
	}

	/**
	 * While paused, time_current blinks in 500 ms steps: invisible after the first step and
	 * visible again after the second. Stopping from the menu resets the time to "0:00".
	 */
	@Test
	public void playPauseBlinkAndStopFromTheMenu() throws Exception {
		click(R.id.play);
		assertEquals("Night Shift Live", host.audio.getTitle());
		assertTrue(host.audio.isPlaying());
		click(R.id.pause);
		assertTrue(host.audio.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		View time = activity.findViewById(R.id.time_current);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, time.getVisibility());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, time.getVisibility());
		click(R.id.play);
		assertTrue(host.audio.isPlaying());
		menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, host.audio.getPlayerState());
		assertEquals("0:00", text(R.id.time_current));
	}

	/**
	 * With nothing playing, Next and Prev only move the playlist's index and leave the service
	 * Stopped: two Nexts leave index 1 here, and one Prev returns to 0. Once row 2 plays, the same
	 * buttons change the service's track.
	 */
	@Test
	public void previousAndNextGoThroughTheServiceOnlyWhileItPlaysThisPlaylist() throws Exception {
		Playlist playlist = host.audio.getPlaylist();
		click(R.id.next);
		click(R.id.next);
		assertEquals(1, playlist.currentIndex());
		assertEquals(AudioService.PlaybackState.Stopped, host.audio.getPlayerState());
		click(R.id.prev);
		assertEquals(0, playlist.currentIndex());

		tap(2);
		click(R.id.next);
		assertEquals("Chime", host.audio.getTitle());
		click(R.id.prev);
		assertEquals("Velvet Ashes", host.audio.getTitle());
		assertTrue(host.audio.isPlaying());

		// Stopped, the list's bold row follows the service, and Play plays that row.
		menu(R.id.stop);
		click(R.id.next);
		assertTrue(bold(3) && ! bold(2));
		click(R.id.prev);
		click(R.id.prev);
		assertTrue(bold(1) && ! bold(3));
		click(R.id.play);
		assertEquals("Cold Cathedral", host.audio.getTitle());
	}

	/**
	 * Calling the listener directly with fromUser true stands in for a drag to 30000 ms. idle()
	 * lets the seek reach the service.
	 */
	@Test
	public void draggingTheSeekBarSeeks() throws Exception {
		tap(1);
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		AppHost.idle();
		assertEquals(30000, host.audio.getPosition());
		assertEquals("0:30", text(R.id.time_current));
	}

	/**
	 * The repeat indicator's first click sets single-track repeat, so Chime is still playing 61
	 * seconds later. Turning repeat off stores "OFF" under REPEAT_MODE, and the track then ends in
	 * Stopped. The shuffle indicator builds a shuffled order with all four items.
	 */
	@Test
	public void repeatAndShuffleModesAreStoredShownAndFollowed() throws Exception {
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

		tap(3);
		play(61);
		assertEquals("Chime", host.audio.getTitle());
		assertTrue(host.audio.isPlaying());

		menu(R.id.repeat_mode_off);
		assertEquals("OFF", activity.getSharedPreferences("quavonix.goth.radio.ws.AudioActivity", 0)
				.getString("REPEAT_MODE", null));
		play(61);
		assertEquals(AudioService.PlaybackState.Stopped, host.audio.getPlayerState());

		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
		assertEquals(4, host.audio.getPlaylist().shuffledItems.size());
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
	}

	/**
	 * Relaunching with the AutoPlayTrack extra set to 2 starts that row with no tap. The
	 * foreground notification's content intent reopens this screen and carries fromNotification
	 * set to true.
	 */
	@Test
	public void autoPlayTrackPlaysOnceBoundAndTheNotificationOpensTheScreen() throws Exception {
		activity = host.launch(new Intent(host.app, Audio536123.class).putExtra("AutoPlayTrack", 2));
		assertEquals("Velvet Ashes", host.audio.getTitle());
		assertTrue(host.audio.isPlaying());

		PendingIntent open = shadowOf(host.audio).getLastForegroundNotification().contentIntent;
		Intent intent = shadowOf(open).getSavedIntent();
		assertEquals(Audio536123.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("fromNotification", false));
	}

	/**
	 * The menu share sends ACTION_SEND with the title and URL. For the row's context menu, the
	 * loop keeps the last item in group 4 as the share item.
	 */
	@Test
	public void shareFromTheMenuAndFromARow() throws Exception {
		tap(1);
		menu(R.id.share);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Cold Cathedral http://localhost:8000/files/track1.wav",
				sent.getStringExtra(Intent.EXTRA_TEXT));

		ContextMenuBuilder rowMenu = new ContextMenuBuilder(activity);
		row(3).createContextMenu(rowMenu);
		MenuItem share = null;
		for (int n = 0; n < rowMenu.size(); n++) {
			share = (rowMenu.getItem(n).getGroupId() == 4 ? rowMenu.getItem(n) : share);
		}
		activity.onContextItemSelected(share);
		assertEquals("Listening to Chime", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone() throws Exception {
		menu(R.id.goto_current_track);
		assertEquals("There is no current track to go to", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * After the service is given another playlist, its Stopped broadcast is ignored and the title
	 * stays. Once the service is back on this playlist and stopped, a late now-playing text leaves
	 * the title blank, while an empty one shows "No track".
	 */
	@Test
	public void theReceiverIgnoresOtherPlaylistsAndKeepsAStoppedTitleBlank() throws Exception {
		tap(1);
		Playlist ours = host.audio.getPlaylist();
		host.audio.setPlaylist(new Playlist.PlaylistExpander("another", "Another").build());
		send("STATE_CHANGED", "quavonix.goth.radio.ws.extra.STATE", "Stopped");
		assertEquals("Cold Cathedral", text(R.id.track_title));

		host.audio.setPlaylist(ours);
		menu(R.id.stop);
		assertEquals("", text(R.id.track_title));
		send("NOW_PLAYING_TEXT_CHANGED", "quavonix.goth.radio.ws.extra.NOW_PLAYING_TEXT", "Late title");
		assertEquals("", text(R.id.track_title));
		send("NOW_PLAYING_TEXT_CHANGED", "quavonix.goth.radio.ws.extra.NOW_PLAYING_TEXT", "");
		assertEquals("No track", text(R.id.track_title));
	}

	/**
	 * The action is "quavonix.goth.radio.ws.broadcast." plus the name, with one string extra.
	 * idle() delivers it to the receiver before the caller asserts.
	 */
	private void send(String broadcast, String extra, String value) {
		android.support.v4.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(
				new Intent("quavonix.goth.radio.ws.broadcast." + broadcast).putExtra(extra, value));
		AppHost.idle();
	}
}
