package quavonix.goth.radio.ws;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL at a time on its worker thread and reports through local broadcasts, each of
 * which carries every extra of the request it answers.
 */
public class FileDownloader extends IntentService {
	private static final String EXTRA = "quavonix.goth.radio.ws.extra.";
	private static final String BROADCAST = "quavonix.goth.radio.ws.FileDownloader.broadcast.";
	private static final String ACTION_CANCEL = "quavonix.goth.radio.ws.FileDownloader.action.CANCEL";

	/**
	 * The time of the latest cancel per URI. Requests stamped no later than it are cancelled, so a
	 * request made after a cancel downloads normally.
	 */
	private final ConcurrentHashMap<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is recorded here on the main thread, because in the queue it would wait behind
		// the very download it is meant to stop. It is still queued as a no-op, so IntentService
		// stops the service only after its last start has been handled.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
					intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent request) {
		if (ACTION_CANCEL.equals(request.getAction())) return;
		if (isCancelled(request)) {
			send(result(request, "CANCELLED"));
			return;
		}
		File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		if (file.exists() && ! request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			send(result(request, "DOWNLOADED"));
			return;
		}
		send(result(request, "DOWNLOADING"));

		// The file appears under its own name only when complete, so a partial one is never taken
		// for a download.
		File part = new File(file.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
			connection.setConnectTimeout(15000);
			// Without a read timeout a stalled server would hold the only worker, and every download
			// queued behind it, for good.
			connection.setReadTimeout(30000);
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) connection.setRequestProperty("Accept", accept);

			int code = connection.getResponseCode();
			if ((code < 200) || (code >= 300)) {
				sendError(request, getString(R.string.download_http_error, code, connection.getResponseMessage()));
				return;
			}
			// A server answering with a web page (an error or login page) is not giving the file.
			String type = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if ((type != null) && (unacceptable != null)
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				sendError(request, getString(R.string.download_unacceptable_type, type));
				return;
			}

			long total = connection.getContentLength();
			long done = 0;
			long lastProgress = 0;
			boolean cancelled = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[16384];
				for (int count; (count = in.read(buffer)) != -1; ) {
					if (isCancelled(request)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
					done += count;
					// Throttled: a broadcast per chunk would flood the main thread and the
					// notification.
					long now = SystemClock.elapsedRealtime();
					if (now - lastProgress >= 100) {
						lastProgress = now;
						send(result(request, "PROGRESS")
								.putExtra(EXTRA + "PROGRESS_BYTES", done)
								.putExtra(EXTRA + "TOTAL_BYTES", total));
					}
				}
			}
			if (cancelled) {
				part.delete();
				send(result(request, "CANCELLED"));
				return;
			}
			if (! part.renameTo(file)) throw new IOException("Unable to rename " + part);
			send(result(request, "DOWNLOADED"));
		} catch (IOException e) {
			part.delete();
			sendError(request, getString(R.string.download_failed, e.getLocalizedMessage()));
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	private boolean isCancelled(Intent request) {
		Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
		return (cancelTime != null) && (cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0));
	}

	private Intent result(Intent request, String name) {
		Intent result = new Intent(BROADCAST + name);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(request.getExtras());
		return result;
	}

	private void sendError(Intent request, String message) {
		send(result(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	private void send(Intent result) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
