/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: it loads a playlist
 * file, expands the current playlist with tracks from string-array resources, and saves it. Each
 * job moves a status through setStatus. That method stores the status in shared preferences, so
 * the static helpers such as getStatus and isExpanding can read it from any context. Outcomes go
 * out as local broadcasts (LOADED, NOT_LOADED, EXPANDED, SAVED or ERROR). EXPAND and SAVE work on
 * the static current playlist, so a LOAD must succeed before they have anything to use. CANCEL
 * takes effect as soon as it arrives rather than waiting in the queue.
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

/**
 * Jobs queue up and run one after another on a single worker thread, so at most one load, expand
 * or save is in progress at a time.
 */
public class Audioplayer_1590208966_9a709148a9_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD =
            "com.dalnetor.jheneaiko.Audioplayer_1590208966_9a709148a9.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.dalnetor.jheneaiko.Audioplayer_1590208966_9a709148a9.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.dalnetor.jheneaiko.Audioplayer_1590208966_9a709148a9.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.dalnetor.jheneaiko.Audioplayer_1590208966_9a709148a9.PlaylistManager.action.CANCEL";
    /**
     * Every action string here begins with the text returned by getActionPrefix.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            "com.dalnetor.jheneaiko.Audioplayer_1590208966_9a709148a9.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR =
            "com.dalnetor.jheneaiko.Audioplayer_1590208966_9a709148a9.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            "com.dalnetor.jheneaiko.Audioplayer_1590208966_9a709148a9.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            "com.dalnetor.jheneaiko.Audioplayer_1590208966_9a709148a9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            "com.dalnetor.jheneaiko.Audioplayer_1590208966_9a709148a9.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Extra keys use a shorter prefix than the actions, so they do not begin with getActionPrefix.
     */
    private static final String EXTRA_FILENAME = "com.dalnetor.jheneaiko.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dalnetor.jheneaiko.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.dalnetor.jheneaiko.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalnetor.jheneaiko.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.dalnetor.jheneaiko.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalnetor.jheneaiko.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dalnetor.jheneaiko.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dalnetor.jheneaiko.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dalnetor.jheneaiko.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFS_KEY_STATUS = "STATUS";
    /**
     * 86,400,000 ms is 24 hours. LOAD uses it only when the intent has no max-age extra;
     * createLoadIntent always puts 0, which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static so the playlist outlives each service instance, since an IntentService stops itself
     * once its queue is empty. Other classes reach it through getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The volatile fields are written by onStartCommand on the main thread and read by
     * onHandleIntent on the worker thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile PlaylistStatus status;
    /**
     * Set only by a CANCEL intent and never cleared within this instance.
     */
    private volatile boolean cancelled;

    public Audioplayer_1590208966_9a709148a9_PlaylistManager() {
        super("Audioplayer_1590208966_9a709148a9_PlaylistManager");
        // Only the in-memory copy starts as UNKNOWN; the persisted value stays as it was until the
        // first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1590208966_9a709148a9_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means loadPlaylist accepts the file however old its timestamp is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the load is stale, missing, failed or cancelled;
     * every case except cancellation also sets a status. The loader is kept in a field so
     * onStartCommand and onDestroy can mark it cancelled while load runs.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return null;
        try {
            // Captured before load, so age is measured from when the load began. Example: a
            // timestamp 25 hours old with maxAge 86,400,000 gives an age of 90,000,000, which is
            // greater than maxAge, so the result is STALE.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // A cancelled load returns without changing status, leaving it at LOADING;
            // onHandleIntent then records CANCELLED_LOADING.
            if (playlistLoader.isCancelled()) return null;
            if (playlistLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            long age = now - playlistLoader.timestamp;
            // A positive maxAge rejects playlists older than it (or dated in the future)
            if (maxAge > 0L && (age < 0L || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears about the playlist before onHandleIntent stores it as current
                // and broadcasts LOADED.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the value saveStatus wrote to the same preferences file, and gives UNKNOWN when
     * nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.dalnetor.jheneaiko.Audioplayer_1590208966_9a709148a9.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix() {
        return "com.dalnetor.jheneaiko.Audioplayer_1590208966_9a709148a9.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast.
     * Otherwise the playlist is wrapped in a new loader held in the playlistLoader field, so a
     * CANCEL or onDestroy can reach it during the save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) return;
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field has to be set before any broadcast, because broadcastError and the NOT_LOADED
     * broadcast read it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously, so the new status is on disk before the caller sends its
     * broadcast, and a receiver that calls getStatus sees it.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.dalnetor.jheneaiko.Audioplayer_1590208966_9a709148a9.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra carries the reason for the error, so callers must call setStatus before
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks use the last persisted status, which stays in place until the next setStatus,
     * even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every broadcast path uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the status is SAVING, the loader is left alone, so a save in progress is not marked
        // cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader
                .isLoading() || playlistLoader.isSaving()))
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander
                .isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        // A null intent can arrive when the system restarts the service; it is ignored.
        if (intent == null) return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Uses the 24-hour default only when the intent has no max-age extra.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);
            if (filename != null && !"".equals(filename)) {
                Playlist newPlaylist = loadPlaylist(filename, maxAge);
                // Any of three signals counts as a cancellation: the flag set by CANCEL, a
                // cancelled loader, or a cancelled expander left from an earlier EXPAND in this
                // instance.
                if (!cancelled && (playlistLoader == null || !playlistLoader
                        .isCancelled()) && (playlistExpander == null || !playlistExpander
                        .isCancelled())) {
                    if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(newPlaylist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // NOT_LOADED carries the status (STALE, NOT_FOUND or ERROR_LOADING), so
                        // receivers can tell why nothing was loaded.
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Set before the source is checked; when there is no current playlist it is replaced
            // by ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist source = currentPlaylist;
            if (source != null) {
                String playlistId = source.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename still passes this test, and savePlaylist then reports
                // ERROR_SAVING for it.
                boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra
                        (EXTRA_SAVE_AFTER_EXPANDING, false);
                playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else if (source != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Kept in a field so a CANCEL can stop it while addTracks and build run.
                        // The new playlist keeps the source's id and title and copies its
                        // metadata, while its tracks come from four parallel string-array
                        // resources.
                        playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descrsResId);
                            String[] trackTypeCodes = res.getStringArray(trackTypesResId);
                            playlistExpander.description = source.description;
                            playlistExpander.artworkUrl = source.artworkUrl;
                            playlistExpander.author = source.author;
                            playlistExpander.defaultTrackType = source.defaultTrackType;
                            playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypeCodes)
                                    .build();
                        }
                    }
                }
                // A cancellation takes priority even if build produced a playlist, so that result
                // is thrown away.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before the expanded playlist replaces the current
                    // one and EXPANDED is broadcast.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and SAVED, or to ERROR_SAVING.
                    if (saveAfter) savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // With no current playlist, or no filename, savePlaylist switches the status to
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL can flag the
     * running loader and expander at once. super still queues the CANCEL intent, and
     * onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
