package com.dalnetor.jheneaiko;

import java.io.Serializable;

/**
 * One cached URL: the path of its file, whether that file is downloaded, the download's progress
 * and the item's status.
 */
public class CacheItem implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Status is kept apart from downloaded: a DOWNLOADED status alone does not make hasFile true.
	 */
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	/**
	 * "" means no file path yet; hasFile and getTempPath treat it so.
	 */
	public String filePath = "";
	public boolean downloaded;
	public int progress;
	public Status status = Status.READY;

	/** An item for a URL the cache does not hold. */
	public static CacheItem empty() {
		// A new item on each call, so a caller's changes never reach a shared one.
		return new CacheItem();
	}
}
