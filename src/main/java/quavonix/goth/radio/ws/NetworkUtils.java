package quavonix.goth.radio.ws;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class NetworkUtils {
	/**
	 * True when some interface other than loopback is up. It needs no Context, so services can ask
	 * it anywhere; it cannot tell whether that network actually reaches the internet.
	 */
	static boolean isConnected() {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (networkInterface.isUp() && ! networkInterface.isLoopback()) return true;
			}
		} catch (SocketException e) {
			// No interfaces could be listed, which counts as offline.
		}
		return false;
	}
}
