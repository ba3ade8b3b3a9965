package quavonix.goth.radio.ws;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's private files.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		showSavingNotification(this, R.id.audio_cache_saver_notification);
		String filename = intent.getStringExtra("quavonix.goth.radio.ws.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "SAVED";
		if (map == null) {
			result = "CANCELLED";
		} else {
			try {
				write(this, filename, map);
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("quavonix.goth.radio.ws.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("quavonix.goth.radio.ws.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		stopForeground(true);
	}

	/**
	 * Started with startForegroundService, the saver and the updater must go foreground at once.
	 */
	static void showSavingNotification(Service service, int id) {
		service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(service.getString(R.string.status_saving))
				.build());
	}

	/**
	 * Writes to a temporary file that then replaces the old one, so a failed write leaves the last
	 * good cache file in place. Synchronized because the saver and the updater may write the same
	 * file from their own threads.
	 */
	static synchronized void write(Context context, String filename, AudioCacheMap map) throws IOException {
		String temporary = filename + ".tmp";
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(temporary, Context.MODE_PRIVATE)))) {
			map.write(out);
		}
		if (! context.getFileStreamPath(temporary).renameTo(context.getFileStreamPath(filename))) {
			throw new IOException("Unable to replace " + filename);
		}
	}
}
