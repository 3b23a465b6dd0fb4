package com.dalnetor.jheneaiko;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving
 * playlists off the main thread.
 * 
 * The results of these operations are reported with local broadcasts, and
 * the current status is stored in the {@link SharedPreferences} of this
 * class. A special CANCEL action cancels the running operations and stops
 * the service.
 */
public class Audioplayer_1590210883_d99fc43e45_PlaylistManager extends IntentService 
{
	/**
	 * Prefix for all actions pertaining to
	 * {@link Audioplayer_1590210883_d99fc43e45_PlaylistManager}.
	 */
	private static final String ACTION_PREFIX = "com.dalnetor.jheneaiko.Audioplayer_1590210883_d99fc43e45.PlaylistManager.action.";
	
	/**
	 * Prefix for all broadcasts sent by this class.
	 */
	private static final String BROADCAST_PREFIX = "com.dalnetor.jheneaiko.Audioplayer_1590210883_d99fc43e45.PlaylistManager.broadcast.";
	
	/**
	 * Prefix for all strings pertaining to this class.
	 */
	private static final String PREFIX = "com.dalnetor.jheneaiko.Audioplayer_1590210883_d99fc43e45.PlaylistManager.";
	
	/**
	 * Prefix for all extras used by this class.
	 */
	private static final String EXTRA_PREFIX = "com.dalnetor.jheneaiko.PlaylistManager.extra.";
	
	/**
	 * The name of the {@link SharedPreferences} object used by this class and
	 * its users.
	 */
	static final String PREFS_NAME = "com.dalnetor.jheneaiko.Audioplayer_1590210883_d99fc43e45.PlaylistManager";
	
