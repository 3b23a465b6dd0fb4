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
		new GetAudioMetadataTask(new Audioplayer_1590211511_95917a19b5$16(this, item)).execute(item);
	}

	/** handleMediaResult: shows the info found, or the title and description only, or the error. */
	static void access$3300(Audioplayer_1590211511_95917a19b5 activity, AudioItem item, MediaResult result) {
		if (result.trackInfo != null)
			new Audioplayer_1590211511_95917a19b5$17(activity, item).onTrackInfo(result.trackInfo);
		else if (result.code == MediaResult.NO_METADATA)
			activity.runOnUiThread(new Audioplayer_1590211511_95917a19b5$18(activity, item));
		else
			activity.runOnUiThread(new Audioplayer_1590211511_95917a19b5$19(activity));
	}

	/** setDisplayFields: composes dialog 2's text from the track fields. */
	static void access$5100(Audioplayer_1590211511_95917a19b5 activity) {
		activity.setTrackInfoText(new int[] {R.string.track_title, R.string.track_artist, R.string.track_album,
				R.string.track_year, R.string.track_genre, R.string.track_description},
				activity.infoTitle, activity.infoArtist, activity.infoAlbum,
				activity.infoYear, activity.infoGenre, activity.infoDescription);
	}

	/** cleanUp */
	static void access$5300(Audioplayer_1590211511_95917a19b5 activity) {
		activity.cleanUp();
	}

	/** enqueueAnimation */
	static void access$5500(Audioplayer_1590211511_95917a19b5 activity) {
		activity.enqueueAnimation();
	}
}
