package com.dalnetor.jheneaiko;

/** Receives the info found for a track, or null when there is none. */
public interface TrackInfoCallback {
	/**
	 * Implementations must accept a null argument.
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
