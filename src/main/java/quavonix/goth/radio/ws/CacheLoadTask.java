package quavonix.goth.radio.ws;

/**
 * Implemented by AudioCacheService; its cache map reports every status change through
 * ItemListener.
 */
public interface CacheLoadTask {
	interface ItemListener {
		void onStatusChanged(String fromUri, CacheItem.Status newStatus);
	}
}
