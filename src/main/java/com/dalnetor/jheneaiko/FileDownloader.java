/*
 * Downloads one URL per queued intent on the IntentService worker thread, saves it to a given file
 * or directory, and reports each stage through local broadcasts that carry the caller's extras.
 * onHandleIntent reads the extras, and downloadFile holds a Wi-Fi lock while Downloader runs with
 * a ProgressListener. A cancel arrives in onStartCommand on the main thread and reaches the
 * download through volatile flags on the service and on the current listener.
 */
package com.dalnetor.jheneaiko;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * Turns Downloader progress callbacks into progress broadcasts for one download and carries
	 * that download's cancel flag.
	 */
	final class ProgressListener implements Downloader.ProgressCallback {
		ProgressListener(String fromUri, Intent sourceIntent) {
			this.fromUri = fromUri;
			this.sourceIntent = sourceIntent;
		}

		@Override
		public final int getBufferSize() {
			// Buffer is 5% of the total size but at least 2 MB: for 100 MB it is 5 MB, and for 10
			// MB, or before setTotalBytes is called, it is 2 MB.
			return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		/**
		 * Called on each progress step; it broadcasts only while not cancelled and returns the
		 * flag so the caller can see a cancel.
		 */
		@Override
		public final boolean onProgress(long progressBytes) {
			if (!cancelled)
				broadcastProgress(fromUri, progressBytes, totalBytes, sourceIntent);

			return cancelled;
		}

		private long totalBytes;
		private String fromUri;
		private Intent sourceIntent;
		volatile boolean cancelled;
	}

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the target file, or null when the URI or path is missing or the download throws an
	 * IOException; an existing file with overwrite false is returned untouched, and onHandleIntent
	 * then reports it as downloaded.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
		File destFile = null;
		if (fromUri != null && toPath != null) {
			destFile = new File(toPath);
			// A directory target gets a file name guessed from the URI; if that name is null, the
			// IllegalArgumentException is not caught in this method.
			if (destFile.isDirectory()) {
				String fileName = URLUtil.guessFileName(fromUri, null, null);
				if (fileName == null)
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

				destFile = new File(destFile, fileName);
			}

			if (overwrite || !destFile.exists()) {
				WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-" + FileDownloader.class.getSimpleName());
				try {
					if (wifiLock != null) {
						// Not reference counted, so the single release in finally frees the lock;
						// an unsupported acquire is only logged and the download still runs.
						wifiLock.setReferenceCounted(false);
						try {
							wifiLock.acquire();
						} catch (UnsupportedOperationException e) {
							e.printStackTrace();
						}
					}

					String toFile = destFile.getAbsolutePath();
					broadcastDownloading(fromUri, toFile, sourceIntent);

					// Kept in a field so a cancel from onStartCommand or onDestroy can reach the
					// running download; it gets its own copy of the source intent.
					progressListener = new ProgressListener(fromUri, new Intent(sourceIntent));
					Downloader.download(fromUri, destFile, acceptHeader, unacceptableMimeTypes, progressListener);
				} catch (IOException e) {
					e.printStackTrace();
					broadcastError(fromUri, e.getMessage(), sourceIntent);
					destFile = null;
				} finally {
					if (wifiLock != null && wifiLock.isHeld())
						wifiLock.release();
				}
			}
		}
		return destFile;
	}

	private void broadcastDownloading(String fromUri, String toFile, Intent sourceIntent) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_DOWNLOADING);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Source extras are copied first, so the service's own extras below replace caller extras
		// with the same keys; the other broadcast helpers do the same.
		if (sourceIntent != null && sourceIntent.getExtras() != null)
			broadcast.putExtras(sourceIntent.getExtras());
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_TO_PATH, toFile);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent sourceIntent) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_PROGRESS);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null && sourceIntent.getExtras() != null)
			broadcast.putExtras(sourceIntent.getExtras());
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastDownloaded(String fromUri, String toFile, Intent sourceIntent) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_DOWNLOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null && sourceIntent.getExtras() != null)
			broadcast.putExtras(sourceIntent.getExtras());
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_TO_PATH, toFile);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastCancelled(String fromUri, Intent sourceIntent) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null && sourceIntent.getExtras() != null)
			broadcast.putExtras(sourceIntent.getExtras());
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(broadcast);
	}

	@SuppressWarnings("SameParameterValue")
	private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null && sourceIntent.getExtras() != null)
			broadcast.putExtras(sourceIntent.getExtras());
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so it must be set before any intent is
		// handled; local broadcasts reach only receivers in this process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Setting the listener's flag too makes a running download stop broadcasting progress and
		// report the cancel on its next step.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A CANCEL was handled in onStartCommand; IntentService queues it here too.
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		downloadUrl = intent.getStringExtra(EXTRA_FROM_URI);
		// A missing timestamp reads as 0, which makes any cancel pass the timestamp check in
		// onStartCommand.
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Without this extra, an existing file is replaced.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		// The URI and the path are both required; the error broadcast carries a null URI when the
		// URI is the missing one.
		if (downloadUrl == null || toPath == null) {
			broadcastError(downloadUrl, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File destFile = downloadFile(downloadUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// A cancel takes priority over a result, so a cancelled download is never reported as
		// downloaded.
		if (cancelled)
			broadcastCancelled(downloadUrl, intent);
		else if (destFile != null)
			broadcastDownloaded(downloadUrl, destFile.getAbsolutePath(), intent);
	}

	/**
	 * Runs on the main thread before the intent is queued, which lets a cancel reach a download
	 * already running in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				// if the URI is specified, it must match the current download and a given timestamp must not be older than the current one
				// if the URI is not specified, then just cancel
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// Example: with a running download stamped 1000, a cancel stamped 900 is ignored,
				// while 1000, 1200 or 0 pass; a download stamped 0 accepts any cancel.
				boolean tsOk = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
				// A cancel without a URI stops whatever is running; a non-empty URI must equal the
				// current downloadUrl, so it does nothing before the first download starts.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(downloadUrl) && tsOk)) {
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;

					broadcastCancelled(downloadUrl, intent);
					stopSelf();
				}
			}
		}
		// Every intent, cancels included, still goes to the superclass, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Volatile because onHandleIntent on the worker thread and onStartCommand on the main thread
	 * both touch these fields.
	 */
	private volatile boolean cancelled;
	private volatile long timestamp;
	private volatile String downloadUrl;
	LocalBroadcastManager broadcastManager;
	ProgressListener progressListener;

	private static final String ACTION_BROADCAST_DOWNLOADING = "com.dalnetor.jheneaiko.FileDownloader.broadcast.DOWNLOADING";
	private static final String ACTION_BROADCAST_DOWNLOADED = "com.dalnetor.jheneaiko.FileDownloader.broadcast.DOWNLOADED";
	private static final String ACTION_BROADCAST_CANCELLED = "com.dalnetor.jheneaiko.FileDownloader.broadcast.CANCELLED";
	private static final String ACTION_BROADCAST_ERROR = "com.dalnetor.jheneaiko.FileDownloader.broadcast.ERROR";
	private static final String ACTION_BROADCAST_PROGRESS = "com.dalnetor.jheneaiko.FileDownloader.broadcast.PROGRESS";

	private static final String ACTION_CANCEL = "com.dalnetor.jheneaiko.FileDownloader.action.CANCEL";

	private static final String EXTRA_FROM_URI = "com.dalnetor.jheneaiko.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.dalnetor.jheneaiko.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.dalnetor.jheneaiko.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dalnetor.jheneaiko.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_OVERWRITE = "com.dalnetor.jheneaiko.extra.OVERWRITE";
	private static final String EXTRA_TIMESTAMP = "com.dalnetor.jheneaiko.extra.TIMESTAMP";
	private static final String EXTRA_ERROR_MESSAGE = "com.dalnetor.jheneaiko.extra.ERROR_MESSAGE";
	private static final String EXTRA_PROGRESS_BYTES = "com.dalnetor.jheneaiko.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.dalnetor.jheneaiko.extra.TOTAL_BYTES";
}
