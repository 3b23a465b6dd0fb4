package com.dalnetor.jheneaiko;

/**
 * Where a playlist manager stands with the current playlist; stored by name in its shared
 * preferences.
 */
public enum PlaylistStatus {
	/**
	 * Stored by name, so renaming a constant makes stored values no longer match.
	 */
	UNKNOWN,
	LOADING,
	/** Loaded from a file no older than the maximum age asked for. */
	FRESH,
	/** The file is older than the maximum age asked for (or dated in the future). */
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
