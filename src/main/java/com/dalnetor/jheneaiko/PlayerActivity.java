package com.dalnetor.jheneaiko;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the three player screens share. Each starts its own PlaylistManager; when no playlist is
 * saved it makes a new one and has the manager expand it from the app's four arrays and save it;
 * then it lists the playlist's tracks. A tap on a track shows dialog 3 while the track's metadata
 * is read; dialog 2 then shows the track's info.
 */
abstract class PlayerActivity extends Activity {
	/** The file in the app's files dir that holds the playlist. */
	static final String PLAYLIST_FILENAME = "playlist";
	/**
	 * These extra names must match the ones the PlaylistManager reads.
	 */
	private static final String EXTRA_PREFIX = "com.dalnetor.jheneaiko.PlaylistManager.extra.";

	/** Dialog 2's text, composed from the track fields. */
	String trackInfoText = "";
	/** The window animation the next dialog 2 appears with; 0 when none is queued. */
	int queuedAnimation;
	/**
	 * Replaced on every loaded or expanded broadcast; list positions index into it, so it must
	 * stay in step with trackTitles.
	 */
	private List<AudioItem> tracks = new ArrayList<>();
	private ArrayAdapter<String> trackTitles;
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onPlaylistBroadcast(intent.getAction());
		}
	};

	/** The prefix of the PlaylistManager's actions and broadcasts. */
	abstract String getManagerPrefix();

	/** The PlaylistManager's intent that loads {@link #PLAYLIST_FILENAME}. */
	abstract Intent createLoadIntent();

	abstract Playlist getCurrentPlaylist();

	abstract void setCurrentPlaylist(Playlist playlist);

	/** Reads the item's metadata with this screen's media listener. */
	abstract void getTrackInfo(AudioItem item);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		trackTitles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		ListView trackList = new ListView(this);
		trackList.setAdapter(trackTitles);
		// position indexes tracks, which lines up with trackTitles only because
		// onPlaylistBroadcast fills both from the same list.
		trackList.setOnItemClickListener((parent, view, position, id) -> onTrackTapped(tracks.get(position)));
		setContentView(trackList);

		IntentFilter filter = new IntentFilter();
		filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
		// Naming the default category lets broadcasts that carry it match this filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load starts so that no answer to it is lost; onDestroy unregisters
		// it.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(createLoadIntent());
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	private void onPlaylistBroadcast(String action) {
		// No saved playlist: start an empty one and have the manager fill it from the resource
		// arrays and save it; its PLAYLIST_EXPANDED broadcast then lists the tracks.
		if (action.endsWith(".PLAYLIST_NOT_LOADED")) {
			setCurrentPlaylist(new Playlist(PLAYLIST_FILENAME, getString(R.string.playlist_title)));
			// the load intent already names the manager and the file to save to
			Intent expand = createLoadIntent().setAction(getManagerPrefix() + "action.EXPAND");
			expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
			expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
			expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
			expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
			expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
			startService(expand);
		} else {
			// Loaded or expanded: the current playlist now holds the tracks to list.
			tracks = getCurrentPlaylist().tracks;
			trackTitles.clear();
			for (AudioItem track : tracks)
				trackTitles.add(track.title);
		}
	}

	private void onTrackTapped(AudioItem item) {
		// Shown first, so it covers the wait while the metadata is read.
		showDialog(3);
		getTrackInfo(item);
	}

	/** Drops the previous dialog 2, so that the next one is built from the new fields. */
	void cleanUp() {
		// The Activity keeps the dialog onCreateDialog made for an id; without removing it,
		// showDialog(2) would show the old text.
		removeDialog(2);
	}

	/** Queues the window animation with which the next dialog 2 appears. */
	void enqueueAnimation() {
		// Consumed and reset to 0 by the next creation of dialog 2.
		queuedAnimation = R.style.TrackInfoAnimation;
	}

	/** Composes dialog 2's text: one line for each field that has a value, after its label. */
	void setTrackInfoText(int[] labels, String... values) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < labels.length; i++) {
			// Null or empty values are skipped, so the empty fields of a TrackInfo leave no line.
			if (!TextUtils.isEmpty(values[i]))
				text.append(text.length() == 0 ? "" : "\n").append(getString(labels[i], values[i]));
		}
		trackInfoText = text.toString();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setIndeterminate(true);
			dialog.setMessage(getString(R.string.getting_track_info));
			return dialog;
		}
		if (id == 2) {
			Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null).create();
			// The animation applies to this one dialog; cleared so later ones appear without it
			// unless queued again.
			if (queuedAnimation != 0) {
				dialog.getWindow().setWindowAnimations(queuedAnimation);
				queuedAnimation = 0;
			}
			return dialog;
		}
		return super.onCreateDialog(id);
	}
}
