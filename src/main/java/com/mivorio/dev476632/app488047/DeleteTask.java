/*
 * Runs File.delete on a background thread for the first path given and passes the resulting
 * boolean to the callback on the main thread.
 */
package com.mivorio.dev476632.app488047;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports the outcome on it.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onResult(boolean success);
	}

	private final DeleteCallback callback;

	public DeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used. The result is false when the file is absent or could not be
		// removed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onResult(deleted);
	}
}
