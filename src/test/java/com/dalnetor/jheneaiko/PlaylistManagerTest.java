/*
 * Tests four PlaylistManager IntentService classes, each chosen by its version suffix. The
 * versions name their static methods differently, so call looks a method up by regex and argument
 * count; for example, "(get|read)Status" matches either name. Each run starts an intent through
 * one ServiceController, idles the service's worker looper and then the main looper, and turns the
 * local broadcasts into "ACTION:STATUS" strings. setUp clears the static playlist held by the
 * manager and by AudioService, so no test sees another's playlist.
 */
package com.dalnetor.jheneaiko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The four PlaylistManager versions, started as Android starts them, heard through their local
 * broadcasts and static queries.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Every extra key starts with this fixed text, unlike actions, whose prefix is read from each
	 * version.
	 */
	private static final String EXTRA = "com.dalnetor.jheneaiko.PlaylistManager.extra.";

	@Parameters(name = "{0}")
	public static List<Object[]> versions() {
		// Each value fills the class name Audioplayer_<version>_PlaylistManager.
		return Arrays.asList(new Object[][] {{"1590208966_9a709148a9"}, {"1590210883_d99fc43e45"},
				{"1590211182_0501c59b43"}, {"1590211511_95917a19b5"}});
	}

	private final Class<? extends IntentService> manager;
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The receiver fills this list on the main looper, and run clears it before each intent.
	 */
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			received.add(intent);
		}
	};
	private ServiceController<? extends IntentService> controller;
	private String prefix;
	/**
	 * This is incremented on each run, so every startCommand gets a new start id.
	 */
	private int startId;

	@SuppressWarnings("unchecked")
	public PlaylistManagerTest(String version) throws Exception {
		manager = (Class<? extends IntentService>) Class.forName("com.dalnetor.jheneaiko.Audioplayer_" + version + "_PlaylistManager");
	}

	@Before
	public void setUp() throws Exception {
		// The (Object) cast passes one null argument. A bare null would be taken as the varargs
		// array itself, giving zero arguments, and no setter would match.
		call("set(Current|Loaded)Playlist", (Object) null);
		AudioService.playlist = null;
		// The prefix ends in a separator. queriesFollowTheStoredStatus drops its last character to
		// get the preferences name.
		prefix = (String) call("get(Action)?Prefix");
		IntentFilter filter = new IntentFilter();
		for (String name : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" "))
			filter.addAction(prefix + "broadcast." + name);
		// Adding the default category lets broadcasts that carry it still match this filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		// The service is only created here; each run sends a new command to this same instance.
		controller = Robolectric.buildService(manager).create();
	}

	@After
	public void tearDown() {
		controller.destroy();
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	@Test
	public void expandsSavesAndLoadsBack() throws Exception {
		Playlist source = new Playlist("demo", "Demo");
		// Every public String field the constructor left null gets "the <name>", so the
		// save-and-load round trip covers each of them.
		for (Field field : Playlist.class.getFields())
			if (field.getType() == String.class && field.get(source) == null)
				field.set(source, "the " + field.getName());
		source.currentIndex = 1;
		source.currentPosition = 2000;
		source.shuffled = true;
		source.repeatMode = 2;
		call("set(Current|Loaded)Playlist", source);

		// SAVE_AFTER_EXPANDING makes one EXPAND intent produce two broadcasts, expanded then
		// saved.
		assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", run(expand("list.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
		Playlist expanded = (Playlist) call("get(Current|Loaded)Playlist");
		assertSame(expanded, AudioService.playlist);
		Resources res = context.getResources();
		String[] files = res.getStringArray(R.array.playlist_files);
		String[] titles = res.getStringArray(R.array.playlist_titles);
		String[] descriptions = res.getStringArray(R.array.playlist_descriptions);
		String[] types = res.getStringArray(R.array.playlist_track_types);
		StringBuilder tracks = new StringBuilder();
		for (int i = 0; i < files.length; i++)
			tracks.append('\n').append(files[i]).append('|').append(titles[i]).append('|').append(descriptions[i]).append('|').append(types[i]);
		// Compares the id and title, then describe's track lines after its first newline, each
		// shaped like "\nfile|title|description|type", against the four resource arrays.
		assertEquals("demo Demo" + tracks, expanded.id + " " + expanded.title + describe(expanded).substring(describe(expanded).indexOf('\n')));
		assertEquals(PlaylistStatus.SAVED, call("(get|read)Status", context));

		// With the in-memory playlist cleared, the load intent has to read list.json.
		call("set(Current|Loaded)Playlist", (Object) null);
		assertEquals("PLAYLIST_LOADED", run((Intent) call("createLoadIntent", context, "list.json")));
		Playlist loaded = (Playlist) call("get(Current|Loaded)Playlist");
		assertEquals(describe(expanded), describe(loaded));
		assertSame(loaded, AudioService.playlist);
		assertEquals(PlaylistStatus.FRESH, call("(get|read)Status", context));

		// Sleeping makes the saved file at least 20 ms old. A max age of 10 ms then reports STALE,
		// while 60000 ms still loads.
		Thread.sleep(20);
		assertEquals("PLAYLIST_NOT_LOADED:STALE", run(load("list.json", 10)));
		assertEquals("PLAYLIST_LOADED", run(load("list.json", 60000)));
	}

	@Test
	public void reportsWhatCannotBeDone() throws Exception {
		assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", run(load("missing.json", 0)));
		// An empty filename reports an error rather than NOT_FOUND.
		assertEquals("ERROR:ERROR_LOADING", run(load("", 0)));
		// SAVE runs with no current playlist, because setUp cleared it.
		assertEquals("ERROR:ERROR_SAVING", run(intent("SAVE").putExtra(EXTRA + "FILENAME", "list.json")));
		assertEquals("ERROR:ERROR_EXPANDING", run(expand("")));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, call("(get|read)Status", context));

		call("set(Current|Loaded)Playlist", new Playlist("demo", "Demo"));
		// CANCEL sends no broadcast. The next expand then reports CANCELLED_EXPANDING and leaves
		// AudioService.playlist null.
		assertEquals("", run(intent("CANCEL")));
		assertEquals("ERROR:CANCELLED_EXPANDING", run(expand("")));
		assertNull(AudioService.playlist);
	}

	@Test
	public void queriesFollowTheStoredStatus() throws Exception {
		// With nothing stored, the status is UNKNOWN and both queries are false.
		assertEquals("UNKNOWN false false", queries());
		for (String expected : new String[] {"LOADING true false", "EXPANDING true true", "SAVING false true", "FRESH false false"}) {
			// Writes STATUS straight into the preferences file. The expected values show that
			// LOADING counts as loading only, SAVING as saving only, EXPANDING as both, and FRESH
			// as neither.
			context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).edit()
					.putString("STATUS", expected.split(" ")[0]).commit();
			assertEquals(expected, queries());
		}
	}

	private String queries() throws Exception {
		return call("(get|read)Status", context) + " " + call("isLoadingOrExpanding", context) + " " + call("isSavingOrExpanding", context);
	}

	private Intent intent(String action) {
		return new Intent(prefix + "action." + action, null, context, manager);
	}

	private Intent expand(String filename) {
		return intent("EXPAND").putExtra(EXTRA + "FILENAME", filename)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
	}

	private Intent load(String filename, long maxAgeMillisecs) throws Exception {
		return ((Intent) call("createLoadIntent", context, filename)).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillisecs);
	}

	/** Starts the intent, waits for the service's worker thread, then returns the broadcasts as "ACTION:STATUS ...". */
	private String run(Intent intent) {
		received.clear();
		controller.withIntent(intent).startCommand(0, ++startId);
		// mServiceLooper is the IntentService's worker looper: idling it runs onHandleIntent, and
		// idling the main looper then delivers the local broadcasts.
		shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
		StringBuilder result = new StringBuilder();
		for (Intent broadcast : received) {
			// Strips the prefix and "broadcast.", so an ERROR broadcast whose STATUS is
			// ERROR_SAVING becomes "ERROR:ERROR_SAVING". With no broadcasts, the result is "".
			result.append(' ').append(broadcast.getAction().substring(prefix.length() + "broadcast.".length()));
			if (broadcast.hasExtra(EXTRA + "STATUS"))
				result.append(':').append(broadcast.getStringExtra(EXTRA + "STATUS"));
		}
		return result.toString().trim();
	}

	/** The version's static method whose name matches the pattern. */
	private Object call(String name, Object... args) throws Exception {
		for (Method method : manager.getDeclaredMethods())
			if (method.getName().matches(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				// invoke gets a null receiver, so the matched method must be static. The first
				// match found is used.
				return method.invoke(null, args);
			}
		throw new NoSuchMethodException(name);
	}

	/** The playlist's fields in declaration order, then one line per track. */
	private static String describe(Playlist playlist) throws Exception {
		StringBuilder text = new StringBuilder();
		for (Field field : Playlist.class.getFields())
			if (field.getType() != List.class)
				text.append(field.get(playlist)).append('|');
		for (AudioItem track : playlist.tracks)
			text.append('\n').append(track.file).append('|').append(track.title).append('|').append(track.description).append('|').append(track.type);
		return text.toString();
	}
}
