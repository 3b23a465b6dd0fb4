/*
 * Runs FileDownloader under Robolectric against a local HTTP server, building its intents with raw
 * extra names, and checks the broadcasts, the written files and the requests the server saw. The
 * server sends 3000 seeded random bytes in two writes, first 1000 and then 2000; on /slow paths it
 * waits between them for a semaphore permit. finish runs the service's worker looper until it is
 * empty, then idles the main looper to deliver the broadcasts.
 */
package com.dalnetor.jheneaiko;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	/**
	 * Each extra name and broadcast action of the service is one of these prefixes followed by its
	 * name.
	 */
	private static final String X = "com.dalnetor.jheneaiko.extra.";
	private static final String B = "com.dalnetor.jheneaiko.FileDownloader.broadcast.";
	/**
	 * Filled from Random(1), so the body is the same on every run.
	 */
	private final byte[] body = new byte[3000];
	private final List<Intent> got = new ArrayList<>();
	/**
	 * Kept so tearDown can destroy every service a test started.
	 */
	private final List<ServiceController<FileDownloader>> controllers = new ArrayList<>();
	/**
	 * Starts with no permits, so each /slow request waits up to 5 seconds for a release.
	 */
	private final Semaphore slow = new Semaphore(0);
	private final List<String> requests = new ArrayList<>();
	private final Context context = RuntimeEnvironment.getApplication();
	private final File dir = context.getCacheDir();
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws IOException {
		new Random(1).nextBytes(body);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
			// Only /page answers as HTML, so the list of unacceptable types can refuse it.
			exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
			OutputStream out = exchange.getResponseBody();
			// The first 1000 bytes are flushed before any hold, so a /slow download can send
			// PROGRESS while it waits.
			out.write(body, 0, 1000);
			out.flush();
			try {
				if (path.startsWith("/slow"))
					slow.tryAcquire(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			out.write(body, 1000, 2000);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : asList("DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"))
			filter.addAction(B + action);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				got.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Releases enough permits for any held handler to finish before the server stops.
		slow.release(10);
		controllers.forEach(ServiceController::destroy);
		server.stop(0);
	}

	/**
	 * A null action means a plain download; TO_PATH is left out when to is null.
	 */
	private Intent intent(String action, String url, String to) {
		Intent intent = new Intent(action, null, context, FileDownloader.class);
		intent.putExtra(X + "FROM_URI", url);
		return to == null ? intent : intent.putExtra(X + "TO_PATH", to);
	}

	private FileDownloader start(Intent intent) {
		controllers.add(Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1));
		return controllers.get(controllers.size() - 1).get();
	}

	/** Waits for the service's worker thread to finish, then delivers the broadcasts. */
	private void finish(FileDownloader service) {
		// Reads the worker looper from the service's mServiceLooper field and idles it so that
		// every queued intent is handled.
		shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The latest broadcast with that action, or null if there was none.
	 */
	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : got)
			if (intent.getAction().equals(B + action))
				found = intent;
		return found;
	}

	private void await(String action) throws InterruptedException {
		// Up to 500 tries, 10 ms apart, idling the main looper before each check.
		for (int i = 0; i < 500; i++, Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (last(action) != null)
				return;
		}
		fail("no " + action);
	}

	@Test
	public void downloadsToTheFileOrIntoADirectoryWithProgress() throws IOException {
		File file = new File(dir, "a.mp3");
		// The ACCEPT_HEADER extra is sent as the request's Accept header.
		finish(start(intent(null, base + "/x.mp3", file.getPath()).putExtra(X + "ACCEPT_HEADER", "audio/*")));
		assertEquals(B + "DOWNLOADING", got.get(0).getAction());
		// The last progress reports all 3000 of 3000 bytes.
		assertEquals(3000, last("PROGRESS").getLongExtra(X + "PROGRESS_BYTES", 0));
		assertEquals(3000, last("PROGRESS").getLongExtra(X + "TOTAL_BYTES", 0));
		assertEquals(file.getPath(), got.get(got.size() - 1).getStringExtra(X + "TO_PATH"));
		assertEquals(B + "DOWNLOADED", got.get(got.size() - 1).getAction());
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
		assertEquals(asList("/x.mp3 audio/*"), requests);

		// When TO_PATH is a directory, the file takes the last segment of the URL path, here
		// song.mp3.
		finish(start(intent(null, base + "/dir/song.mp3", dir.getPath())));
		File named = new File(dir, "song.mp3");
		assertEquals(named.getPath(), last("DOWNLOADED").getStringExtra(X + "TO_PATH"));
		assertArrayEquals(body, Files.readAllBytes(named.toPath()));
	}

	@Test
	public void withoutOverwriteAnExistingFileIsReportedUnrequested() throws IOException {
		File file = new File(dir, "old.mp3");
		Files.write(file.toPath(), new byte[] {7});
		// With overwrite off and the file present, no request is made, the file keeps its one byte
		// and a single DOWNLOADED is sent.
		finish(start(intent(null, base + "/x.mp3", file.getPath()).putExtra(X + "OVERWRITE", false)));
		assertEquals(1, got.size());
		assertEquals(file.getPath(), last("DOWNLOADED").getStringExtra(X + "TO_PATH"));
		assertArrayEquals(new byte[] {7}, Files.readAllBytes(file.toPath()));
		assertEquals(0, requests.size());
	}

	@Test
	public void refusedResponsesAndMissingParametersAreErrors() {
		File file = new File(dir, "e.mp3");
		Intent html = intent(null, base + "/page", file.getPath());
		html.putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(asList("text/html")));
		String invalid = context.getString(R.string.error_invalid_parameters);
		// A refused type, a 404, a missing URL and a missing path; only the last two give the
		// invalid-parameters message, and only the first two reach the server.
		List<Intent> intents = asList(html, intent(null, base + "/missing.mp3", file.getPath()),
				intent(null, null, file.getPath()), intent(null, base + "/x.mp3", null));
		for (int i = 0; i < 4; i++) {
			got.clear();
			finish(start(intents.get(i)));
			assertEquals(B + "ERROR", got.get(got.size() - 1).getAction());
			String message = last("ERROR").getStringExtra(X + "ERROR_MESSAGE");
			assertFalse(message.isEmpty());
			assertEquals(i >= 2, message.equals(invalid));
			assertNull(last("DOWNLOADED"));
			assertFalse(file.exists());
		}
		assertEquals(2, requests.size());
	}

	@Test
	public void cancelStopsOnlyTheRunningUrl() throws Exception {
		String cancel = "com.dalnetor.jheneaiko.FileDownloader.action.CANCEL";
		File file = new File(dir, "s.mp3");
		FileDownloader service = start(intent(null, base + "/slow1", file.getPath()));
		await("PROGRESS");
		// A cancel for another URL, given directly as start 2, leaves the running download alone.
		service.onStartCommand(intent(cancel, base + "/other", null), 0, 2);
		slow.release();
		finish(service);
		assertEquals(B + "DOWNLOADED", got.get(got.size() - 1).getAction());
		assertNull(last("CANCELLED"));
		assertNull(last("ERROR"));
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));

		got.clear();
		File cancelled = new File(dir, "c.mp3");
		service = start(intent(null, base + "/slow2", cancelled.getPath()));
		await("PROGRESS");
		// A cancel for the running URL ends it with CANCELLED and leaves no file behind.
		service.onStartCommand(intent(cancel, base + "/slow2", null), 0, 2);
		slow.release();
		finish(service);
		assertEquals(B + "CANCELLED", got.get(got.size() - 1).getAction());
		assertNull(last("DOWNLOADED"));
		assertFalse(cancelled.exists());
	}
}
