package quavonix.goth.radio.ws;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of a file in the app's assets.
 */
public class AssetMetadataTask extends AssetTask<AssetFileDescriptor> {
	private final Callback callback;

	public AssetMetadataTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... params) {
		return readTags(params[0]);
	}

	@Override
	protected void onPostExecute(Object result) {
		deliver(callback, result);
	}
}
