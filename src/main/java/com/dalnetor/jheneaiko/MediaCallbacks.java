package com.dalnetor.jheneaiko;

/** Callbacks of the media classes. */
public final class MediaCallbacks {
	/**
	 * Holds only nested types and is never instantiated.
	 */
	private MediaCallbacks() {
	}

	/** Receives what reading an item's metadata found, and a status message when it failed. */
	public interface Listener {
		void onResult(MediaResult result);

		void onStatus(String message, int code);
	}
}
