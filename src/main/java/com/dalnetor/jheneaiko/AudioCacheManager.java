package com.dalnetor.jheneaiko;

/**
 * The cache of audio files for URLs, as AudioCacheService keeps it.
 */
public interface AudioCacheManager {

	/** Told each time a cached URL's status is set. */
	interface StatusListener {
		/**
		 * AudioCacheMap calls this from inside its synchronized setStatus, so the map's lock is
		 * held.
		 */
		void onStatusChanged(String url, CacheItem.Status status);
	}
}
