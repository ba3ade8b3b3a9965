package quavonix.goth.radio.ws;

import java.util.Locale;

public final class TimeFormatter {
	private TimeFormatter() {
	}

	/**
	 * Milliseconds as m:ss, or h:mm:ss from one hour on. 65,000 gives "1:05", 3,723,000 gives
	 * "1:02:03". A negative time shows as "0:00".
	 */
	public static String format(int ms) {
		int seconds = Math.max(ms, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		seconds %= 60;
		return (hours > 0 ?
				String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds) :
				String.format(Locale.US, "%d:%02d", minutes, seconds));
	}
} // TimeFormatter
