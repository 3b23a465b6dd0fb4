package com.dalnetor.jheneaiko;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the callback on the main thread whether it worked.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

	public interface Callback {
		void onDeleted(boolean success);
	}

	private final Callback callback;

	public FileDeleter(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used. delete gives false when the file is missing or cannot be
		// removed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// On the main thread; not called when the task was cancelled.
		callback.onDeleted(success);
	}
}
