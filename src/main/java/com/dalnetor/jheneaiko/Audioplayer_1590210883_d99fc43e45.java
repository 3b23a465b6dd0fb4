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
		new GetAudioMetadataTask(new Audioplayer_1590210883_d99fc43e45$16(this, item)).execute(item);
	}

	/** handleMediaResult: shows the info found, or the title and description only, or the error. */
	static void access$3300(Audioplayer_1590210883_d99fc43e45 activity, AudioItem item, MediaResult result) {
		if (result.trackInfo != null)
			new Audioplayer_1590210883_d99fc43e45$17(activity, item).onTrackInfo(result.trackInfo);
		else if (result.code == MediaResult.NO_METADATA)
			activity.runOnUiThread(new Audioplayer_1590210883_d99fc43e45$18(activity, item));
		else
			activity.runOnUiThread(new Audioplayer_1590210883_d99fc43e45$19(activity));
	}

	/** setDisplayFields: composes dialog 2's text from the track fields. */
	static void access$5100(Audioplayer_1590210883_d99fc43e45 activity) {
		activity.setTrackInfoText(new int[] {R.string.track_title, R.string.track_artist, R.string.track_album,
				R.string.track_genre, R.string.track_comment, R.string.track_description},
				activity.trackTitle, activity.trackArtist, activity.trackAlbum,
				activity.trackGenre, activity.trackComment, activity.trackDescription);
	}

	/** cleanUp */
	static void access$5300(Audioplayer_1590210883_d99fc43e45 activity) {
		activity.cleanUp();
	}

	/** enqueueAnimation */
	static void access$5500(Audioplayer_1590210883_d99fc43e45 activity) {
		activity.enqueueAnimation();
	}
}