	/**
	 * The action to request the loading of a playlist. The playlist should be
	 * loaded from a file whose name is supplied using the
	 * {@link #EXTRA_FILENAME} extra.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	
	/**
	 * The action to request the expanding of the current playlist with the
	 * string array resources supplied in the extras.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	
	/**
	 * Returns an intent that can be used to load the {@link Playlist} stored in
	 * a particular file.
	 * @param context the {@link Context} in which the intent created will be
	 *                used.
	 * @param filename the file containing the {@link Playlist} to be loaded.
	 * @return the {@link Intent} created to load the {@link Playlist} from the
	 *         given file.
	 */
	static Intent createLoadIntent(Context context, String filename) 
	{
		// Only the load action and its file name are set; the max age extra follows, and the
		// service is started through this explicit component.
		Intent intent = new Intent(ACTION_LOAD, null, 
				context, Audioplayer_1590210883_d99fc43e45_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// A max age of 0 disables the age check of the file.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * The extra that specifies the name of the file from which a playlist
	 * should be loaded or to which a playlist should be saved. Can be used
	 * together with an {@link #ACTION_LOAD} action or an 
	 * {@link #ACTION_SAVE} action.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	/**
	 * The extra that specifies the max age of a file (in milliseconds).
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * The extra that specifies the string array resource with the files of
	 * the expanded playlist.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	
	/**
	 * The extra that specifies the string array resource with the titles of
	 * the expanded playlist.
	 */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	
	/**
	 * The extra that specifies the string array resource with the
	 * descriptions of the expanded playlist.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	/**
	 * The extra that specifies the string array resource with the track types
	 * of the expanded playlist.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/**
	 * The extra that specifies whether the expanded playlist should be saved
	 * to the file named by {@link #EXTRA_FILENAME}.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Default maximum age of a file (in milliseconds) that still can be used as
	 * a source for loading a playlist. This corresponds to 24 hours.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = (long)(24 * 60 * 60 * 1000);
	
	/**
	 * The action to request the saving a playlist. The playlist that should be
	 * saved is the playlist returned by the {@link #getCurrentPlaylist()}
	 * method, and it should be saved at the location pointed to by the file
	 * whose name is supplied using the {@link #EXTRA_FILENAME} extra.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	
	/**
	 * The action to request the cancellation of all current requests if 
	 * possible. Loading and expanding requests that have not completed
	 * their work are cancelled and the service is stopped.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	/**
	 * Broadcast sent after a playlist has been successfully loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	/**
	 * Broadcast sent when a playlist could not be loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	/**
	 * The extra that returns the status of an operation.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * The extra that returns the id of a playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * Broadcast sent whenever a playlist has been successfully expanded by
	 * a {@link Playlist.PlaylistExpander}.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	/**
	 * Broadcast sent whenever a playlist has been successfully saved to a
	 * playlist file.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * Broadcast sent whenever an error occurs while loading, expanding or
	 * saving a playlist.
	 */
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	
	/**
	 * Returns the status of the playlist loaded, being expanded or being saved.
	 * @param wrapper a {@link ContextWrapper} object from which the status
	 *                should be read.
	 * @return the {@link PlaylistStatus} of the current playlist.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		// Literal key matches SharedPreferencesKeys.STATUS, which setStatus writes under; both
		// must change together.
		final String KEY = "STATUS";
		
		PlaylistStatus status = DEFAULT_STATUS;
		
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, IntentService.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(KEY)) {
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant, so renaming a constant breaks reading values already stored.
			status = PlaylistStatus.valueOf(prefs.getString(KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return (status);
	}
	
	/**
	 * Returns the prefix used for all strings related to this class.
	 * @return the prefix for all strings related to this class.
	 */
	public static String getPrefix() { return (PREFIX); }
	
	/**
	 * The playlist currently loaded by this class, if any.
	 */
	private static Playlist _playlist;
	
	/**
	 * Sets the current playlist to a new value.
	 * @param playlist the new value of the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		_playlist = playlist;
	}
	
	/**
	 * Loads the playlist stored in the file with the given name.
	 * @param filename the name of the file to load the playlist from.
	 * @param maxAgeMillisecs the maximum age of the file; 0 or less disables
	 *        the age check.
	 * @return the loaded playlist, or null if it could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		// Assigned to the field first so onStartCommand and onDestroy can cancel this loader while
		// it runs.
		_loader = new Playlist.PlaylistLoader();
		final Playlist.PlaylistLoader loader = _loader;
		Playlist playlist = null;
		
		if (loader != null) {
			PlaylistStatus status;
			try {
				final long now = System.currentTimeMillis();
				_loader.load(this, filename);
				if (!_loader.isCancelled() && !_loader.hasFailed()) {
					
					// Reject the file if it is older than allowed or dated
					// in the future.
					final long age = now - _loader.timestamp;
					// A limit of 0 or less skips the check. With a limit of 86,400,000 ms, a file
					// stamped 90,000,000 ms ago is stale, and one stamped in the future gives a
					// negative age and is stale too.
					if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
						// Returns null without a broadcast here; onHandleIntent reports the STALE
						// status through BROADCAST_PLAYLIST_NOT_LOADED.
						return (playlist);
					}
					// Status turns FRESH and AudioService is told before the caller checks for
					// cancellation, so a cancel arriving now still yields CANCELLED_LOADING
					// afterwards.
					playlist = _loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (_loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// When the loader was cancelled after open, null is returned and the status stays
				// LOADING until the caller reports the cancel.
				return (playlist);
			} catch (FileNotFoundException e) {
				// A missing file is an expected case and is not printed, unlike other I/O errors.
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}
		
		return (playlist);
	}

	/**
	 * Saves the given playlist to a file with the given name.
	 * @param playlist the playlist file to save.
	 * @param filename the name of the file to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		Playlist.PlaylistLoader loader = null;
		
		// A null or empty file name or a null playlist never reaches the loader and ends as
		// ERROR_SAVING below.
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			// Update the status of this class and save it to the preferences.
			setStatus(PlaylistStatus.SAVING);
			
			_loader = new Playlist.PlaylistLoader(playlist);
			loader = _loader;
		}
		if (loader != null) {
			try {
				
				loader.save(this, filename);
				
				// Update the status of this class and save it to the preferences.
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Covers both the rejected input above and an IOException from save; either way listeners
		// get BROADCAST_ERROR.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The {@link PlaylistStatus} of the current playlist.
	 */
	private volatile PlaylistStatus _status = DEFAULT_STATUS;
	
	/**
	 * The default status of this class.
	 */
	private static final PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;
	
	/**
	 * Sets the status of this class.
	 * @param status the new status of this class.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The in-memory copy is what broadcastError puts in EXTRA_STATUS; the preferences copy is
		// what the static is-methods read from other components.
		_status = status;
		saveStatus(SharedPreferencesKeys.STATUS, status);
	}
	
	/**
	 * Stores a status in the {@link SharedPreferences} of this class.
	 * @param key the key under which the status is stored.
	 * @param status the status to store.
	 */
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, IntentService.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit is synchronous, so readers on other threads see the new status as soon as
				// this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts that a playlist has been saved to a particular file.
	 * @param filename the file where the playlist has been saved.
	 */
	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		_broadcastMgr.sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts an error together with the current status.
	 * @param filename the file concerned, or null.
	 * @param playlistId the id of the playlist concerned, or null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, _status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		_broadcastMgr.sendBroadcast(intent);
	}
	
	/**
	 * Returns true if an {@link Audioplayer_1590210883_d99fc43e45_PlaylistManager} is currently expanding a
	 * {@link Playlist}.
	 * @param wrapper a {@link ContextWrapper} object from which the status of
	 *                the current playlist should read from.
	 * @return true if a playlist is currently being expanded.
	 */
	static boolean isExpanding(ContextWrapper wrapper) 
	{
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	/*
	 * ---------------
	 * Constants
	 * ---------------
	 */
	
	/**
	 * Keys used in the {@link SharedPreferences} of this class.
	 */
	private static class SharedPreferencesKeys
	{
		static final String STATUS = "STATUS";
	}
	
	/**
	 * Returns true if the {@link Audioplayer_1590210883_d99fc43e45_PlaylistManager} is currently loading or
	 * expanding a playlist.
	 * @param wrapper a {@link ContextWrapper} object from which the status of
	 *                the current playlist should read from.
	 * @return true if a playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) 
	{
		final PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Returns true if the {@link Audioplayer_1590210883_d99fc43e45_PlaylistManager} is currently saving or
	 * expanding a playlist.
	 * @param wrapper a {@link ContextWrapper} object from which the status of
	 *                the current playlist should read from.
	 * @return true if a playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		final PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * @return the currently loaded playlist.
	 */
	static Playlist getCurrentPlaylist() { return (_playlist); }
	
	/**
	 * Broadcast manager used to send local broadcasts.
	 */
	private android.support.v4.content.LocalBroadcastManager 
		_broadcastMgr;
	
	/**
	 * True if the user has requested that all loading and expanding operations
	 * be cancelled.
	 */
	private volatile boolean _cancelled;
	
	/*
	 * ---------------
	 * Constructors
	 * ---------------
	 */
	
	public Audioplayer_1590210883_d99fc43e45_PlaylistManager() 
	{
		super("Audioplayer_1590210883_d99fc43e45_PlaylistManager");
	}
	
	/*
	 * ---------------
	 * Instance variables
	 * ---------------
	 */
	
	/**
	 * The loader used by the current load or save operation.
	 */
	private volatile Playlist.PlaylistLoader _loader;
	
	/**
	 * The expander used by the current expand operation.
	 */
	private volatile Playlist.PlaylistExpander _expander;
	
	/*
	 * ---------------
	 * Methods
	 * ---------------
	 */
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		_broadcastMgr = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override 
	public void onDestroy()
	{
		// A save in progress is left to finish so that a half-written playlist file is not left
		// behind by a cancel on destroy.
		if (_status != PlaylistStatus.SAVING) {
			if (_loader != null) {
				if (_loader.isLoading() || _loader.isSaving()) {
					_loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (_expander != null) {
			if (_expander.isRunning() || _expander.isPending()) {
				_expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) {
			
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				// Update the status of this class and save it to the preferences.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 
						DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
				
				// The status is set to LOADING before this check, so an empty request still
				// briefly reports loading.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Report a cancellation if the load operation has been
					// cancelled.
					if (_cancelled || ((_loader != null) && _loader.isCancelled()) ||
							((_expander != null) && _expander.isCancelled()))
					{
						// Any cancel flag wins over the load result, even if a playlist was read
						// and AudioService was already notified.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						
						// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING or LOADING.
						if (playlist == null) {
							
							// Broadcast intent to inform users that the
							// playlist could not be loaded and exit.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, _status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							_broadcastMgr.sendBroadcast(broadcast);
						} else {
							if (playlist != null) {
								
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before the broadcast, so
								// receivers calling getCurrentPlaylist see the new one.
								setCurrentPlaylist(playlist);
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
								_broadcastMgr.sendBroadcast(broadcast);
							}
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Update the status of this class and save it to the preferences.
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = currentPlaylist.id;
					
					// Resource id 0 is the default when an extra is absent; getStringArray throws
					// Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// Exit if the expand operation has been cancelled.
					Playlist expandedplaylist = null;
					// A cancel received before this request ran aborts it without touching
					// resources.
					if (_cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							_expander = new Playlist.PlaylistExpander(
									currentPlaylist.id, 
									currentPlaylist.title);
							
							if (_expander != null) {
								final String[] files = resources.getStringArray(
										filesResId);
								final String[] titles = resources.getStringArray(
										titlesResId);
								final String[] descriptions = resources.getStringArray(
										descriptionsResId);
								final String[] trackTypes = resources.getStringArray(
										trackTypesResId);
								
								final Playlist.PlaylistExpander expander = _expander;
								expander.description = currentPlaylist.description;
								expander.artworkUrl = currentPlaylist.artworkUrl;
								expander.author = currentPlaylist.author;
								expander.language = currentPlaylist.language;
								
								expandedplaylist = expander.addTracks(
										files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked after expansion so a cancel during expand overrides a result that
					// was returned anyway.
					if ((_expander != null) && _expander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedplaylist == null) {
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						
						// Update the status of this class and save it to the preferences.
						setStatus(PlaylistStatus.EXPANDED);
						
						// Notify the AudioService of the expanded playlist.
						AudioService.onPlaylistExpanded(expandedplaylist);
						
						if (expandedplaylist != null) {
							// Broadcast that the playlist has been expanded.
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedplaylist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedplaylist.id);
							
							_broadcastMgr.sendBroadcast(broadcast);
						}
						
						// Save the expanded playlist to a file, if necessary.
						if (saveAfterExpanding) {
							// Saving overwrites the EXPANDED status with SAVING and then SAVED or
							// ERROR_SAVING.
							savePlaylist(expandedplaylist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				
				// Save the current playlist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand().
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Runs on the main thread right away, unlike onHandleIntent, which would queue
				// CANCEL behind the running request.
				_cancelled = true;
				if (_loader != null) {
					_loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (_expander != null) {
					_expander.cancel();
				}
				
				// Cancel the running operations and stop the service.
				stopSelf();
			}
		}
		// The super call still queues the CANCEL intent, which onHandleIntent then ignores.
		return (super.onStartCommand(intent, flags, startId));
	}
}
