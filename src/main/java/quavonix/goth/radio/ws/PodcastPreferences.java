package quavonix.goth.radio.ws;

import android.content.Context;

public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/**
	 * The player type stored under "player_type" in the default preferences; STREAM when none is
	 * stored.
	 */
	public static PlayerType getPlayerType(Context context) {
		String name = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
				.getString("player_type", PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
} // PodcastPreferences
