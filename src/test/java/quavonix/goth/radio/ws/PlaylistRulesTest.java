/*
 * Checks the playlist's move rules and the time formatter with plain JUnit, with no Android
 * runtime. Each case builds a three-track playlist at a chosen position, repeat mode and shuffle
 * mode, then calls advance or previous and reads currentIndex. Automatic advances follow the
 * repeat mode, manual ones wrap around, and shuffle plays each track once, starting from the
 * current one.
 */
package quavonix.goth.radio.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class PlaylistRulesTest {
	/**
	 * The repeat mode has to be set on the expander before build, while position and shuffle mode
	 * are set on the built playlist; the tracks a, b and c give indexes 0 to 2.
	 */
	private static Playlist playlist(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle, int position) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
		expander.setTracks(new String[] { "a", "b", "c" }, new String[0], new String[0], new String[0]);
		expander.repeatMode = repeat;
		Playlist playlist = expander.build();
		playlist.position = position;
		playlist.shuffleMode = shuffle;
		return playlist;
	}

	@Test
	public void theEndOfATrackFollowsTheRepeatMode() {
		Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL, 2);
		// ONE_TRACK replays the same track, so an automatic advance from 2 returns true and stays
		// on 2.
		assertTrue(one.advance(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(2, one.currentIndex());

		Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL, 2);
		assertTrue(all.advance(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(0, all.currentIndex());

		// With OFF, an advance from 1 reaches the last index 2 and returns true; a second advance
		// returns false and leaves the index at 2.
		Playlist off = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL, 1);
		assertTrue(off.advance(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(2, off.currentIndex());
		assertFalse(off.advance(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(2, off.currentIndex());
	}

	@Test
	public void nextAndPreviousWrapWhateverTheRepeatMode() {
		Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL, 2);
		assertTrue(one.advance(Playlist.AdvanceType.MANUAL));
		assertEquals(0, one.currentIndex());
		// previous wraps the other way, from 0 back to 2.
		assertEquals(2, one.previous());

		// Position -1 means no current track; a manual advance then starts at index 0.
		Playlist none = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL, -1);
		assertTrue(none.advance(Playlist.AdvanceType.MANUAL));
		assertEquals(0, none.currentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceStartingWithTheCurrentOne() {
		Playlist shuffled = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE, 1);
		shuffled.shuffle();
		// Shuffling puts the current index 1 at the head of the shuffled order.
		assertEquals(Integer.valueOf(1), shuffled.shuffledItems.get(0));
		// seen counts the visits to each index; the loop stops when advance returns false under
		// OFF, so [1, 1, 1] shows each of the three tracks played exactly once.
		int[] seen = new int[3];
		seen[shuffled.currentIndex()]++;
		while (shuffled.advance(Playlist.AdvanceType.AUTOMATIC)) {
			seen[shuffled.currentIndex()]++;
		}
		assertEquals("[1, 1, 1]", Arrays.toString(seen));
		assertEquals(shuffled.shuffledItems.get(2).intValue(), shuffled.currentIndex());
		assertEquals(shuffled.shuffledItems.get(1).intValue(), shuffled.previous());
	}

	@Test
	public void timesShowMinutesSecondsAndHours() {
		// Negative times show as 0:00. 59999 ms shows 0:59, so seconds are cut off, not rounded.
		// 3723000 ms is 1 h 2 min 3 s and switches to the h:mm:ss form.
		assertEquals("0:00", TimeFormatter.format(-1));
		assertEquals("0:59", TimeFormatter.format(59999));
		assertEquals("1:05", TimeFormatter.format(65000));
		assertEquals("1:02:03", TimeFormatter.format(3723000));
	}
}
