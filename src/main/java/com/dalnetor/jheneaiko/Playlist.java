package com.dalnetor.jheneaiko;

import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: what it is, where playback stands in it, and its tracks in order.
 */
public class Playlist {
	public String id;
	public String title;
	public String description;
	public String artworkUrl;
	public String author;
	/** The type of a track that names none. */
	public String defaultTrackType;
	public String language;
	public String copyright;
	public int currentIndex;
	/** Playback position in the current track, in milliseconds. */
	public int currentPosition;
	public boolean shuffled;
	public int repeatMode;
	public final List<AudioItem> tracks = new ArrayList<>();

	public Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}
}
