/*
 * Runs AudioCacheService under Robolectric against a local HTTP server and checks the broadcasts,
 * item states, foreground state and cache files that its downloads, cache switches, saves, loads,
 * merges and deletes produce. Each test binds to a freshly created service. The helper services it
 * starts (downloader, loader, saver, updater) do not run by themselves: a test pops each one from
 * the application's started-service queue and drives it with startNext or runNext, in the order
 * the service queued them. Broadcasts collect in got through a local receiver, and names() reads
 * them back and clears them.
 */
package com.dalnetor.jheneaiko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Counts every request the server answers and numbers each body with it, so a test can prove
	 * that a cached URL was not fetched again, or tell a second download apart by its content.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * Holds the /slow response after its first bytes until counted down; tearDown counts it down
	 * so no handler thread stays blocked.
	 */
	private final CountDownLatch slow = new CountDownLatch(1);
	/**
	 * Broadcasts in the order they arrive; they are added only when the main looper is idled.
	 */
	private final List<Intent> got = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			got.add(intent);
		}
	};
	private HttpServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The first request for /song.mp3 gets "audio /song.mp3 #1"; a second request for
			// /again.mp3 in a test gets "#2".
			byte[] body = ("audio " + path + " #" + requests.incrementAndGet()).getBytes();
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// Only /missing answers 404, with the same body, to drive the error paths.
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// Writes and flushes four bytes first, so the client is already reading when a
				// /slow response is held.
				out.write(body, 0, 4);
				out.flush();
				if (path.equals("/slow")) {
					// Waits at most 5 seconds and ignores the result, so the response is always
					// completed.
					slow.await(5, TimeUnit.SECONDS);
				}
				out.write(body, 4, body.length - 4);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		server.start();
		IntentFilter filter = new IntentFilter();
		// Lets broadcasts that carry the default category match this filter too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Each action is the prefix plus one of these names; names() strips the prefix back off.
		for (String name : Arrays.asList("DOWNLOADING", "DOWNLOADED", "DELETED", "SAVED", "LOADED",
				"ALREADY_IN_CACHE", "STATUS_CHANGE", "ERROR", "CANCELLED")) {
			filter.addAction("com.dalnetor.jheneaiko.AudioCache.broadcast." + name);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		start();
	}

	@After
	public void tearDown() {
		slow.countDown();
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop(0);
	}

	/** Creates the service and binds to it as a client does. */
	@SuppressWarnings("unchecked")
	private void start() {
		// Only created, not started, and then bound, so the tests call the service's methods
		// directly through the binder's instance.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		cache = ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent(app, AudioCacheService.class))).getService();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Polls up to 500 times, 10 ms apart (about 5 seconds), and idles the main looper on each pass
	 * so that posted work and broadcasts run between checks.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out", i < 500);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Starts the next started service, which must be of the given class, with its intent. */
	private <T extends Service> ServiceController<T> startNext(Class<T> type) {
		// Takes the next queued start intent and checks its class, so a test fails if the service
		// queued its helpers in another order.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildService(type, intent).create().startCommand(0, 1);
	}

	/** Runs the next started (intent) service to its end, as Android would, and returns it. */
	private <T extends Service> T runNext(Class<T> type) throws InterruptedException {
		ServiceController<T> started = startNext(type);
		// An intent service stops itself once its queue is empty; destroying and idling afterwards
		// delivers whatever it broadcast at the end.
		await(() -> shadowOf(started.get()).isStoppedBySelf());
		started.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		return started.get();
	}

	/** The broadcasts got so far, by their last name (STATUS_CHANGE with the status), then forgotten. */
	private List<String> names() {
		List<String> names = new ArrayList<>();
		for (Intent intent : got) {
			String status = intent.getStringExtra(AudioCacheService.EXTRA_STATUS);
			// For example "...AudioCache.broadcast.STATUS_CHANGE" with status QUEUED becomes
			// "STATUS_CHANGE QUEUED"; other actions give their bare last name.
			names.add(intent.getAction().replaceAll(".*\\.", "") + (status != null ? " " + status : ""));
		}
		got.clear();
		return names;
	}

	private Intent last() {
		return got.get(got.size() - 1);
	}

	private boolean inForeground() {
		// Treats the service as in the foreground while the shadow still holds a last foreground
		// notification.
		return shadowOf(cache).getLastForegroundNotification() != null;
	}

	private void switchTo(String filename) throws InterruptedException {
		// Used where only a loader is expected in the queue, as right after the service is
		// created; the broadcasts from the switch are dropped.
		cache.switchCache(filename);
		runNext(AudioCacheLoader.class);
		got.clear();
	}

	private File cached(String url) throws InterruptedException {
		// The download must be accepted; the returned file is at the path the cache records for
		// the URL once the downloader has run.
		assertTrue(cache.download(url));
		runNext(FileDownloader.class);
		return new File(cache.getFilePath(url));
	}

	@Test
	public void cachesAUrlInTheForegroundAndSavesTheCacheAfterTheLastDownload() throws Exception {
		switchTo("first");
		String url = url("/song.mp3");
		assertTrue(cache.download(url));
		// Idling lets the service enter the foreground with the download notification before the
		// downloader runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
		assertTrue(inForeground());
		runNext(FileDownloader.class);

		Intent downloaded = last();
		assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
				"STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), names());
		String path = downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		assertEquals(url, downloaded.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertEquals("audio /song.mp3 #1", new String(Files.readAllBytes(new File(path).toPath())));
		CacheItem item = cache.getItem(url);
		assertTrue(item.downloaded);
		assertEquals(path, item.filePath);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		// Leaves the foreground once its last download has ended.
		assertFalse(inForeground());

		// The finished download queues a saver, which writes "first" into the app's files dir
		// while in the foreground of its own, then stops that foreground.
		AudioCacheSaver saver = runNext(AudioCacheSaver.class);
		assertEquals(Arrays.asList("SAVED"), names());
		assertTrue(app.getFileStreamPath("first").isFile());
		assertEquals(R.id.audio_cache_saver_notification, shadowOf(saver).getLastForegroundNotificationId());
		assertTrue(shadowOf(saver).isForegroundStopped());

		// A cached URL is answered at once: no service is started and the server still counts a
		// single request.
		assertTrue(cache.download(url));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), names());
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(inForeground());
		assertEquals(1, requests.get());
	}

	@Test
	public void downloadItemWithOverwriteDownloadsACachedUrlAgain() throws Exception {
		String url = url("/again.mp3");
		File file = cached(url);
		// With overwrite set, the cached URL is fetched again, and the second body replaces the
		// file at the same path.
		assertTrue(cache.downloadItem(url, true, false, null));
		runNext(FileDownloader.class);
		assertEquals("audio /again.mp3 #2", new String(Files.readAllBytes(file.toPath())));
	}

	@Test
	public void cancellingARunningDownloadLeavesItCancelledAndTheServiceOutOfTheForeground() throws Exception {
		// /slow holds its body, so the download is still running when the cancel comes.
		String url = url("/slow");
		assertTrue(cache.download(url));
		ServiceController<FileDownloader> downloader = startNext(FileDownloader.class);
		await(() -> names().contains("DOWNLOADING"));

		// The cancel starts the downloader again; its intent goes to the running instance as start
		// 2, as Android would deliver it.
		cache.cancelDownload(url);
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
		downloader.destroy();
		// Releases the held response so the stopped download can end and send its own broadcast.
		slow.countDown();
		// the cancel answers at once, the stopped download once more when it ends
		await(() -> got.size() == 2);
		assertEquals(Arrays.asList("STATUS_CHANGE CANCELLED", "STATUS_CHANGE CANCELLED"), names());
		assertEquals(CacheItem.Status.CANCELLED, cache.getItem(url).status);
		assertFalse(cache.getItem(url).downloaded);
		assertFalse(inForeground());
	}

	@Test
	public void deletingACachedFileWorksOfflineAndAnUnknownUrlIsRefused() throws Exception {
		String url = url("/gone.mp3");
		File file = cached(url);
		assertTrue(file.isFile());
		got.clear();
		// With no active network the service refuses a new download and does not enter the
		// foreground.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(cache.download(url("/offline.mp3")));
		assertFalse(inForeground());

		// Deleting needs no network; the file is removed and the DELETED broadcast, which carries
		// its path, arrives later, hence the wait.
		assertTrue(cache.deleteItem(url));
		await(() -> !got.isEmpty() && last().getAction().equals(AudioCacheService.BROADCAST_DELETED));
		assertFalse(file.exists());
		assertEquals(file.getPath(), last().getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertFalse(cache.hasCachedFile(url));
		// A URL the cache does not hold cannot be deleted.
		assertFalse(cache.deleteItem(url("/unknown.mp3")));
	}

	@Test
	public void answersQueriesAndTakesSettingsThroughTheBinder() throws Exception {
		String one = url("/one.mp3");
		String two = url("/two.mp3");
		File file = cached(one);
		// Setting a status on an unknown URL adds an item for it.
		cache.setItemStatus(two, CacheItem.Status.QUEUED);

		assertTrue(cache.containsItem(one) && cache.containsItem(two));
		assertFalse(cache.containsItem(url("/three.mp3")));
		assertTrue(cache.hasCachedFile(one));
		assertFalse(cache.hasCachedFile(two));
		assertEquals(cache.getCacheDirectory(), file.getParent());
		// An item that is not downloaded has an empty path, not null.
		assertEquals("", cache.getFilePath(two));
		assertEquals(CacheItem.Status.QUEUED, cache.getItem(two).status);
		// An unknown URL reads as an item in READY status.
		assertEquals(CacheItem.Status.READY, cache.getItem(url("/three.mp3")).status);

		cache.setItemProgress(two, 40);
		assertEquals(40, cache.getItem(two).progress);
		cache.setItemProgressAndStatus(two, 90, CacheItem.Status.DOWNLOADING);
		assertEquals(90, cache.getItem(two).progress);
		assertEquals(CacheItem.Status.DOWNLOADING, cache.getItem(two).status);
		// Marking an item not downloaded is enough for hasCachedFile to return false, though the
		// file is still there.
		cache.setItemDownloaded(one, false);
		assertFalse(cache.hasCachedFile(one));
	}

	@Test
	public void savesOnlyWhenAskedOrChangedAndLoadsTheCurrentCacheBack() throws Exception {
		// Loading a file that does not exist ends in one ERROR broadcast.
		Intent load = new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "nothing");
		controller.withIntent(load).startCommand(0, 1);
		runNext(AudioCacheLoader.class);
		assertEquals(Arrays.asList("ERROR"), names());

		switchTo("saved");
		String one = url("/one.mp3");
		// Each status set broadcasts a STATUS_CHANGE, but a progress set does not; the expected
		// list holds only two changes.
		cache.setItemStatus(one, CacheItem.Status.CANCELLED);
		cache.setItemProgress(one, 30);
		cache.setItemStatus(url("/two.mp3"), CacheItem.Status.QUEUED);
		controller.withIntent(new Intent(AudioCacheService.ACTION_SAVE_CACHE)).startCommand(0, 2);
		runNext(AudioCacheSaver.class);
		assertEquals(Arrays.asList("STATUS_CHANGE CANCELLED", "STATUS_CHANGE QUEUED", "SAVED"), names());
		assertTrue(app.getFileStreamPath("saved").isFile());
		// Nothing has changed since the last save, so asking to save only if changed starts no
		// saver.
		controller.withIntent(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true)).startCommand(0, 3);
		assertNull(shadowOf(app).getNextStartedService());

		// a new process: only the file is left
		controller.destroy();
		// Drops the map kept under this name, which outlives the service, so the next service has
		// to read the file.
		AudioCacheService.putCacheMap("saved", null);
		start();
		cache.switchCache("saved");
		// The switch leaves the map empty until its loader has run.
		assertFalse(cache.containsItem(one));
		runNext(AudioCacheLoader.class);
		assertEquals(Arrays.asList("LOADED"), names());
		assertEquals(CacheItem.Status.CANCELLED, cache.getItem(one).status);
		assertEquals(30, cache.getItem(one).progress);
		assertEquals(CacheItem.Status.QUEUED, cache.getItem(url("/two.mp3")).status);
	}

	@Test
	public void switchesCachesAndBackAndMergesAnotherCacheOnce() throws Exception {
		String a = url("/a.mp3");
		String b = url("/b.mp3");
		String early = url("/early.mp3");
		// An item set before the first switch is carried into the cache switched to.
		cache.setItemStatus(early, CacheItem.Status.QUEUED);
		switchTo("merge-a");
		assertTrue(cache.containsItem(early));
		cache.setItemStatus(a, CacheItem.Status.QUEUED);
		// Leaving a cache that has changes queues a saver for it first, then a loader for the new
		// one.
		cache.switchCache("merge-b");
		runNext(AudioCacheSaver.class);
		runNext(AudioCacheLoader.class);
		assertFalse(cache.containsItem(a));
		cache.setItemStatus(b, CacheItem.Status.QUEUED);
		// Going back to merge-a needs only a saver, and a is there without a load, so the map for
		// merge-a was kept in memory.
		cache.switchCache("merge-a");
		runNext(AudioCacheSaver.class);
		assertTrue(cache.containsItem(a));
		assertFalse(cache.containsItem(b));
		assertTrue(app.getFileStreamPath("merge-b").isFile());

		got.clear();
		// The merge loads merge-b's items into the current cache, and the file is then deleted
		// later, hence the wait.
		cache.mergeAndDeleteCache("merge-b");
		runNext(AudioCacheLoader.class);
		assertEquals(Arrays.asList("LOADED"), names());
		assertTrue(cache.containsItem(a) && cache.containsItem(b));
		await(() -> !app.getFileStreamPath("merge-b").exists());
		// Once its file is gone, merging the same name again starts nothing.
		cache.mergeAndDeleteCache("merge-b");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void aDownloadForAnotherCacheIsWrittenIntoThatCacheByTheUpdater() throws Exception {
		switchTo("cache-a");
		String url = url("/late.mp3");
		// The download is queued while cache-a is current and runs after the switch to cache-b.
		assertTrue(cache.download(url));
		cache.switchCache("cache-b");
		runNext(FileDownloader.class);
		runNext(AudioCacheSaver.class);
		runNext(AudioCacheLoader.class);
		got.clear();
		// After the saver and loader for the switch, an updater writes the download's result into
		// cache-a's file, not into the current cache.
		AudioCacheUpdater updater = runNext(AudioCacheUpdater.class);

		assertTrue(shadowOf(updater).isForegroundStopped());
		assertTrue(names().contains("DOWNLOADED"));
		assertFalse(inForeground());
		assertFalse(cache.containsItem(url));
		// The cache file holds one Java-serialized AudioCacheMap.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(app.getFileStreamPath("cache-a")))) {
			AudioCacheMap written = (AudioCacheMap) in.readObject();
			assertTrue(written.hasFile(url));
			assertEquals(CacheItem.Status.DOWNLOADED, written.getStatus(url));
		}
	}

	@Test
	public void aDownloadThatFailsAfterASwitchToACacheWithoutItEndsAndCanBeTriedAgain() throws Exception {
		switchTo("failed-a");
		String url = url("/missing");
		assertTrue(cache.download(url));
		// The 404 arrives after the switch to a cache that never held this URL.
		cache.switchCache("failed-b");
		runNext(FileDownloader.class);
		assertFalse(inForeground());
		assertFalse(cache.containsItem(url));

		// The failed download leaves nothing in the way, so the URL can be queued again and is
		// then added to the current cache.
		assertTrue(cache.download(url));
		assertTrue(cache.containsItem(url));
	}

	@Test
	public void aDownloadErrorReachesTheAppWithItsMessageAndUrl() throws Exception {
		String url = url("/missing");
		assertTrue(cache.download(url));
		runNext(FileDownloader.class);
		Intent error = last();
		assertEquals(AudioCacheService.BROADCAST_ERROR, error.getAction());
		assertEquals(url, error.getStringExtra(AudioCacheService.EXTRA_FILE));
		// The message from the 404 response contains its status code.
		assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("404"));
		assertEquals(CacheItem.Status.ERROR, cache.getItem(url).status);
		assertFalse(inForeground());
	}

	@Test
	public void theMapPastItsSizeDropsTheLeastRecentlyUsedEntryAndDeletesItsFile() throws Exception {
		List<String> deleted = new ArrayList<>();
		// A map that holds two entries and reports each removal as URL, file and whether the
		// delete succeeded.
		AudioCacheMap map = new AudioCacheMap(2, (url, file, success) -> deleted.add(url + " " + file + " " + success));
		File dir = Files.createTempDirectory("audio").toFile();
		File one = new File(dir, "one");
		File two = new File(dir, "two");
		for (File file : Arrays.asList(one, two)) {
			assertTrue(file.createNewFile());
			map.setFilePath(file.getName(), file.getPath());
			map.setDownloaded(file.getName(), true);
		}
		// Reading "one" makes it the most recently used, so adding "three" evicts "two".
		map.getItem("one");
		map.setStatus("three", CacheItem.Status.QUEUED);

		// The removal callback comes later, hence the wait.
		await(() -> !deleted.isEmpty());
		assertEquals(Arrays.asList("two " + two.getPath() + " true"), deleted);
		assertFalse(two.exists());
		assertTrue(one.exists());
		assertFalse(map.contains("two"));
		assertTrue(map.contains("one") && map.contains("three"));
	}
}
