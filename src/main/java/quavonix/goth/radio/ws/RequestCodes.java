package quavonix.goth.radio.ws;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ from each other, so PendingIntents built for different
 * requests are never merged by the system.
 */
public final class RequestCodes {
	private static final AtomicInteger itsNextCode = new AtomicInteger(1000);

	private RequestCodes() {
	}

	public static int nextCode() {
		return itsNextCode.getAndIncrement();
	}
} // RequestCodes
