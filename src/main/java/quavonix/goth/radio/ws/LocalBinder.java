package quavonix.goth.radio.ws;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in this process. The reference is weak so a client holding the binder
 * does not keep a destroyed service alive.
 */
public class LocalBinder<S> extends Binder {
	public final WeakReference<S> serviceReference;

	public LocalBinder(S service) {
		serviceReference = new WeakReference<S>(service);
	}
} // LocalBinder
