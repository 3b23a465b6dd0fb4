/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * selected by the intent action. Each job records its progress through setStatus, which updates
 * the volatile field and persists the status name to SharedPreferences so that other components
 * can poll it with the static readStatus helpers. The job then reports its result through
 * LocalBroadcastManager. The static currentPlaylist links the jobs: a successful load or expansion
 * replaces it, and expand and save read it, so an expand only succeeds after a playlist has been
 * loaded or set. Cancel requests are caught in onStartCommand on the main thread, which sets flags
 * that the worker checks between steps.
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

public class Audioplayer_1590211511_95917a19b5_PlaylistManager extends IntentService
{
    /**
     * Actions, broadcasts and extras are matched by exact string, so changing any prefix changes
     * every derived name that senders and receivers must agree on.
     */
    private static final String ACTION_PREFIX = "com.dalnetor.jheneaiko.Audioplayer_1590211511_95917a19b5.PlaylistManager.";

    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String EXTRA_PREFIX = "com.dalnetor.jheneaiko.PlaylistManager.extra.";

    /**
     * SharedPreferences file that holds only the persisted status under STATUS_KEY.
     */
    private static final String PREFS_NAME = "com.dalnetor.jheneaiko.Audioplayer_1590211511_95917a19b5.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError and the not-loaded broadcast also send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load or save, so onDestroy and a cancel request act on whichever loader ran
     * most recently.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;

    private volatile Playlist.PlaylistExpander playlistExpander = null;

    private LocalBroadcastManager broadcastManager = null;

    /**
     * Set only by a cancel request and never cleared, so it stays set for the life of this service
     * instance.
     */
    private volatile boolean cancelled = false;

    public Audioplayer_1590211511_95917a19b5_PlaylistManager()
    {
        super("Audioplayer_1590211511_95917a19b5_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a stored file is accepted however
     * old it is.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1590211511_95917a19b5_PlaylistManager.class);

        result.putExtra(EXTRA_FILENAME, fileName);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }
    
