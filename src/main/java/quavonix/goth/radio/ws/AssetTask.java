package quavonix.goth.radio.ws;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Base of the track info tasks, so the activity can hold and cancel any of them through one
 * field. A cancelled task calls no callback, as AsyncTask then skips onPostExecute.
 */
public abstract class AssetTask<Params> extends AsyncTask<Params, Void, Object> {
	public interface Callback {
		void onMetadataReady(String title, String album, String artist, String year);
		void onMetadataFailed();
	}

	/**
	 * Reads the tags of an asset (AssetFileDescriptor, closed here) or a URL (String). Returns
	 * {title, album, artist, year}, or null when the source cannot be read or has none of them.
	 */
	static String[] readTags(Object source) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (source instanceof AssetFileDescriptor) {
				AssetFileDescriptor fd = (AssetFileDescriptor) source;
				// An asset shares the APK file with the others, so only its own range is read.
				retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			}
			else {
				// The map form is the one that accepts http(s) URLs.
				retriever.setDataSource((String) source, new HashMap<String, String>());
			}
			String[] tags = {
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
			for (String tag : tags) {
				if (tag != null) {
					return tags;
				}
			}
			return null;
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
				if (source instanceof AssetFileDescriptor) {
					((AssetFileDescriptor) source).close();
				}
			} catch (IOException e) {
				// Nothing more to free.
			}
		}
	}

	/** Hands the result of readTags to the callback, on the UI thread. */
	static void deliver(Callback callback, Object result) {
		if (result instanceof String[]) {
			String[] tags = (String[]) result;
			callback.onMetadataReady(tags[0], tags[1], tags[2], tags[3]);
		}
		else {
			callback.onMetadataFailed();
		}
	}
}
