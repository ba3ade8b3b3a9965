package quavonix.goth.radio.ws;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the /7.html status line of the server a stream URL points at.
 */
public class RemoteMetadataTask extends AssetTask<String> {
	public interface Callback {
		void onMetadataReady(StreamMetadata metadata);
		void onMetadataFailed();
	}

	private final Callback callback;

	public RemoteMetadataTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(String... params) {
		HttpURLConnection connection = null;
		try {
			// The status page sits at the server root, whatever the stream's own path is.
			URL stream = new URL(params[0]);
			connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
					stream.getPort(), "/7.html").openConnection();
			// Shoutcast servers answer /7.html only to browser-like agents.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			return StreamMetadata.parse(Playlist.readAll(connection.getInputStream()));
		} catch (IOException | RuntimeException e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (result != null) {
			callback.onMetadataReady((StreamMetadata) result);
		}
		else {
			callback.onMetadataFailed();
		}
	}
}
