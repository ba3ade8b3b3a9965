/*
 * Goes foreground with the saving notification, then takes the map registered under the
 * AUDIO_CACHE_FILENAME extra or reads that file. It marks the KEY entry as a pinned, DOWNLOADED
 * item and writes the file back through AudioCacheSaver.write. The result goes out as a SAVED or
 * ERROR local broadcast that carries every extra of the request.
 */
package quavonix.goth.radio.ws;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one, since the
 * download outlived the switch to another cache.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioCacheSaver.showSavingNotification(this, R.id.audio_cache_updater_notification);
		String filename = intent.getStringExtra("quavonix.goth.radio.ws.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("quavonix.goth.radio.ws.extra.KEY");
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				try {
					map = AudioCacheLoader.read(this, filename);
				} catch (FileNotFoundException e) {
					// With no file yet, a new map is started, so the first recorded download
					// creates the file.
					map = new AudioCacheMap(null);
				}
			}
			// Only the file's name is stored, because AudioCacheMap.getFilePath joins it with the
			// cache directory.
			map.setFilename(key, new File(intent.getStringExtra("quavonix.goth.radio.ws.extra.PATH")).getName());
			map.setPinned(key, true);
			map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
			AudioCacheSaver.write(this, filename, map);
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("quavonix.goth.radio.ws.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		stopForeground(true);
	}
}
