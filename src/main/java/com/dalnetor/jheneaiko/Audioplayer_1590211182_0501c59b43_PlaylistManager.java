/*
 * Runs playlist load, expand and save requests one at a time as an IntentService, with the Intent
 * action selecting a branch in onHandleIntent on the worker thread. CANCEL is caught earlier, in
 * onStartCommand on the main thread, so it can flag work that is already running. Every status
 * change goes through setStatus, which keeps it in a field and also writes it to private shared
 * preferences, so static helpers such as readStatus can report progress to other components.
 * Outcomes go out as local broadcasts carrying the filename, the playlist id or the status name.
 * EXPAND and SAVE work on the static loadedPlaylist, so a successful load or a call to
 * setLoadedPlaylist must come first or they end in an error status.
 */
package com.dalnetor.jheneaiko;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590211182_0501c59b43_PlaylistManager extends IntentService
{
	/**
	 * The loader of the current load or save; volatile so that onStartCommand and onDestroy on the
	 * main thread see the instance the worker thread created and can mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Last value passed to setStatus; the error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, by a CANCEL request in onStartCommand; the LOAD and EXPAND branches
	 * check it.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared with callers of getLoadedPlaylist and setLoadedPlaylist; it is
	 * replaced after a successful load or expansion.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Action strings that onHandleIntent and onStartCommand compare to choose a branch.
	 */
	private static final String LOAD = "com.dalnetor.jheneaiko.Audioplayer_1590211182_0501c59b43.PlaylistManager.action.LOAD";
	private static final String SAVE = "com.dalnetor.jheneaiko.Audioplayer_1590211182_0501c59b43.PlaylistManager.action.SAVE";
	private static final String EXPAND = "com.dalnetor.jheneaiko.Audioplayer_1590211182_0501c59b43.PlaylistManager.action.EXPAND";
	private static final String CANCEL = "com.dalnetor.jheneaiko.Audioplayer_1590211182_0501c59b43.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys used both in request intents and in outgoing broadcasts.
	 */
	private static final String FILENAME = "com.dalnetor.jheneaiko.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_MILLISECS = "com.dalnetor.jheneaiko.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String FILES_RES_ID = "com.dalnetor.jheneaiko.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = "com.dalnetor.jheneaiko.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "com.dalnetor.jheneaiko.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "com.dalnetor.jheneaiko.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = "com.dalnetor.jheneaiko.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String STATUS = "com.dalnetor.jheneaiko.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID = "com.dalnetor.jheneaiko.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Broadcast actions are sent through LocalBroadcastManager, so only receivers in this app's
	 * process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.dalnetor.jheneaiko.Audioplayer_1590211182_0501c59b43.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalnetor.jheneaiko.Audioplayer_1590211182_0501c59b43.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalnetor.jheneaiko.Audioplayer_1590211182_0501c59b43.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.dalnetor.jheneaiko.Audioplayer_1590211182_0501c59b43.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.dalnetor.jheneaiko.Audioplayer_1590211182_0501c59b43.PlaylistManager.broadcast.ERROR";
	private static final String PREFERENCES = "com.dalnetor.jheneaiko.Audioplayer_1590211182_0501c59b43.PlaylistManager";
	private static final String PREFIX = "com.dalnetor.jheneaiko.Audioplayer_1590211182_0501c59b43.PlaylistManager.";
	private static final String PREFS_KEY_STATUS = "STATUS";

	private LocalBroadcastManager broadcaster;

	public Audioplayer_1590211182_0501c59b43_PlaylistManager()
	{
		// Name of the worker thread IntentService creates.
		super("Audioplayer_1590211182_0501c59b43_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		// set up intent
		Intent intent = new Intent(LOAD, null, context, Audioplayer_1590211182_0501c59b43_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		// Zero turns off the age check in loadPlaylist, which only rejects when maxAgeMillis > 0;
		// without this extra onHandleIntent would default to one day.
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
 		return intent;
	}

	/**
	 * Returns the playlist only if the load finished without cancellation or failure and is not
	 * too old; otherwise returns null with status STALE, ERROR_LOADING or NOT_FOUND. On
	 * cancellation it returns null and leaves the status for the caller to set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// Stored in the field rather than a local so that a CANCEL request can reach it while
		// load() runs.
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		
		if(loader != null)
		{
			try
			{
				// Taken before load() so the time spent loading is not counted in the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// nothing is returned if loading was cancelled or failed
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					
					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
					// age exceeds the limit and the playlist is STALE. A negative age (timestamp
					// after now) is also treated as stale.
					if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before onHandleIntent sends
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if(loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Static, so any component can poll progress; it returns UNKNOWN when no status has been
	 * stored. Enum valueOf throws IllegalArgumentException if the stored string is not a constant
	 * name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
	
		if(settings != null)
		{
			if(settings.contains(PREFS_KEY_STATUS))
			{
				result = PlaylistStatus.valueOf(settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	public static String getPrefix()
	{
		return PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast. Otherwise the playlist is written through a PlaylistLoader, and the status moves
	 * from SAVING to SAVED with a saved broadcast, or to ERROR_SAVING on IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so CANCEL can mark it; onDestroy does not mark it while the status
			// is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if(loader == null)
			{
			}
			else
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * The field is set before the write because broadcastError reads it, so callers set the status
	 * before they broadcast.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus(PREFS_KEY_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		
	    intent.setAction(BROADCAST_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(FILENAME, filename);
	    broadcaster.sendBroadcast(intent);
	}
	
	private void writeStatus(String field, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
	
		if(settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			
			if(editor != null)
			{
			    editor.putString(field, status.name());
			    // commit writes synchronously, so readStatus in another component sees the new
			    // value as soon as setStatus returns.
			    editor.commit();
			}
		}
	}
	
	/**
	 * Sends ERROR with the current status name; filename and playlist id extras are added only
	 * when they are non-null.
	 */
	private void broadcastError(String filename, String newPlaylistId)
	{
		Intent intent = new Intent();
		
	    intent.setAction(BROADCAST_PLAYLIST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(STATUS, status.name());
	    
	    if(filename != null)
	    {
	    	intent.putExtra(FILENAME, filename);
	    }
	    
	    if(newPlaylistId != null)
		{
	    	intent.putExtra(PLAYLIST_ID, newPlaylistId);
		}
	    
	    broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		// Reads the persisted value, so it can still report a status left behind by an earlier
		// service instance.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	// return true if the playlist manager is currently loading or expanding
	// returns false if it is in any other state (including the unknown state)
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	// return true if the playlist manager is currently saving or expanding
	// returns false if it is in any other state (including the unknown state)
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	    // Created here because every broadcast helper uses it, and onCreate runs before any intent
	    // is handled.
	    broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A load is marked cancelled on shutdown, but a loader still busy while the status is
		// SAVING is left to finish. A pending or running expander is cancelled as well.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on the worker thread, one queued intent at a time, in the order they arrived.
		if(intent != null)
		{
			final String action = intent.getAction();
			Resources resources;
			
			if(LOAD.equals(action))
			{
				// Set before filename validation so that isLoadingOrExpanding reports true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME);
				// Falls back to one day (86400000 ms) when the extra is absent.
				long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
				
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Checked after loadPlaylist returns. The cancel flag, a cancelled loader, or
					// an expander cancelled by an earlier request each give CANCELLED_LOADING even
					// when a playlist came back.
					if(cancelled || (loader != null && loader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null)
					{
						// loaded OK
						if(playlist != null)
						{
							// broadcast playlist loaded
							Intent broadcast = new Intent();
						    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						    // The static playlist is replaced before the broadcast, so a receiver
						    // calling getLoadedPlaylist gets the new one.
						    loadedPlaylist = playlist;
						    broadcast.putExtra(FILENAME, filename);
						    broadcast.putExtra(PLAYLIST_ID, playlist.id);
						    broadcaster.sendBroadcast(broadcast);
						}
					}
					else
					{
						// loading failed
						
						Intent broadcast = new Intent();
						
					    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					    // Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND,
					    // so receivers can tell why loading failed.
					    broadcast.putExtra(STATUS, status.name());
					    broadcast.putExtra(FILENAME, filename);
					    broadcaster.sendBroadcast(broadcast);
					}
				}
			}
			else if(EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				Playlist expandedPlaylist = null;
				
				String oldPlaylistId = null;
				
				if(playlist != null)
				{
					oldPlaylistId = playlist.id;
				
					// Missing resource ids default to 0; getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(FILENAME);
					// An empty filename turns off saving, but a null one does not, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					
					// The cancel flag is checked before any resources are read; this path returns
					// without building anything.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if(playlist == null || ((resources = getResources()) == null))
					{
					}
					else
					{
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						
						if(playlistExpander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Copies the playback position, shuffle and repeat settings so the
							// expanded playlist keeps the old playlist's state.
							playlistExpander.currentIndex = playlist.currentIndex;
							playlistExpander.currentPosition = playlist.currentPosition;
							playlistExpander.shuffled = playlist.shuffled;
							playlistExpander.repeatMode = playlist.repeatMode;
							// The four arrays are passed together to addTracks, and build()
							// produces the new playlist.
							expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
					
					// An expander cancelled during addTracks takes priority over a playlist it may
					// have built.
					if(playlistExpander != null && playlistExpander.isCancelled())
					{
						// expansion cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
					else if(expandedPlaylist != null)
					{
						// The order is: EXPANDED status, AudioService notified, static playlist
						// replaced, broadcast with the new id, then the optional save, which moves
						// the status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						playlist = expandedPlaylist;
						
						if(playlist != null)
						{
							// broadcast playlist expanded
							Intent broadcast = new Intent();
						    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						    loadedPlaylist = playlist;
						    broadcast.putExtra(PLAYLIST_ID, playlist.id);
						    broadcaster.sendBroadcast(broadcast); 
						}

						if(saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						// unable to expand playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
				else
				{
					// Reached when no playlist had been loaded or set.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(SAVE.equals(action))
			{
				// savePlaylist sets SAVING again or replaces it with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(FILENAME));
			}
			else if(CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as soon as a start request arrives, before the intent is queued.
	 * This lets CANCEL set the flag and cancel the current loader and expander while the worker
	 * thread is still busy. The intent is still passed to super afterwards, so it is also queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			
			if(CANCEL.equals(action))
			{
				cancelled = true;
				
				if(loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if(playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				
				// Asks the service to stop, which leads to onDestroy and its own cancellation
				// checks.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
