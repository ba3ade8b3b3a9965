package quavonix.goth.radio.ws;

import android.os.Handler;

/**
 * Runs a runnable again and again, every interval milliseconds, until its callbacks are removed
 * from the handler. The caller posts the first run and keeps the running flag.
 */
public class BlinkHandler {
	public final Handler handler = new Handler();
	public final Runnable runnable;
	public final long interval = 500L;
	public boolean running;

	public BlinkHandler(final Runnable blink) {
		runnable = new Runnable() {
			@Override
			public void run() {
				blink.run();
				handler.postDelayed(this, interval);
			}
		};
	}
} // BlinkHandler
