package quavonix.goth.radio.ws;

/**
 * Reads the tags of an audio file given by URL.
 */
public class UrlMetadataTask extends AssetTask<String> {
	private final Callback callback;

	public UrlMetadataTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(String... params) {
		return readTags(params[0]);
	}

	@Override
	protected void onPostExecute(Object result) {
		deliver(callback, result);
	}
}
