package com.dalnetor.jheneaiko;

import android.content.Intent;

/**
 * Player screen with the d99fc43e45 playlist manager; its track info is the title, artist, album,
 * genre, comment and description.
 */
public class Audioplayer_1590210883_d99fc43e45 extends PlayerActivity {
	/** The message of the last failed metadata read. */
	String lastMetadataError;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackDescription;
	boolean trackInfoShown;

	@Override
	String getManagerPrefix() {
		return Audioplayer_1590210883_d99fc43e45_PlaylistManager.getPrefix();
	}

	@Override
	Intent createLoadIntent() {
		return Audioplayer_1590210883_d99fc43e45_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1590210883_d99fc43e45_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1590210883_d99fc43e45_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	void getTrackInfo(AudioItem item) {
		// The task reads off the main thread and calls the listener on the main thread.
		new GetAudioMetadataTask(new Audioplayer_1590210883_d99fc43e45_MediaListener(this, item)).execute(item);
	}

	/** Shows the info found, or the title and description only, or the error. */
	void handleMediaResult(AudioItem item, MediaResult result) {
		// Called from the task's onPostExecute on the main thread, so runOnUiThread runs the
		// runnables at once. Track info comes first; NO_METADATA falls back to the item's own
		// fields, and any other code shows the error.
		if (result.trackInfo != null)
			new Audioplayer_1590210883_d99fc43e45_TrackInfoListener(this, item).onTrackInfo(result.trackInfo);
		else if (result.code == MediaResult.NO_METADATA)
			runOnUiThread(new Audioplayer_1590210883_d99fc43e45_ShowTrackInfoRunnable(this, item));
		else
			runOnUiThread(new Audioplayer_1590210883_d99fc43e45_ShowTrackInfoErrorRunnable(this));
	}

	/** Composes dialog 2's text from the track fields. */
	void setDisplayFields() {
		// Labels and values are given in the same order, six of each.
		setTrackInfoText(new int[] {R.string.track_title, R.string.track_artist, R.string.track_album,
				R.string.track_genre, R.string.track_comment, R.string.track_description},
				trackTitle, trackArtist, trackAlbum,
				trackGenre, trackComment, trackDescription);
	}
}
