package quavonix.goth.radio.ws;

import android.os.Environment;

final class FileUtils {
	/**
	 * Downloads go to external storage, so they are allowed only while it is mounted writable.
	 */
	static boolean isDownloadAllowed() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
