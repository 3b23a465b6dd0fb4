package com.dalnetor.jheneaiko;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads an AudioItem's embedded metadata off the main thread and reports it to a
 * MediaCallbacks.Listener on the main thread: a failure first to onStatus(message, code), then
 * every outcome to onResult.
 */
public class GetAudioMetadataTask extends AsyncTask<AudioItem, Void, MediaResult> {
	private final MediaCallbacks.Listener listener;

	public GetAudioMetadataTask(MediaCallbacks.Listener listener) {
		this.listener = listener;
	}

	@Override
	protected MediaResult doInBackground(AudioItem... items) {
		AudioItem item = items[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			try {
				// A source that cannot be opened throws a RuntimeException, which becomes
				// CANNOT_OPEN.
				retriever.setDataSource(item.file);
			} catch (RuntimeException e) {
				return new MediaResult(null, MediaResult.CANNOT_OPEN, "Cannot open " + item.file + ": " + e.getMessage());
			}
			TrackInfo info = new TrackInfo();
			info.artist = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.genre = extract(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
			info.year = extract(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
			// Empty only when artist, album, genre and year are all missing. The title is not
			// read, so a file with only a title counts as NO_METADATA.
			if ((info.artist + info.album + info.genre + info.year).isEmpty())
				return new MediaResult(null, MediaResult.NO_METADATA, "No metadata in " + item.file);
			return new MediaResult(info, MediaResult.OK, null);
		} finally {
			try {
				// Released on every path, including the early returns.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** The value of the key, or "" when the source does not have it. */
	private static String extract(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value == null ? "" : value;
	}

	@Override
	protected void onPostExecute(MediaResult result) {
		// onStatus comes before onResult, so listeners can store the message first.
		if (result.code != MediaResult.OK)
			listener.onStatus(result.message, result.code);
		listener.onResult(result);
	}
}
