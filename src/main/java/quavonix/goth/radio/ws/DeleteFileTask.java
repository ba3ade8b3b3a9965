package quavonix.goth.radio.ws;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result back on it.
 */
class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
	interface Callback {
		void onDeleted(boolean success);
	}

	private final Callback callback;

	DeleteFileTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onDeleted(success);
	}
}
