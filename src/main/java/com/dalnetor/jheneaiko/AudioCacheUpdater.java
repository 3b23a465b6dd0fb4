package com.dalnetor.jheneaiko;

import android.app.IntentService;
import android.content.Intent;

/**
 * Records a download that ended for a cache other than the current one (action SET_DOWNLOADED):
 * marks KEY as downloaded at PATH in the cache named by EXTRA_AUDIO_CACHE_FILENAME, saves that
 * cache and broadcasts SAVED, or ERROR, with the extras it was started with. Started as a
 * foreground service, it stays in the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {
	static final String EXTRA_KEY = "com.dalnetor.jheneaiko.extra.KEY";
	static final String EXTRA_PATH = "com.dalnetor.jheneaiko.extra.PATH";
	static final String BROADCAST_SAVED = "com.dalnetor.jheneaiko.AudioCacheUpdater.broadcast.SAVED";
	static final String BROADCAST_ERROR = "com.dalnetor.jheneaiko.AudioCacheUpdater.broadcast.ERROR";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		// With no map registered under the name nothing is set, and save then fails, so ERROR is
		// broadcast.
		if (cacheMap != null) {
			cacheMap.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
			cacheMap.setDownloaded(key, true);
			// The status is set last, so the listener is told after the path and flag are in
			// place.
			cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
		}
		boolean saved = AudioCacheSaver.save(this, filename, cacheMap);
		stopForeground(true);
		AudioCacheSaver.broadcast(this, saved ? BROADCAST_SAVED : BROADCAST_ERROR, intent);
	}
}
