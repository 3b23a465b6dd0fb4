package com.dalnetor.jheneaiko;

/**
 * What reading an item's metadata found: its TrackInfo, or none and the code that says why.
 */
public class MediaResult {
	public static final int OK = 0;
	/** The source cannot be opened. */
	public static final int CANNOT_OPEN = -1;
	/** The source holds no metadata. */
	public static final int NO_METADATA = -3;

	public final TrackInfo trackInfo;
	public final int code;
	public final String message;

	/**
	 * Package-private, so only this package builds results; trackInfo is null when there is none.
	 */
	MediaResult(TrackInfo trackInfo, int code, String message) {
		this.trackInfo = trackInfo;
		this.code = code;
		this.message = message;
	}
}
