package com.dalnetor.jheneaiko;

/**
 * The info about one track that its metadata gives; a field the metadata does not have is empty.
 */
public class TrackInfo {
	/**
	 * Empty rather than null, so a field not found can be skipped as empty.
	 */
	public String artist = "";
	public String album = "";
	public String genre = "";
	public String year = "";
	public String id = "";
	public String description = "";
	public String descriptionUrl = "";
}
