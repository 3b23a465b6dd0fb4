package com.dalnetor.jheneaiko;

import android.content.Intent;

/**
 * Player screen with the 0501c59b43 playlist manager; its track info is the title, track type,
 * id, description, description URL and play count URL.
 */
public class Audioplayer_1590211182_0501c59b43 extends PlayerActivity {
	/** The message of the last failed metadata read. */
	String lastMediaMessage;
	String currentTrackTitle;
	String currentTrackId;
	String currentTrackDescription;
	String currentTrackDescriptionUrl;
	String currentTrackPlayCountUrl;
	String currentTrackType;
	boolean isTrackInfoVisible;

	@Override
	String getManagerPrefix() {
		return Audioplayer_1590211182_0501c59b43_PlaylistManager.getPrefix();
	}

	@Override
	Intent createLoadIntent() {
		return Audioplayer_1590211182_0501c59b43_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
	}

	@Override
	Playlist getCurrentPlaylist() {
		// This manager's loaded playlist is the one the player treats as current.
		return Audioplayer_1590211182_0501c59b43_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1590211182_0501c59b43_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	void getTrackInfo(AudioItem item) {
		new GetAudioMetadataTask(new Audioplayer_1590211182_0501c59b43_MediaListener(this, item)).execute(item);
	}

	/** Shows the info found, or the title and description only, or the error. */
	void handleMediaResult(AudioItem item, MediaResult result) {
		// Called on the main thread, so runOnUiThread runs the runnables at once. Track info
		// first, NO_METADATA falls back to the item's fields, any other code shows the error.
		if (result.trackInfo != null)
			new Audioplayer_1590211182_0501c59b43_TrackInfoListener(this, item).onTrackInfo(result.trackInfo);
		else if (result.code == MediaResult.NO_METADATA)
			runOnUiThread(new Audioplayer_1590211182_0501c59b43_ShowTrackInfoRunnable(this, item));
		else
			runOnUiThread(new Audioplayer_1590211182_0501c59b43_ShowTrackInfoErrorRunnable(this));
	}

	/** Composes dialog 2's text from the track fields and the track type. */
	void setDisplayFieldsWithTrackTypeAndInfo() {
		// Labels and values are given in the same order; the track type comes second.
		setTrackInfoText(new int[] {R.string.track_title, R.string.track_type, R.string.track_id,
				R.string.track_description, R.string.track_description_url, R.string.track_play_count_url},
				currentTrackTitle, currentTrackType, currentTrackId,
				currentTrackDescription, currentTrackDescriptionUrl, currentTrackPlayCountUrl);
	}
}
