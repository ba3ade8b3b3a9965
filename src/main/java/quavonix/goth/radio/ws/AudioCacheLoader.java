/*
 * Reads the cache file named by the FILENAME extra from the app's private files on the
 * IntentService worker thread and registers the map with AudioCacheService under that name. The
 * outcome goes out as a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR, and
 * no map is registered on failure. The MERGE_AND_DELETE flag is only echoed back, so the receiver
 * decides what to do with the loaded map.
 */
package quavonix.goth.radio.ws;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files and registers the map under its name.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("quavonix.goth.radio.ws.extra.FILENAME");
		String result = "LOADED";
		try {
			AudioCacheService.registerCache(filename, read(this, filename));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("quavonix.goth.radio.ws.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("quavonix.goth.radio.ws.extra.FILENAME", filename);
		broadcast.putExtra("quavonix.goth.radio.ws.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("quavonix.goth.radio.ws.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	static AudioCacheMap read(Context context, String filename) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
			return AudioCacheMap.read(in);
		}
	}
}
