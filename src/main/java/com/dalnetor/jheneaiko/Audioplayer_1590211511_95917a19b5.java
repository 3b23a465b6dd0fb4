package com.dalnetor.jheneaiko;

import android.content.Intent;

/**
 * Player screen with the 95917a19b5 playlist manager; its track info is the title, artist, album,
 * year, genre and description.
 */
public class Audioplayer_1590211511_95917a19b5 extends PlayerActivity {
	/** The message of the last failed metadata read. */
	String mediaError;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoGenre;
	String infoDescription;
	boolean showTrackInfo;

	@Override
	String getManagerPrefix() {
		// This manager calls its prefix getActionPrefix.
		return Audioplayer_1590211511_95917a19b5_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createLoadIntent() {
		return Audioplayer_1590211511_95917a19b5_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1590211511_95917a19b5_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1590211511_95917a19b5_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	void getTrackInfo(AudioItem item) {
		new GetAudioMetadataTask(new Audioplayer_1590211511_95917a19b5_MediaListener(this, item)).execute(item);
	}

	/** Shows the info found, or the title and description only, or the error. */
	void handleMediaResult(AudioItem item, MediaResult result) {
		// Called on the main thread, so runOnUiThread runs the runnables at once. Track info
		// first, NO_METADATA falls back to the item's fields, any other code shows the error.
		if (result.trackInfo != null)
			new Audioplayer_1590211511_95917a19b5_TrackInfoListener(this, item).onTrackInfo(result.trackInfo);
		else if (result.code == MediaResult.NO_METADATA)
			runOnUiThread(new Audioplayer_1590211511_95917a19b5_ShowTrackInfoRunnable(this, item));
		else
			runOnUiThread(new Audioplayer_1590211511_95917a19b5_ShowTrackInfoErrorRunnable(this));
	}

	/** Composes dialog 2's text from the track fields. */
	void setDisplayFields() {
		// Labels and values are given in the same order, six of each.
		setTrackInfoText(new int[] {R.string.track_title, R.string.track_artist, R.string.track_album,
				R.string.track_year, R.string.track_genre, R.string.track_description},
				infoTitle, infoArtist, infoAlbum,
				infoYear, infoGenre, infoDescription);
	}
}
