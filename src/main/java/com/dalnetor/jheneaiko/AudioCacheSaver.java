package com.dalnetor.jheneaiko;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache map AudioCacheService.getCacheMap(EXTRA_FILENAME) to that file in the app's
 * files dir and broadcasts SAVED, or ERROR, with the request's extras. Started as a foreground
 * service, it stays in the foreground while it writes.
 */
public class AudioCacheSaver extends IntentService {
	static final String BROADCAST_SAVED = "com.dalnetor.jheneaiko.AudioCacheSaver.broadcast.SAVED";
	static final String BROADCAST_ERROR = "com.dalnetor.jheneaiko.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The service stays in the foreground until the file is written, so the process is kept
		// while it writes.
		startForeground(R.id.audio_cache_saver_notification, notification(this));
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		// A null map is not written: save gives false and ERROR is broadcast.
		boolean saved = save(this, filename, AudioCacheService.getCacheMap(filename));
		// true also removes the notification.
		stopForeground(true);
		broadcast(this, saved ? BROADCAST_SAVED : BROADCAST_ERROR, intent);
	}

	/** Writes the map to the file in the app's files dir; false when there is no map or it failed. */
	static boolean save(Context context, String filename, AudioCacheMap cacheMap) {
		if (cacheMap == null) {
			return false;
		}
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(context.getFileStreamPath(filename)))) {
			out.writeObject(cacheMap);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** The notification the cache's helper services show on the "audio_cache" channel. */
	static Notification notification(Context context) {
		// On Android 8 and later, the "audio_cache" channel must exist for this notification to
		// show.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving_audio_cache))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}

	/** Sends a local broadcast with the request's extras. */
	static void broadcast(Context context, String action, Intent request) {
		Intent broadcast = new Intent(action);
		// With this category set, only receivers whose filter lists CATEGORY_DEFAULT match.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// All the request's extras go along, so receivers can match the result to their request.
		broadcast.putExtras(request);
		// A local broadcast reaches only receivers within this app's process.
		LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
	}
}
