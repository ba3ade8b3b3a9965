package quavonix.goth.radio.ws;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track into the public ringtone, notification or alarm folder, registers it with the
 * media store and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "quavonix.goth.radio.ws.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result;

		try {
			// A live stream never ends, so there is no file to copy.
			if (item.playerType.isLive() || ! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				throw new IOException("Cannot copy " + item.url);
			}
			String name = Uri.parse(item.url).getLastPathSegment();
			if (name == null) {
				throw new FileNotFoundException(item.url);
			}
			String folderName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
					type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
					Environment.DIRECTORY_RINGTONES;
			int dot = name.lastIndexOf('.');
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					name.substring(dot + 1).toLowerCase(Locale.US));
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.trackTitle);
			values.put(MediaStore.MediaColumns.MIME_TYPE, dot >= 0 && mimeType != null ? mimeType : "audio/*");
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri;
			try (InputStream in = openSource(item, folder)) {
				// The source is opened first, so a failure there leaves an earlier copy alone.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// Since Android 10 the media store makes the file in the public folder and takes
					// no path; the copy goes through the entry's URI, the only kind of URI
					// RingtoneManager then accepts as a default sound.
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
					uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					if (uri == null) {
						throw new IOException("Cannot register " + name);
					}
					try (OutputStream out = getContentResolver().openOutputStream(uri)) {
						copy(in, out);
					} catch (IOException e) {
						// A half-copied sound must not stay in the user's folder.
						getContentResolver().delete(uri, null, null);
						throw e;
					}
				}
				else {
					File directory = Environment.getExternalStoragePublicDirectory(folderName);
					directory.mkdirs();
					File file = new File(directory, name);
					try (OutputStream out = new FileOutputStream(file)) {
						copy(in, out);
					} catch (IOException e) {
						// A half-copied sound must not stay in the user's folder.
						file.delete();
						throw e;
					}

					String path = file.getAbsolutePath();
					values.put(MediaStore.MediaColumns.DATA, path);
					Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
					if (table == null) {
						table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					}
					// The same sound chosen again has the same path, which the media store holds only once.
					getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
					uri = getContentResolver().insert(table, values);
					if (uri == null) {
						uri = Uri.fromFile(file);
					}
				}
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

			result = new Intent(PREFIX + "RINGTONE_SET");
			result.putExtra(PREFIX + "RINGTONE_TYPE", type);
			result.putExtra(PREFIX + "RINGTONE_URI", uri.toString());
		} catch (IOException | RuntimeException e) {
			// SecurityException (no settings or storage grant) is a RuntimeException.
			result = new Intent(PREFIX + "ERROR");
			result.putExtra(PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_set_sound, item.trackTitle));
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		for (int count; (count = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, count);
		}
	}

	/** Prefers the asset, then the downloaded copy, and only then the network. */
	private InputStream openSource(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
		}
		AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
		if (cache != null && cache.isCached(item.url)) {
			String path = cache.getFilePath(item.url);
			if (path != null && new File(path).exists()) {
				return new FileInputStream(path);
			}
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		return connection.getInputStream();
	}
}
