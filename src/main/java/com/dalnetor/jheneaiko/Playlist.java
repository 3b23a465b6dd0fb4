package com.dalnetor.jheneaiko;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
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
	/**
	 * Index into tracks of the track playback stands at.
	 */
	public int currentIndex;
	/** Playback position in the current track, in milliseconds. */
	public int currentPosition;
	public boolean shuffled;
	public int repeatMode;
	/**
	 * The reference is final but the list is not; the loader and expander add to it.
	 */
	public final List<AudioItem> tracks = new ArrayList<>();

	public Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Reads a playlist from a file in the app's files dir, or writes one there. The file holds one
	 * JSON object: the playlist's fields, its "tracks" (each with file, title, description and
	 * type) and the "timestamp" at which it was saved.
	 */
	public static class PlaylistLoader {
		public enum LoadState { READY, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		/**
		 * volatile so a state written from another thread is seen here.
		 */
		public volatile LoadState state = LoadState.READY;
		/** When the file was saved, in milliseconds since the epoch. */
		public long timestamp;
		private Playlist playlist;

		/** A loader that reads a playlist with load. */
		public PlaylistLoader() {
		}

		/** A loader that writes the given playlist with save. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file with the playlist and the time it was saved.
		 * @throws java.io.FileNotFoundException when the app has no file of that name.
		 */
		public void load(Context context, String filename) throws IOException {
			state = LoadState.LOADING;
			// Read as UTF-8, as save writes it.
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
				StringBuilder text = new StringBuilder();
				// Line breaks are dropped; JSON needs none between tokens.
				for (String line; (line = reader.readLine()) != null; )
					text.append(line);
				JSONObject json = new JSONObject(text.toString());
				// The get calls throw JSONException when a key is absent or of the wrong type;
				// only values read through string() may be absent.
				timestamp = json.getLong("timestamp");
				Playlist read = new Playlist(string(json, "id"), string(json, "title"));
				read.description = string(json, "description");
				read.artworkUrl = string(json, "artworkUrl");
				read.author = string(json, "author");
				read.defaultTrackType = string(json, "defaultTrackType");
				read.language = string(json, "language");
				read.copyright = string(json, "copyright");
				read.currentIndex = json.getInt("currentIndex");
				read.currentPosition = json.getInt("currentPosition");
				read.shuffled = json.getBoolean("shuffled");
				read.repeatMode = json.getInt("repeatMode");
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					read.tracks.add(new AudioItem(string(track, "file"), string(track, "title"),
							string(track, "description"), string(track, "type")));
				}
				// Set only once the whole file has parsed, so a failed load leaves the earlier
				// playlist.
				playlist = read;
			} catch (IOException | JSONException e) {
				state = LoadState.FAILED;
				// JSON errors are wrapped so callers handle one exception type.
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			// A state changed meanwhile, such as CANCELLED, is kept rather than overwritten.
			if (state == LoadState.LOADING)
				state = LoadState.LOADED;
		}

		/** Returns the playlist that load read. */
		public Playlist getPlaylist(Context context) {
			// context is unused; null when no load has succeeded on a loader made without a
			// playlist.
			return playlist;
		}

		/** Writes the playlist to the file, stamped with the time now. */
		public void save(Context context, String filename) throws IOException {
			state = LoadState.SAVING;
			// Taken before writing and kept even when the save fails.
			timestamp = System.currentTimeMillis();
			// MODE_PRIVATE replaces any earlier file of that name.
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				JSONArray tracks = new JSONArray();
				for (AudioItem track : playlist.tracks)
					tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
							.put("description", track.description).put("type", track.type));
				// JSONObject.put with a null value removes the key, so null fields are left out of
				// the file and read back as null by string().
				JSONObject json = new JSONObject().put("timestamp", timestamp)
						.put("id", playlist.id).put("title", playlist.title)
						.put("description", playlist.description).put("artworkUrl", playlist.artworkUrl)
						.put("author", playlist.author).put("defaultTrackType", playlist.defaultTrackType)
						.put("language", playlist.language).put("copyright", playlist.copyright)
						.put("currentIndex", playlist.currentIndex).put("currentPosition", playlist.currentPosition)
						.put("shuffled", playlist.shuffled).put("repeatMode", playlist.repeatMode)
						.put("tracks", tracks);
				out.write(json.toString().getBytes("UTF-8"));
			} catch (IOException | JSONException e) {
				state = LoadState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			if (state == LoadState.SAVING)
				state = LoadState.SAVED;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}

		public boolean isLoading() {
			return state == LoadState.LOADING;
		}

		public boolean isSaving() {
			return state == LoadState.SAVING;
		}

		/** A value the JSON object holds, or null where it holds none (JSONObject drops nulls). */
		private static String string(JSONObject json, String name) throws JSONException {
			return json.isNull(name) ? null : json.getString(name);
		}
	}

	/**
	 * Builds a new playlist, with the given id and title and the fields set on it, from tracks
	 * given as parallel arrays.
	 */
	public static class PlaylistExpander {
		private enum State { PENDING, RUNNING, DONE, CANCELLED }

		public String description;
		public String artworkUrl;
		public String author;
		public String defaultTrackType;
		public String language;
		public String copyright;
		public int currentIndex;
		public int currentPosition;
		public boolean shuffled;
		public int repeatMode;
		private final Playlist playlist;
		private volatile State state = State.PENDING;

		public PlaylistExpander(String id, String title) {
			playlist = new Playlist(id, title);
		}

		/**
		 * Adds one track per file, with the title, description and type code at the same index; a
		 * track whose type is missing or empty takes defaultTrackType. Stops when cancelled.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypeCodes) {
			// Only a PENDING expander becomes RUNNING; a cancelled one stays cancelled and the
			// loop adds nothing.
			if (state == State.PENDING)
				state = State.RUNNING;
			// titles and descriptions must be at least as long as files; trackTypeCodes may be
			// shorter.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				// A null code stays null; only an empty or absent one takes the default. Codes
				// {"a", ""} with default "m" and three files give types "a", "m", "m".
				String type = i < trackTypeCodes.length && !"".equals(trackTypeCodes[i]) ? trackTypeCodes[i] : defaultTrackType;
				playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
			}
			// A cancel during the loop leaves CANCELLED; a later call after DONE adds tracks and
			// stays DONE.
			if (state == State.RUNNING)
				state = State.DONE;
			return this;
		}

		/** Returns the playlist: the tracks added and the fields set on this expander. */
		public Playlist build() {
			// Fields are copied at build time, so set them first; every build returns the same
			// Playlist object.
			playlist.description = description;
			playlist.artworkUrl = artworkUrl;
			playlist.author = author;
			playlist.defaultTrackType = defaultTrackType;
			playlist.language = language;
			playlist.copyright = copyright;
			playlist.currentIndex = currentIndex;
			playlist.currentPosition = currentPosition;
			playlist.shuffled = shuffled;
			playlist.repeatMode = repeatMode;
			return playlist;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}
	}
}
