package com.dalnetor.jheneaiko;

/**
 * One track of a playlist: its file (a path or URL), title, description and track type.
 */
public class AudioItem {
	/**
	 * Passed as is to MediaMetadataRetriever.setDataSource when the track's info is read.
	 */
	public final String file;
	public final String title;
	public final String description;
	public final String type;

	public AudioItem(String file, String title, String description, String type) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
