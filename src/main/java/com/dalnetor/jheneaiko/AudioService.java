package com.dalnetor.jheneaiko;

/**
 * The playback side's record of the playlist it plays, handed over by the playlist managers.
 * It plays nothing itself.
 */
public class AudioService {
	/** The playlist last handed over, or null. */
	static volatile Playlist playlist;

	/** A playlist was loaded from its file. */
	public static void onPlaylistLoaded(Playlist loaded) {
		// The field is volatile, so other threads see the new playlist at once.
		playlist = loaded;
	}

	/** A playlist was expanded; the managers hand over the expanded playlist. */
	public static void onPlaylistExpanded(Playlist expanded) {
		// Replaces whatever was handed over before; only the last playlist is kept.
		playlist = expanded;
	}
}
