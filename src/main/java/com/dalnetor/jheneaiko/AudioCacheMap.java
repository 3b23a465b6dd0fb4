package com.dalnetor.jheneaiko;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The map URL -> CacheItem of one cache, in least recently used order. Past maxSize entries the
 * least recently used one is dropped and its file deleted. AudioCacheSaver writes it with java.io
 * serialization and AudioCacheLoader reads it back; the listeners are not written.
 */
public class AudioCacheMap implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Told when a dropped entry's file was deleted, or could not be. */
	public interface DeleteListener {
		void onDelete(String url, String file, boolean success);
	}

	/**
	 * With maxSize 0, any entry added to EMPTY is dropped at once, and whatever was set on it is
	 * lost.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Transient listeners are null again after a load and have to be set anew.
	 */
	public transient AudioCacheManager.StatusListener statusListener;
	public transient DeleteListener deleteListener;

	private final int maxSize;
	// The app's own folder on the external storage, which needs no Context to be found.
	private final String directory = new File(Environment.getExternalStorageDirectory(),
			"Android/data/com.dalnetor.jheneaiko/files/audio_cache").getPath();
	/**
	 * The true selects access order: get and put move an entry to the end, so iteration starts at
	 * the least recently used.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
	}

	/** Gets the URL's entry, created when missing. */
	private CacheItem entry(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem();
			items.put(url, item);
			// Trimmed only when an entry is added. The new entry is the most recent, so it
			// survives unless maxSize is 0.
			trim();
		}
		return item;
	}

	private void trim() {
		// The iterator starts at the eldest entry. Removing through it keeps it valid across the
		// loop.
		Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
		while (items.size() > maxSize) {
			Map.Entry<String, CacheItem> entry = eldest.next();
			eldest.remove();
			String url = entry.getKey();
			String path = entry.getValue().filePath;
			// Only a downloaded entry with a path has a file to delete. FileDeleter deletes it off
			// the main thread and tells deleteListener on the main thread.
			if (entry.getValue().downloaded && path.length() > 0) {
				new FileDeleter(success -> {
					if (deleteListener != null) {
						deleteListener.onDelete(url, path, success);
					}
				}).execute(path);
			}
		}
	}

	/**
	 * containsKey is not an access, so it leaves the order alone.
	 */
	public synchronized boolean contains(String url) {
		return items.containsKey(url);
	}

	public synchronized void setStatus(String url, CacheItem.Status status) {
		entry(url).status = status;
		if (statusListener != null) {
			statusListener.onStatusChanged(url, status);
		}
	}

	public synchronized CacheItem.Status getStatus(String url) {
		// For a URL not in the map this is a fresh item's status, READY, and nothing is added.
		return getItem(url).status;
	}

	public synchronized void setDownloaded(String url, boolean downloaded) {
		entry(url).downloaded = downloaded;
	}

	/** True when the URL's file is downloaded. */
	public synchronized boolean hasFile(String url) {
		CacheItem item = items.get(url);
		return item != null && item.downloaded && item.filePath.length() > 0;
	}

	public synchronized String getFilePath(String url) {
		return getItem(url).filePath;
	}

	public synchronized void setFilePath(String url, String filePath) {
		entry(url).filePath = filePath;
	}

	/** A path in getDirectory() named after the URL (a hash of it and the name the URL gives). */
	public String createFilePath(String url) {
		// The hash keeps URLs that guess the same file name apart; two URLs can still share a
		// hash.
		String name = Integer.toHexString(url.hashCode()) + "-" + URLUtil.guessFileName(url, null, null);
		return new File(directory, name).getPath();
	}

	/** The path a download of the URL's file may write to before it is complete. */
	public synchronized String getTempPath(String url) {
		String filePath = getFilePath(url);
		// No file path gives no temp path: "" rather than ".tmp".
		return filePath.length() > 0 ? filePath + ".tmp" : "";
	}

	public synchronized CacheItem getItem(String url) {
		CacheItem item = items.get(url);
		// The default item for a missing URL is not added, so changes made to it are lost.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized void setProgress(String url, int progress) {
		entry(url).progress = progress;
	}

	public synchronized void setProgressAndStatus(String url, int progress, CacheItem.Status status) {
		entry(url).progress = progress;
		// setStatus takes the same lock again, which Java monitors allow. The listener is told
		// after progress is set.
		setStatus(url, status);
	}

	public String getDirectory() {
		return directory;
	}

	/** Takes in the other map's entries; they replace this map's entries for the same URLs. */
	public synchronized void merge(AudioCacheMap other) {
		// Each put counts as an access, so the other map's entries become the most recent, in its
		// order.
		synchronized (other) {
			items.putAll(other.items);
		}
		// merge can take the map past maxSize, so it is trimmed afterwards, eldest first.
		trim();
	}

	/**
	 * Synchronized so the map cannot change while it is being written.
	 */
	private synchronized void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}
}
