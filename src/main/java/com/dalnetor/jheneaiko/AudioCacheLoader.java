package com.dalnetor.jheneaiko;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the cache file EXTRA_FILENAME of the app's files dir into an AudioCacheMap, registers it
 * with AudioCacheService.putCacheMap and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras (EXTRA_FILENAME, EXTRA_MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
	static final String BROADCAST_LOADED = "com.dalnetor.jheneaiko.AudioCacheLoader.broadcast.LOADED";
	static final String BROADCAST_FILE_NOT_FOUND = "com.dalnetor.jheneaiko.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	static final String BROADCAST_ERROR = "com.dalnetor.jheneaiko.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result = BROADCAST_LOADED;
		// getFileStreamPath resolves the name in the app's files dir. A missing file ends in
		// FileNotFoundException, which is reported apart from other errors.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(getFileStreamPath(filename)))) {
			// A file holding something other than an AudioCacheMap fails the cast and is reported
			// as ERROR.
			AudioCacheService.putCacheMap(filename, (AudioCacheMap) in.readObject());
		} catch (FileNotFoundException e) {
			result = BROADCAST_FILE_NOT_FOUND;
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			e.printStackTrace();
			result = BROADCAST_ERROR;
		}
		// A result is broadcast on every path, with the request's extras, so receivers can tell
		// which file it is for.
		AudioCacheSaver.broadcast(this, result, intent);
	}
}
