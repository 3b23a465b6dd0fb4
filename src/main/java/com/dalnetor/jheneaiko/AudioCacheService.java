/*
 * Keeps an in-memory map from audio URLs to cached files, selected by a cache filename, and drives
 * separate services through intents: FileDownloader fetches files, AudioCacheSaver writes a map,
 * AudioCacheLoader reads one back, and AudioCacheUpdater records downloads made for a cache that
 * is not current. Their results return as local broadcasts to four inner receivers. These update
 * the map, the pending-download set and the active-download count, then send this service's own
 * BROADCAST_ actions to the rest of the app. Every status change in a map passes through
 * statusListener, which stamps lastChangeTime. Comparing that time with the start of the last
 * finished save decides whether a save is needed. Maps for several filenames live in a static
 * table, so switching back to a cache reuses its map.
 */
package com.dalnetor.jheneaiko;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reached in two ways: through intents handled by onStartCommand, or through the binder, whose
 * callers use the public AudioCacheManager methods directly. Both paths share the same map and
 * bookkeeping fields.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Actions accepted by onStartCommand. ACTION_START and ACTION_SET_ITEM only get the service
     * running and do nothing more.
     */
    public static final String ACTION_START =
            "com.dalnetor.jheneaiko.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE =
            "com.dalnetor.jheneaiko.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE =
            "com.dalnetor.jheneaiko.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM =
            "com.dalnetor.jheneaiko.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD =
            "com.dalnetor.jheneaiko.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE =
            "com.dalnetor.jheneaiko.AudioCache.action.DELETE";

    /**
     * Actions this service sends through LocalBroadcastManager, each with CATEGORY_DEFAULT, so
     * listeners must include that category in their filters.
     */
    public static final String BROADCAST_DOWNLOADING =
            "com.dalnetor.jheneaiko.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED =
            "com.dalnetor.jheneaiko.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED =
            "com.dalnetor.jheneaiko.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_SAVED =
            "com.dalnetor.jheneaiko.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED =
            "com.dalnetor.jheneaiko.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE =
            "com.dalnetor.jheneaiko.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_STATUS_CHANGE =
            "com.dalnetor.jheneaiko.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ERROR =
            "com.dalnetor.jheneaiko.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED =
            "com.dalnetor.jheneaiko.AudioCache.broadcast.CANCELLED";

    /**
     * Extra keys shared by incoming intents, outgoing broadcasts and intents to the other
     * services. EXTRA_AUDIO_CACHE_FILENAME tags each download request with the cache it was made
     * for, and results are later matched against currentFilename by that tag.
     */
    public static final String EXTRA_FILENAME =
            "com.dalnetor.jheneaiko.extra.FILENAME";
    public static final String EXTRA_FROM_URI =
            "com.dalnetor.jheneaiko.extra.FROM_URI";
    public static final String EXTRA_TO_PATH =
            "com.dalnetor.jheneaiko.extra.TO_PATH";
    public static final String EXTRA_STATUS =
            "com.dalnetor.jheneaiko.extra.STATUS";
    public static final String EXTRA_PROGRESS_BYTES =
            "com.dalnetor.jheneaiko.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES =
            "com.dalnetor.jheneaiko.extra.TOTAL_BYTES";
    public static final String EXTRA_AUTOPLAY =
            "com.dalnetor.jheneaiko.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT =
            "com.dalnetor.jheneaiko.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.dalnetor.jheneaiko.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_ERROR_MESSAGE =
            "com.dalnetor.jheneaiko.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE =
            "com.dalnetor.jheneaiko.extra.FILE";
    public static final String EXTRA_TIMESTAMP =
            "com.dalnetor.jheneaiko.extra.TIMESTAMP";
    public static final String EXTRA_ONLY_IF_CHANGED =
            "com.dalnetor.jheneaiko.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_MERGE_AND_DELETE =
            "com.dalnetor.jheneaiko.extra.MERGE_AND_DELETE";

    /**
     * SharedPreferences file that holds one "notfound_<filename>" flag per cache name;
     * markNotFound writes it and mergeAndDeleteCache reads it.
     */
    private static final String SHARED_PREF = "AudioCacheService";

    /**
     * Name of the cache whose map is in cacheMap, empty until switchCache sets it. Save and load
     * intents without a filename fall back to it, and download requests are tagged with it.
     */
    private String currentFilename = "";
    /**
     * Cache name to load once the running save ends. The saver receiver starts the loader for it
     * on any outcome and clears it, and startLoader clears it when it starts that same name.
     */
    private String pendingFilename = "";
    /**
     * Names of the save and load in flight, empty when none. startSaver and startLoader drop a
     * request whose name equals the one running, and the receivers ignore results for any other
     * name.
     */
    private String savingFilename, loadingFilename;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Set in onCreate and used by every broadcast helper and receiver, so nothing here may
     * broadcast before onCreate has run.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Receives each status change after it has been rebroadcast.
     */
    private AudioCacheManager.StatusListener externalListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URLs with a download started here or reported as downloading. The set is dropped to null
     * when it empties, which is why isPending checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of foreground notifications shown for downloads. When finishDownload brings it to
     * zero, the service saves if needed and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * All three are System.currentTimeMillis values. For example, a change at 1000, a save started
     * at 1500, another change at 1700 and SAVED at 2000 give lastSaveTime 1500, which is below
     * 1700, so the map still counts as unsaved.
     */
    private long lastSaveTime, lastChangeTime, saveStartTime;
    /**
     * Given to every map this service creates or adopts; each deletion the map performs is
     * reported as BROADCAST_DELETED, or as BROADCAST_ERROR with a message naming the file.
     */
    private AudioCacheMap.DeleteListener deleteListener = (url, file, success) -> {
                if (success) {
                    broadcastDeleted(url, file);
                } else {
                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, file));
                }
            };

    /**
     * Built when the service object is constructed, with capacity 1024. onCreate replaces it only
     * if it is null or AudioCacheMap.EMPTY, and still has to attach statusListener.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(
            getDefaultCacheSize(),
            deleteListener
    );

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this same service instance.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, instead of onBind, when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The LocalBroadcastManager must be ready before any receiver below is registered with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The id "audio_cache" must match the
        // channel id used in getNotificationBuilder, or download notifications would have no
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String description = getString(R.string.audio_manager_notification_channel);
            String id = "audio_cache";
            NotificationChannel audioChannel = new NotificationChannel(
                    id,
                    description,
                    NotificationManager.IMPORTANCE_LOW
            );
            // The channel is quiet: hidden on the lock screen, with no badge, lights or vibration,
            // at low importance.
            audioChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioChannel.setShowBadge(false);
            audioChannel.enableLights(false);
            audioChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioChannel);
        }
        // Covers a map that was cleared or left empty before onCreate, so later calls always find
        // a map while the service lives.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(
                    getDefaultCacheSize(),
                    deleteListener
            );
        }
        // Without this listener, status changes would neither mark the map changed nor be
        // rebroadcast.
        cacheMap.statusListener = statusListener;
        // Each receiver is registered once, guarded by its null check. This one takes the five
        // FileDownloader results: downloading, progress, downloaded, cancelled and error.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalnetor.jheneaiko.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dalnetor.jheneaiko.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dalnetor.jheneaiko.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dalnetor.jheneaiko.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dalnetor.jheneaiko.FileDownloader.broadcast.ERROR");
            // An intent matches a filter only if every category on the intent is in the filter, so
            // broadcasts carrying CATEGORY_DEFAULT need this line.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                        downloaderReceiver,
                        filter
                );
            }
        }
        // The saver receiver takes SAVED, CANCELLED and ERROR for the saves started by startSaver.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalnetor.jheneaiko.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dalnetor.jheneaiko.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dalnetor.jheneaiko.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(
                        saverReceiver,
                        filter
                );
                // A fresh registration starts with no save in flight, so no stale name blocks the
                // first save.
                savingFilename = "";
            }
        }
        // The loader receiver takes LOADED, FILE_NOT_FOUND, CANCELLED and ERROR, both for plain
        // loads and for merge-and-delete loads.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalnetor.jheneaiko.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dalnetor.jheneaiko.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dalnetor.jheneaiko.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dalnetor.jheneaiko.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                        loaderReceiver,
                        filter
                );
                // A fresh registration starts with no load in flight, so startLoader accepts any
                // name.
                loadingFilename = "";
            }
        }
        // The updater receiver takes the results of startUpdater for downloads that belonged to a
        // cache other than the current one.
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.dalnetor.jheneaiko.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.dalnetor.jheneaiko.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.dalnetor.jheneaiko.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(
                        updaterReceiver,
                        updaterFilter
                );
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save. Results that arrive after this
        // point, including that save's own SAVED, are no longer handled here.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a save of the current map under currentFilename only if something changed since
        // the last finished save began.
        saveIfChanged();
        // The listeners are detached because the map may stay in the static table after this
        // service is gone, and they would otherwise call into it.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // From here on, the accessors return their fallbacks: false, "" or CacheItem.empty().
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action; an action not listed here falls through and does
        // nothing.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // An empty filename falls back to currentFilename; if both are empty, startSaver
            // ignores the request.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With EXTRA_ONLY_IF_CHANGED set, the save runs only when lastChangeTime is strictly
            // greater than lastSaveTime; without it, the save always runs.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Uses the same filename fallback as the save branch.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // startLoader skips an empty name and a name that is already loading.
            startLoader(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // OVERWRITE also makes the downloader replace an existing file.
            downloadItem(
                    intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra("com.dalnetor.jheneaiko.extra.OVERWRITE", false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT)
            );
        } else if (action.equals(ACTION_DELETE)) {
            // The boolean result of deleteItem is not used on this path; outcomes reach callers
            // only as broadcasts.
            deleteItem(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // START_NOT_STICKY: if the process is killed, Android does not recreate the service just
        // to redeliver a null intent.
        return START_NOT_STICKY;
    }

    /**
     * The loader's outcome comes back to AudioCacheLoaderReceiver. loadingFilename is set before
     * the service starts so that the result can be matched, and a matching pendingFilename is
     * cleared because its wait is over.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0
                && !filename.equals(this.loadingFilename)) {
            Intent loaderIntent = new Intent(
                    this,
                    AudioCacheLoader.class
            );
            loaderIntent.putExtra(EXTRA_FILENAME, filename);
            this.loadingFilename = filename;
            startService(loaderIntent);
            if (filename.equals(this.pendingFilename)) {
                this.pendingFilename = "";
            }
        }
    }

    /**
     * Capacity given to every new AudioCacheMap here.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Does nothing for an empty name, a null map, or a name already being saved.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0
                && cacheMap != null
                && !filename.equals(this.savingFilename)) {
            Intent saverIntent = new Intent(
                    this,
                    AudioCacheSaver.class
            );
            // The intent carries only the filename; the map object itself is published in the
            // static table under that name.
            putCacheMap(filename, cacheMap);
            saverIntent.putExtra(EXTRA_FILENAME, filename);
            this.savingFilename = filename;
            // Recorded so that markSaved can count the save from its start, not its end.
            this.saveStartTime = System.currentTimeMillis();
            // The saver is started as a foreground service through ContextCompat, which uses
            // startForegroundService from Android O and plain startService before it.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * When currentFilename is empty, startSaver ignores the request, so a map with no name is
     * never saved from here.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Equal times count as saved; both start at 0, so a map with no changes has nothing to save.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private void markSaved() {
        // Changes made while the save ran are not in it, so the save counts from its start.
        lastSaveTime = saveStartTime;
    }

    /**
     * Called for every status change and after each applied load or merge.
     */
    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Registered in onCreate and cleared in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Sent for downloads of the current map, and also when AudioCacheUpdater reports a download it
     * recorded for another cache.
     */
    final void broadcastDownloaded(String url, String downloadedPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, url);
        broadcastIntent.putExtra(EXTRA_TO_PATH, downloadedPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent both by the map's delete listener and by deleteItem once its file is removed.
     */
    final void broadcastDeleted(String url, String deletedPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, url);
        broadcastIntent.putExtra(EXTRA_TO_PATH, deletedPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent by downloadItem when the map already has the file and it exists on disk, in place of
     * starting a download.
     */
    private void broadcastAlreadyInCache(String url, String cachedPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, url);
        broadcastIntent.putExtra(EXTRA_TO_PATH, cachedPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent after a plain load is applied to the current cache, or after a merge-and-delete
     * completes.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent when the loader or saver reports that its work for the in-flight name was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries an empty EXTRA_FILE and no message, so listeners cannot tell which item failed. It
     * is used for loader and saver failures and for download errors that came without a message.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * EXTRA_FILE holds the URL here, not a path.
     */
    final void broadcastErrorMessage(String url, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastIntent.putExtra(EXTRA_FILE, url);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Gets the last segment of a file path.
     *
     * @param filePath the file path
     * @return the file name, or an empty string for a null path
     */
    static String getFileName(String filePath) {
        if (filePath == null) {
            return "";
        }
        // A backslash is searched only when there is no forward slash. So "a/b\c.mp3" gives
        // "b\c.mp3", "C:\x\y.mp3" gives "y.mp3", "song.mp3" is returned as is, and "dir/" gives
        // "".
        int lastSlash = filePath.lastIndexOf('/');
        if (lastSlash < 0) {
            lastSlash = filePath.lastIndexOf('\\');
        }
        return (lastSlash >= 0) ? filePath.substring(lastSlash + 1) : filePath;
    }

    /**
     * Passes a download that finished for a cache other than the current one to AudioCacheUpdater,
     * whose result is handled by AudioCacheUpdaterReceiver. It does nothing if the filename, URL
     * or path is empty, so untagged downloads are never recorded this way.
     */
    private void startUpdater(String filename, String url, String path, Intent autoplayIntent) {
        if (filename == null || filename.isEmpty() || url == null || url.isEmpty()
                || path == null || path.isEmpty()) {
            return;
        }
        Intent updaterIntent = new Intent(
                "com.dalnetor.jheneaiko.AudioCacheUpdater.action.SET_DOWNLOADED",
                null,
                getApplicationContext(),
                AudioCacheUpdater.class
        );
        // The downloader's extras, such as the autoplay flag and PendingIntent, are copied first.
        // The keys set below are then written over any copied keys with the same names.
        if (autoplayIntent != null) {
            updaterIntent.putExtras(autoplayIntent.getExtras());
        }
        // The target cache name goes in EXTRA_AUDIO_CACHE_FILENAME, while the URL and path use the
        // updater's own KEY and PATH extras.
        updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
        updaterIntent.putExtra("com.dalnetor.jheneaiko.extra.KEY", url);
        updaterIntent.putExtra("com.dalnetor.jheneaiko.extra.PATH", path);
        // Started as a foreground service, through ContextCompat as in startSaver.
        ContextCompat.startForegroundService(this, updaterIntent);
    }

    private void showForegroundNotification(Notification notification) {
        // Each shown foreground notification adds one active download. finishDownload takes one
        // away, and the notification id is shared, so only one notification is shown. It is shown
        // only once a download is started.
        activeDownloads++;
        // Every call uses the same id, so each call replaces the shown notification rather than
        // adding one. Progress updates in FileDownloaderReceiver post under this id as well.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Built once and reused, so later updates change the same builder; the channel id
     * "audio_cache" matches the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache"
            )
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created lazily; adding a URL already present changes nothing.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * The set is dropped to null once its last URL is removed.
     */
    private void removePendingDownload(String url) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(url);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * False for a null URL or when nothing is pending.
     */
    final boolean isPending(String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * Two downloads started give a count of 2. The first finish brings it to 1, and the service
     * stays in the foreground. The second finish brings it to 0, which saves if changed and
     * removes the notification. Finishes for downloads never counted here are clamped back to 0.
     */
    private void finishDownload() {
        activeDownloads--;
        // The map is saved only once all active downloads are done, not after each one.
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean download(String url) {
        return downloadItem(url, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, already cached with its file on disk, or a
     * download was started. Returns false with no map, an empty URL, or when offline; when
     * offline, the map is left unchanged.
     */
    public final boolean downloadItem(
            String url,
            boolean overwrite,
            boolean autoplay,
            PendingIntent autoplayIntent
    ) {
        // Checked first, so a repeated request for a URL in flight returns true without a second
        // download, even with overwrite set.
        if (isPending(url)) {
            return true;
        }
        // The map is null only after onDestroy.
        if (cacheMap == null || url == null || url.length() <= 0) {
            return false;
        }
        // An entry whose file is missing from disk falls through and is downloaded again.
        if (!overwrite && cacheMap.hasFile(url)) {
            // Get the cached File path
            String cachePath = cacheMap.getFilePath(url);
            // Check whether the file really exists in the file system
            if ((new File(cachePath).exists())) {
                // Setting READY fires the status listener, which marks the map changed.
                cacheMap.setStatus(url, CacheItem.Status.READY);
                broadcastAlreadyInCache(url, cachePath);
                return true;
            }
            // (Something is wrong here: try downloading the file again)
        }
        // Run only if online
        return (NetworkUtils.isOnline() && downloadOnlineItem(url, overwrite, autoplay, autoplayIntent));
    }

    /**
     * Records the URL as QUEUED and gives it a fresh file path in the map before FileDownloader
     * starts. That way the destination the downloader writes to is the one the map holds.
     */
    private boolean downloadOnlineItem(
            String url,
            boolean overwrite,
            boolean autoplay,
            PendingIntent autoplayIntent
    ) {
        // Mark the item as queued
        cacheMap.setStatus(url, CacheItem.Status.QUEUED);
        // Init the destination path
        File cacheDirectory = new File(cacheMap.getDirectory());
        // The result of mkdirs is not checked; it returns false both on failure and when the
        // directory already exists.
        cacheDirectory.mkdirs();
        // createFilePath only computes a path; setFilePath stores it in the map.
        String filePath = cacheMap.createFilePath(url);
        cacheMap.setFilePath(url, filePath);
        // Use a service to download the file
        Intent downloaderIntent = new Intent(
                this,
                FileDownloader.class
        );
        downloaderIntent.putExtra(EXTRA_FROM_URI, url);
        downloaderIntent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(url));
        downloaderIntent.putExtra("com.dalnetor.jheneaiko.extra.ACCEPT_HEADER", "audio/*");
        downloaderIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // Tags the request with the current cache name. FileDownloaderReceiver compares this tag
        // with currentFilename to tell whether the result belongs to the map now in use.
        downloaderIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
        // Each request gets its own timestamp.
        downloaderIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloaderIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        downloaderIntent.putExtra("com.dalnetor.jheneaiko.extra.OVERWRITE", overwrite);
        // The downloader is told to refuse text/html responses, so that an HTML page is not saved
        // as audio.
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        downloaderIntent.putStringArrayListExtra("com.dalnetor.jheneaiko.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        // The downloader is started as a plain service, and this service then goes into the
        // foreground itself.
        startService(downloaderIntent);
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Shows the shared notification with empty text and adds one to activeDownloads. The
        // matching finishDownload comes from a downloaded, cancelled or error result.
        showForegroundNotification(notification);
        // The URL is added after the request has started, and the DOWNLOADING result adds it again
        // harmlessly.
        addPendingDownload(url);
        return true;
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled; any other status, or an unknown URL, is
     * ignored. The outcome arrives later as a FileDownloader CANCELLED broadcast.
     */
    public final void cancelDownload(String url) {
        if (cacheMap == null || url == null || url.length() <= 0) {
            return;
        }
        // Check the previous status
        CacheItem.Status status = cacheMap.getStatus(url);
        // The CANCEL request carries the URL, a fresh timestamp and the current cache name, the
        // same tag used on download requests.
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            // Abort the current download
            Intent downloaderIntent = new Intent(
                    "com.dalnetor.jheneaiko.FileDownloader.action.CANCEL",
                    null,
                    getApplicationContext(),
                    FileDownloader.class
            );
            downloaderIntent.putExtra(EXTRA_FROM_URI, url);
            downloaderIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            downloaderIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
            startService(downloaderIntent);
        }
    }

    /**
     * Returns false with no map, an empty URL, or no file recorded for the URL. Otherwise it
     * returns true at once, before any deletion on disk, because FileDeleter runs asynchronously
     * and reports later.
     */
    public final boolean deleteItem(String url) {
        if (cacheMap == null || url == null || url.length() <= 0) {
            return false;
        }
        // hasFile gates the rest, so an entry without a file is not touched.
        if (!cacheMap.hasFile(url)) {
            return false;
        }
        String path = cacheMap.getFilePath(url);
        // A recorded but empty path still returns true, with nothing changed.
        if (path != null && path.length() > 0) {
            // On success, the entry is kept but marked not downloaded and READY, then
            // BROADCAST_DELETED is sent. On failure, an error with the path is sent.
            if ((new File(path)).exists()) {
                (new FileDeleter(success -> {
                    if (success) {
                        cacheMap.setDownloaded(url, false);
                        cacheMap.setStatus(url, CacheItem.Status.READY);
                        broadcastDeleted(url, path);
                    } else {
                        broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                    }
                })).execute(path);
            } else {
                // When the file is already gone, the map is updated at once and no broadcast is
                // sent.
                cacheMap.setDownloaded(url, false);
                cacheMap.setStatus(url, CacheItem.Status.READY);
            }
        }
        return true;
    }

    /**
     * Each accessor below reads the current map and returns false, "" or CacheItem.empty() once
     * the map is null after onDestroy.
     */
    public final boolean containsItem(String url) {
        return cacheMap != null ? cacheMap.contains(url) : false;
    }

    public final boolean hasCachedFile(String url) {
        return cacheMap != null ? cacheMap.hasFile(url) : false;
    }

    public final String getFilePath(String url) {
        return cacheMap != null ? cacheMap.getFilePath(url) : "";
    }

    public final CacheItem getItem(String url) {
        return cacheMap != null ? cacheMap.getItem(url) : CacheItem.empty();
    }

    public final String getItemTempPath(String url) {
        return cacheMap != null ? cacheMap.getTempPath(url) : "";
    }

    /**
     * Each setter below is silently dropped when there is no map. Status changes still pass
     * through the map's statusListener.
     */
    public final void setItemStatus(String url, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemProgressAndStatus(String key, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key, progress, status);
        }
    }

    public final void setItemDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * Returns "" once the map is gone after onDestroy.
     */
    public final String getCacheDirectory() {
        return (cacheMap != null) ? cacheMap.getDirectory() : "";
    }

    /**
     * Static table from cache filename to map, shared by every instance and kept after this
     * service is destroyed. It is a ConcurrentHashMap created on first put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * An empty filename is ignored, and a null map removes that name's entry.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }
        // A new map for an existing name replaces the old one.
        if (cacheMap != null) {
            cacheMaps.put(filename, cacheMap);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Makes the map for filename current. For example, with map A current and no map yet for "b",
     * a new map B becomes current at once, has A merged in only when preserveCacheMap is set, is
     * published under "b", and "b" is loaded.
     */
    private void setCurrentCache(String filename, boolean preserveCacheMap) {
        // Check whether a cacheMap for the requested filename exists
        AudioCacheMap previousCacheMap = getCacheMap(filename);
        // With no map in memory, a new map becomes current at once and the loader fills it. It
        // starts empty, or with the current map's entries when preserveCacheMap is set.
        if (previousCacheMap == null) {
            // No previous cacheMap, so create and start the loader
            AudioCacheMap newCacheMap = new AudioCacheMap(
                    getDefaultCacheSize(),
                    deleteListener
            );
            // Merging copies the old map's entries into the new one; the old map itself is not
            // changed.
            if (preserveCacheMap && this.cacheMap != null) {
                newCacheMap.merge(this.cacheMap);
            }
            // The listener is set here because a newly built map has none.
            this.cacheMap = newCacheMap;
            this.cacheMap.statusListener = statusListener;
            // The map is published before the loader starts.
            putCacheMap(filename, this.cacheMap);
            // startLoader skips a name that is already loading.
            startLoader(filename);
        } else {
            // Work with the previous cacheMap
            previousCacheMap.deleteListener = deleteListener;
            // A map adopted from the table may have been made while another service instance ran,
            // or detached in onDestroy, so both listeners are set again.
            previousCacheMap.statusListener = statusListener;
            // The merge is skipped when the table already holds the current map, since that would
            // merge a map into itself.
            if (preserveCacheMap && this.cacheMap != null
                    && previousCacheMap != this.cacheMap) {
                    previousCacheMap.merge(this.cacheMap);
            }
            // When a load finishes and this is called again with the same name, a loaded map that
            // differs from cacheMap gets the entries gathered meanwhile merged in and becomes
            // current.
            this.cacheMap = previousCacheMap;
        }
        // currentFilename is changed last; download results tagged with the new name count as
        // inbound only from here on.
        this.currentFilename = filename;
    }

    /**
     * Returns null for an empty name, before any put, or for an unknown name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return (filename != null && filename.length() > 0
                && cacheMaps != null) ? cacheMaps.get(filename) : null;
    }

    /**
     * Switching to the current name is ignored. On the first switch, when no name is set yet,
     * entries gathered so far carry over into the new cache.
     */
    public final void switchCache(String filename) {
        if (filename.length() <= 0) {
            return; // ignore
        }
        if (cacheMap != null) {
            if (filename.equals(currentFilename)) {
                return; // ignore
            }
            // With a named cache already current, its map is published and saved, then the new
            // cache starts without the old entries.
            if (currentFilename != null && currentFilename.length() > 0) {
                // Save the previous cache asynchronously
                putCacheMap(currentFilename, cacheMap);
                // saveCache reads this.cacheMap before setCurrentCache replaces it, so the save
                // works on the old map object published above.
                saveCache(currentFilename);
                // Do NOT wait to setCurrentCache() until the previous cache is saved
            } else {
                setCurrentCache(filename, true);
                return;
            }
        }
        // Reached with a named cache already current, or with no map at all.
        setCurrentCache(filename, false);
    }

    /**
     * Loads another cache so that it can be merged into the current one and then removed. Names
     * flagged as not found, and the current name, are skipped. The result comes back as LOADED
     * with EXTRA_MERGE_AND_DELETE and is finished by completeMerge.
     */
    public final void mergeAndDeleteCache(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
                if (prefs != null) {
                    // The flag is written by markNotFound after a merge or a missing file, so each
                    // name is merged at most once.
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            // loadingFilename is not set here, so this load neither blocks nor matches the
            // plain-load bookkeeping.
            if (!notFound) {
                if (!filename.equals(currentFilename)) {
                    // Load and merge asynchronously
                    Intent loaderIntent = new Intent(
                            this,
                            AudioCacheLoader.class
                    );
                    loaderIntent.putExtra(EXTRA_FILENAME, filename);
                    // The flag travels with the loader's result and tells the loader receiver to
                    // take the merge path.
                    loaderIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                    startService(loaderIntent);
                }
            }
        }
    }

    /**
     * Stores a lasting flag for the name. apply() writes it asynchronously, but later reads
     * through the same SharedPreferences object see it at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * For example, with "b" current and map B in use, merging "a" takes A from the table, merges
     * B's entries into it, and makes it current under "b". The file "a" is then deleted, flagged
     * and removed from the table. Returns false for an empty name, the current name, or a name
     * with no loaded map.
     */
    final boolean completeMerge(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(currentFilename)) {
            return false;
        }
        AudioCacheMap newCacheMap = getCacheMap(filename);
        if (newCacheMap != null) {
            if (newCacheMap != null) {
                newCacheMap.deleteListener = deleteListener;
                newCacheMap.statusListener = statusListener;
                if (newCacheMap != cacheMap && cacheMap != null) {
                    newCacheMap.merge(cacheMap);
                }
                cacheMap = newCacheMap;
                // The merged map is stored under the current name, so saves of currentFilename now
                // write the merged entries.
                putCacheMap(currentFilename, cacheMap);
            }
            // getFileStreamPath resolves the name inside the app's private files directory.
            File cacheFile = getFileStreamPath(filename);
            String cacheFilePath = cacheFile.getAbsolutePath();
            // The old cache file is deleted only if it exists.
            if (cacheFile.exists()) {
                (new FileDeleter(success -> {
                    // The result is not used
                })).execute(cacheFilePath);
            }
            // Mark this filename as not found
            markNotFound(this, filename);
            // Removing the entry lets the merged-away map be freed and stops getCacheMap from
            // returning it.
            if (filename != null && filename.length() > 0) {
                if (cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
            }
            // True tells the loader receiver to mark the map changed and send BROADCAST_LOADED.
            return true;
        }
        return false;
    }

    /**
     * Attached to every map that becomes current. Each change marks the map changed, is sent as
     * STATUS_CHANGE with the enum's name() and the URL, and is then forwarded.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String url, CacheItem.Status status) {
            // Stamped before anything else, so a later save is triggered even if a listener
            // throws.
            markChanged();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Listeners receive the status as its enum name, not its ordinal.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILE, url);
            localBroadcastManager.sendBroadcast(broadcastIntent);
            // Forward to external listener, if any
            if (externalListener != null) {
                externalListener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * Handles AudioCacheUpdater results. SAVED optionally fires autoplay, always sends
     * BROADCAST_DOWNLOADED, and ends the download if the key is pending. CANCELLED and ERROR only
     * end a pending download, with no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A SAVED result with no key is dropped entirely, including its autoplay.
            if ("com.dalnetor.jheneaiko.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dalnetor.jheneaiko.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.dalnetor.jheneaiko.extra.PATH");
                // Auto-play
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                // The autoplay extras here are the ones startUpdater copied from the downloader's
                // result.
                if (autoplay) {
                    PendingIntent autoplayIntent =
                            intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (autoplayIntent != null) {
                        // CanceledException means the PendingIntent can no longer be sent; it is
                        // swallowed so that the broadcast and the count update still run.
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // Only a pending key lowers activeDownloads, which keeps the count in step with
                // the notifications shown.
                if (isPending(key)) {
                    removePendingDownload(key);
                    broadcastDownloaded(key, path);
                    finishDownload();
                } else {
                    // Not pending here; still broadcast the download
                    broadcastDownloaded(key, path);
                }
            } else if ("com.dalnetor.jheneaiko.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A key that is not pending is ignored.
                String key = intent.getStringExtra("com.dalnetor.jheneaiko.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePendingDownload(key);
                    finishDownload();
                }
            } else if ("com.dalnetor.jheneaiko.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Handled the same way as CANCELLED.
                String key = intent.getStringExtra("com.dalnetor.jheneaiko.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePendingDownload(key);
                    finishDownload();
                }
            }
        }

    };

    /**
     * Handles AudioCacheLoader results. Plain loads are matched by name against currentFilename or
     * loadingFilename. Merge-and-delete loads go to completeMerge, or set the not-found flag.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A LOADED result without a filename is dropped.
            if ("com.dalnetor.jheneaiko.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                boolean mergeAndDelete = intent.getBooleanExtra(
                        EXTRA_MERGE_AND_DELETE,
                        false
                );
                // On this path, the map is marked changed and the load broadcast sent only when
                // the merge actually happened.
                if (mergeAndDelete) {
                    if (completeMerge(filename)) {
                        markChanged();
                        broadcastLoaded(filename);
                    }
                } else {
                    // A load that finishes after the app has switched to another cache is not
                    // applied.
                    if (filename.equals(currentFilename)) {
                        setCurrentCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        // The load counts as a change, so the combined map is saved later.
                        markChanged();
                        broadcastLoaded(filename);
                        // Clearing the name lets the same cache be loaded again.
                        loadingFilename = "";
                    }
                }
            } else if ("com.dalnetor.jheneaiko.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancel for any name other than the one loading is ignored.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.dalnetor.jheneaiko.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // Both the merge and the plain path handle a missing file here.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A cache file missing during a merge is flagged, so mergeAndDeleteCache will not
                // try that name again.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // The cache doesn't exist yet
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.dalnetor.jheneaiko.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors during a merge-and-delete load are ignored and leave no flag, so the
                // merge can be retried.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A plain-load error is reported, as an error without a message, only for the name
                // being loaded.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
        
    };

    /**
     * Handles AudioCacheSaver results for the name in savingFilename only. Each outcome clears
     * that name and starts any load that was waiting for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A SAVED result for any other name is ignored.
            if ("com.dalnetor.jheneaiko.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Only SAVED moves lastSaveTime, so after a cancel or an error the map still
                    // counts as unsaved.
                    markSaved();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFilename = "";
                    // The waiting load starts only after the save has finished.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.dalnetor.jheneaiko.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save still releases savingFilename and starts any waiting load.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.dalnetor.jheneaiko.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save is reported without a message and likewise starts any waiting
                // load.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }

    };

    /**
     * Handles FileDownloader results. A result is inbound when its EXTRA_AUDIO_CACHE_FILENAME
     * equals currentFilename. Other results still update the current map when it holds the URL,
     * and finished downloads are handed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean caseInbound = false;
            // Requests made before any cache name was set carry an empty tag, which matches an
            // empty currentFilename.
            String cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            if (cacheFilename != null && cacheFilename.equals(currentFilename)) {
                caseInbound = true;
            }
            // The DOWNLOADING result adds no notification or count; only downloadOnlineItem does
            // that.
            if ("com.dalnetor.jheneaiko.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 &&
                        (caseInbound || cacheMap.contains(url))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                    // Adding the URL here also tracks downloads that were started outside this
                    // service.
                    addPendingDownload(url);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FROM_URI, url);
                    broadcastIntent.putExtra(EXTRA_TO_PATH, path);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            // A downloaded result without a URL is dropped, including its autoplay and any updater
            // call.
            if ("com.dalnetor.jheneaiko.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url == null || url.length() <= 0) {
                    return;
                }
                // The map is marked downloaded before the status changes, so listeners reacting to
                // DOWNLOADED see the flag set.
                if (caseInbound || cacheMap.contains(url)) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // Results for other caches also land here when the current map shares the URL.
                    cacheMap.setDownloaded(url, true);
                    cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);
                    // Auto-play
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Read before removePendingDownload, which would make isPending false. An
                    // inbound result counts even if it is no longer pending.
                    boolean isDownloadingRequest = caseInbound || isPending(url);
                    removePendingDownload(url);
                    broadcastDownloaded(url, path);
                    if (isDownloadingRequest) {
                        finishDownload();
                    }
                }
                // Every result not tagged with the current name, even one already applied above,
                // is handed to the updater so its own cache records the file. startUpdater drops
                // it when the tag is empty.
                if (!caseInbound) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // The whole result intent is passed along, so its autoplay extras are copied
                    // to the updater.
                    startUpdater(cacheFilename, url, path, intent);
                }
            } else if ("com.dalnetor.jheneaiko.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url == null || url.length() <= 0) {
                    return;
                }
                // A progress update only refreshes the notification; it does not touch the map's
                // progress.
                if (caseInbound || cacheMap.contains(url)) {
                    final long progressBytes = intent.getLongExtra(
                            EXTRA_PROGRESS_BYTES,
                            0
                    );
                    // setProgress takes ints, so the byte counts are narrowed with casts. For
                    // example, 512000 of 2048000 bytes shows a quarter-full bar, while a missing
                    // total leaves both at 0 and setProgress(0, 0, false) shows no bar.
                    final long totalBytes = intent.getLongExtra(
                            EXTRA_TOTAL_BYTES,
                            0
                    );
                    final String destinationPath = intent.getStringExtra(EXTRA_TO_PATH);
                    String title = "";
                    if (destinationPath != null) {
                        title = AudioCacheService.getFileName(destinationPath);
                    }
                    // The title is the last segment of the destination path, or "" when there is
                    // none.
                    Notification notification = getNotificationBuilder()
                            .setContentText(title)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Posting under the same id updates the foreground notification in place.
                    notificationManager.notify(
                            R.id.audio_download_notification,
                            notification
                    );
                }
            } else if ("com.dalnetor.jheneaiko.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    // Marking CANCELLED fires the status listener, so the change is broadcast and
                    // later saved.
                    if (caseInbound || cacheMap.contains(url)) {
                        cacheMap.setStatus(url, CacheItem.Status.CANCELLED);
                    }
                    // Inbound results lower the count even when the URL is no longer pending, and
                    // a pending URL is ended even when the current map no longer has it.
                    if (caseInbound || isPending(url)) {
                        removePendingDownload(url);
                        finishDownload();
                    }
                }
            } else if ("com.dalnetor.jheneaiko.FileDownloader.broadcast.ERROR".equals(action)) {
                // Error results follow the same URL checks as cancelled ones.
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (caseInbound || cacheMap.contains(url)) {
                        cacheMap.setStatus(url, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // Without a message, the generic error is sent with an empty EXTRA_FILE;
                        // with one, the URL and message are sent.
                        if (errorMessage == null || errorMessage.length() <= 0) {
                            broadcastError();
                        } else {
                            broadcastErrorMessage(url, errorMessage);
                        }
                    }
                    if (caseInbound || isPending(url)) {
                        removePendingDownload(url);
                        finishDownload();
                    }
                }
            }
        }

    };

}
