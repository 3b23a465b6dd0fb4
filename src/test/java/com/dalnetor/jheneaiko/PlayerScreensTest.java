/*
 * Runs each of three player activities under Robolectric, one parameter row per screen. Each test
 * checks that the screen lists the playlist titles from resources, first building the playlist and
 * then loading it on a later start. It also checks that tapping a track shows progress dialog 3
 * while the metadata is read on a paused background executor, then info dialog 2.
 * ShadowMediaMetadataRetriever supplies the metadata or an exception, keyed by the track's file
 * path. Every controller a test starts is kept so @After can tear it down.
 */
package com.dalnetor.jheneaiko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each player screen as Android runs it: its playlist listed, and a track's info on a tap. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreensTest {
	/** Dialog 2's text for the first track with metadata, and without; %1$s title, %2$s description, %3$s type. */
	@Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// Each row holds the activity class, the name of the field where that screen keeps its
		// status message, the expected info text with metadata, and the text without. The second
		// screen expects the same title-and-type text in both cases.
		return Arrays.asList(new Object[][] {
				{Audioplayer_1590210883_d99fc43e45.class, "lastMetadataError",
						"Title: %1$s\nArtist: Nina\nAlbum: Dawn\nGenre: Jazz\nDescription: %2$s", "Title: %1$s\nDescription: %2$s"},
				{Audioplayer_1590211182_0501c59b43.class, "lastMediaMessage", "Title: %1$s\nType: %3$s", "Title: %1$s\nType: %3$s"},
				{Audioplayer_1590211511_95917a19b5.class, "mediaError",
						"Title: %1$s\nArtist: Nina\nAlbum: Dawn\nYear: 1961\nGenre: Jazz\nDescription: %2$s", "Title: %1$s\nDescription: %2$s"}});
	}

	private final Class<? extends PlayerActivity> screen;
	/**
	 * This field is read by reflection in statusMessage, because each screen names it differently.
	 */
	private final String statusField;
	private final String infoText;
	private final String noInfoText;
	/**
	 * Controllers are recorded as they are built, so destroyScreens reaches all of them even after
	 * a failed assertion.
	 */
	private final List<ActivityController<? extends PlayerActivity>> started = new ArrayList<>();

	public PlayerScreensTest(Class<? extends PlayerActivity> screen, String statusField, String infoText, String noInfoText) {
		this.screen = screen;
		this.statusField = statusField;
		this.infoText = infoText;
		this.noInfoText = noInfoText;
	}

	private static String[] array(int id) {
		return RuntimeEnvironment.getApplication().getResources().getStringArray(id);
	}

	/**
	 * Fills the placeholders from track 0's resources, so "Title: %1$s\nType: %3$s" becomes the
	 * first title and the first track type.
	 */
	private String firstTrack(String text) {
		return String.format(text, array(R.array.playlist_titles)[0], array(R.array.playlist_descriptions)[0],
				array(R.array.playlist_track_types)[0]);
	}

	/**
	 * Metadata and exceptions are registered under the track's entry in playlist_files.
	 */
	private static DataSource file(int track) {
		return DataSource.toDataSource(array(R.array.playlist_files)[track]);
	}

	/**
	 * Adds artist, album, genre and year to the track. Screens whose expected text has no Year
	 * line leave the year unused.
	 */
	private static void addMetadata(int track) {
		ShadowMediaMetadataRetriever.addMetadata(file(track), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nina");
		ShadowMediaMetadataRetriever.addMetadata(file(track), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
		ShadowMediaMetadataRetriever.addMetadata(file(track), MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
		ShadowMediaMetadataRetriever.addMetadata(file(track), MediaMetadataRetriever.METADATA_KEY_YEAR, "1961");
	}

	/**
	 * setup() creates, starts and resumes the activity. The services it started are then run
	 * before the newest activity is returned.
	 */
	private PlayerActivity start() throws Exception {
		started.add(Robolectric.buildActivity(screen).setup());
		PlayerStart.runStartedServices();
		return started.get(started.size() - 1).get();
	}

	@After
	public void destroyScreens() {
		for (ActivityController<?> screen : started)
			screen.pause().stop().destroy();
	}

	/** Taps a track: dialog 3 shows while its metadata is read and goes after; returns dialog 2, if shown. */
	private static Dialog tap(PlayerActivity activity, int track) {
		// Background work goes to a paused executor, so the progress dialog can be checked before
		// the read runs. runAll then does the read, and idling the main looper delivers its
		// result.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		// Position and id are both the track index. No row view is passed.
		PlayerStart.trackList(activity).performItemClick(null, track, track);
		assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
		assertTrue(shadowOf(activity).getDialogById(3).isShowing());
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getDialogById(3));
		// This is null when the read failed and no info dialog was created.
		return shadowOf(activity).getDialogById(2);
	}

	private static String trackInfo(Dialog dialog) {
		assertTrue(dialog.isShowing());
		// The dialog is cast to AlertDialog so its shadow can return the message text. The dialog
		// must be showing first.
		return shadowOf((AlertDialog) dialog).getMessage().toString();
	}

	private String statusMessage(PlayerActivity activity) throws Exception {
		// getDeclaredField only sees fields declared in the screen class itself. Because no
		// setAccessible call is made, the field must be accessible from this package.
		return (String) screen.getDeclaredField(statusField).get(activity);
	}

	@Test
	public void listsThePlaylistsTracksBuiltThenLoaded() throws Exception {
		List<String> titles = Arrays.asList(array(R.array.playlist_titles));
		started.add(Robolectric.buildActivity(screen).setup());
		List<String> actions = PlayerStart.runStartedServices();
		// The first start runs two services, and the second one's action ends with
		// ".action.EXPAND".
		assertTrue(actions.size() == 2 && actions.get(1).endsWith(".action.EXPAND"));
		assertEquals(titles, PlayerStart.listedTitles(started.get(0).get()));

		// the next start loads the saved playlist
		started.remove(0).pause().stop().destroy();
		started.add(Robolectric.buildActivity(screen).setup());
		// Only one service runs now: the saved playlist is loaded without being expanded again.
		assertEquals(1, PlayerStart.runStartedServices().size());
		assertEquals(titles, PlayerStart.listedTitles(started.get(0).get()));
	}

	@Test
	public void showsTheInfoOfATrackWithMetadata() throws Exception {
		PlayerActivity activity = start();
		addMetadata(0);

		Dialog info = tap(activity, 0);
		assertEquals(firstTrack(infoText), trackInfo(info));
		// The info dialog's window takes its animations from the TrackInfoAnimation style.
		assertEquals(R.style.TrackInfoAnimation, info.getWindow().getAttributes().windowAnimations);
	}

	@Test
	public void showsTitleAndDescriptionOnlyForATrackWithoutMetadata() throws Exception {
		PlayerActivity activity = start();
		// Track 1 with metadata is read and dismissed first. Track 0, which has none, must then
		// show only its own title and description, and the status message must name track 0's
		// file.
		addMetadata(1);
		tap(activity, 1).dismiss();

		assertEquals(firstTrack(noInfoText), trackInfo(tap(activity, 0)));
		assertTrue(statusMessage(activity).contains(array(R.array.playlist_files)[0]));
	}

	@Test
	public void toastsAndKeepsTheMessageWhenATrackCannotBeRead() throws Exception {
		PlayerActivity activity = start();
		// Reading track 0 throws, so no info dialog appears. A toast shows the failure string, and
		// the status field keeps the exception's message.
		ShadowMediaMetadataRetriever.addException(file(0), new IllegalArgumentException("unreadable"));

		assertNull(tap(activity, 0));
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertTrue(statusMessage(activity).contains("unreadable"));
	}
}