    /**
     * Returns the loaded playlist, or null with the reason left in status: STALE, NOT_FOUND or
     * ERROR_LOADING, or still LOADING when the loader was cancelled.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs)
    {
        Playlist result = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
        {
            try
            {
                // The clock is read before loading, so the age is measured from the moment the
                // load was requested.
                long currentTime = System.currentTimeMillis();
                
                playlistLoader.load(this, fileName);

                // A cancel sets no status here; onHandleIntent detects it afterwards and sets
                // CANCELLED_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                {
                    // Loading was cancelled or failed; nothing to return.
                    if (playlistLoader.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    long ageMilliSecs = (currentTime - playlistLoader.timestamp);
                    
                    // For example, maxAge 1000 with a timestamp 5000 ms in the past gives age 5000
                    // > 1000, so the result is STALE; a timestamp in the future gives a negative
                    // age, which is also STALE.
                    if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs))
                    {
                        // The playlist file is too old.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        result = playlistLoader.getPlaylist(this);
                        
                        setStatus(PlaylistStatus.FRESH);
                        
                        // AudioService is told about the playlist before onHandleIntent stores it
                        // in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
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
     * Writes the playlist with a fresh loader and broadcasts either PLAYLIST_SAVED or an error
     * that carries ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        // A missing playlist or an empty file name fails at once without touching storage.
        if (playlist == null || fileName == null || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the field, so a cancel or onDestroy that arrives during the save sees this
            // loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null)
            {
                return;
            }

            try
            {
                playlistLoader.save(this, fileName);

                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(fileName);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);

                broadcastError(fileName, null);
            }
        }
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Lets other components read the last persisted status without binding to the service; it is
     * UNKNOWN until a job has written one.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_KEY))
        {
            // The stored value is always an enum name written by saveStatus, so valueOf turns it
            // back into the constant.
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Both the in-memory and the persisted copy are updated so that the broadcasts and the
     * readStatus callers agree.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after this returns
                // the new status.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName)
    {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receivers tell failures apart by the status name; the file name and playlist id are added
     * only when known.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ACTION_ERROR);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null)
        {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every broadcast method uses this manager, so it has to be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While a save is in progress, the loader is not marked cancelled when the service is
        // destroyed.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The worker calls this once per queued intent, in arrival order, so load, expand and save
        // never overlap.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is set before the file name is validated, so pollers see a job in
                // progress right away.
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // This default applies only when the extra is missing; createLoadIntent always
                // supplies 0.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (fileName == null || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(fileName, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);

                    // Any of the three cancel sources turns the outcome into CANCELLED_LOADING,
                    // even if a playlist was returned.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(fileName, null);
                    }
                    else
                    {
                        // status still holds the reason set by loadPlaylist, and that reason
                        // travels in the not-loaded broadcast.
                        if (playlist == null)
                        {
                            Intent notLoadedIntent = new Intent();

                            notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);

                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());

                            notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);

                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                        else if (playlist != null)
                        {
                            Intent loadedIntent = new Intent();

                            loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);

                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is stored before the broadcast, so receivers that
                            // call getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;

                            loadedIntent.putExtra(EXTRA_FILENAME, fileName);

                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever playlist the last load, expansion or
                // setCurrentPlaylist left behind.
                Playlist inputPlaylist = currentPlaylist;

                Playlist outputPlaylist = null;

                // Only allow expansion if the playlist has been loaded.

                if (inputPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    // The id is captured early so that the error broadcasts can name the playlist
                    // even when no output is built.
                    String outputPlaylistId = inputPlaylist.id;

                    Resources res = getResources();

                    // Each resource id defaults to 0 when its extra is absent and is passed as is
                    // to getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);

                    // The playlist is saved after expanding only when the flag is set and the file
                    // name is not empty.
                    boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before expansion started ends the job without building
                    // anything.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, inputPlaylist.id);
                        return;
                    }
                    else
                    {
                        if (inputPlaylist != null && res != null)
                        {
                            // The expander takes the input playlist's id and title, and its
                            // metadata is copied across so the output playlist keeps them.
                            playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);

                            if (playlistExpander != null)
                            {
                                String[] filePaths = res.getStringArray(filesResId);
                                
                                String[] titles = res.getStringArray(titlesResId);

                                String[] descriptions = res.getStringArray(descriptionsResId);
                                
                                String[] trackTypesStrArray = res.getStringArray(trackTypesResId);
                                
                                playlistExpander.description = inputPlaylist.description;

                                playlistExpander.artworkUrl = inputPlaylist.artworkUrl;

                                playlistExpander.author = inputPlaylist.author;

                                playlistExpander.copyright = inputPlaylist.copyright;

                                // The four resource arrays are passed together to addTracks, and
                                // build produces the expanded playlist.
                                outputPlaylist = playlistExpander.addTracks(filePaths, titles, descriptions, trackTypesStrArray).build();
                            }
                        }
                    }

                    // Cancellation is checked again after the build, because the expander can be
                    // cancelled from the main thread while it runs.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, outputPlaylistId);
                    }
                    else
                    {
                        if (outputPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is notified before currentPlaylist is replaced and the
                            // expansion is broadcast.
                            AudioService.onPlaylistExpanded(outputPlaylist);

                            Intent expandedIntent = new Intent();

                            expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);

                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = outputPlaylist;

                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);

                            broadcastManager.sendBroadcast(expandedIntent);

                            // The save runs on the same worker thread, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding)
                            {
                                savePlaylist(outputPlaylist, fileName);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, outputPlaylistId);
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVING is set here and again inside savePlaylist, so pollers see it even if the
                // save returns early.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the running job at
     * once; super still queues the intent, and its branch in onHandleIntent does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }

                // Requests that the service stop, which triggers onDestroy and its cancellation of
                // any running loader or expander.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
