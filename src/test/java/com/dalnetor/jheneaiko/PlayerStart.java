/*
 * Launches the app's activity under Robolectric and prints the titles its list shows. Its static
 * helpers are shared with other tests. runStartedServices drains the IntentServices the activity
 * started, running each one synchronously and idling the main looper in between. That way, results
 * are in place before trackList and listedTitles read the ListView.
 */
package com.dalnetor.jheneaiko;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app's launcher activity (or -Dactivity=NAME) under Robolectric as Android does and
 * prints the tracks its screen lists: mvn -B -q test -Dtest=PlayerStart
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// With -Dactivity=NAME, the launch intent is pointed at that class in the app's package
		// instead.
		if (System.getProperty("activity") != null)
			intent.setClassName(context, context.getPackageName() + "." + System.getProperty("activity"));
		Activity activity = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		runStartedServices();
		System.out.println(activity.getLocalClassName() + " lists:");
		for (String title : listedTitles(activity))
			System.out.println("  " + title);
	}

	/** Runs each IntentService the app starts, in order, and the main looper; returns their actions. */
	static List<String> runStartedServices() throws Exception {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		List<String> actions = new ArrayList<>();
		// Idling first lets work posted during setup run, including any service starts, before the
		// queue is checked.
		shadowOf(Looper.getMainLooper()).idle();
		// The queue is checked again after each idle, so services started while an earlier one ran
		// are run too. The loop ends when none is waiting.
		for (Intent service; (service = app.getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			actions.add(service.getAction());
			// onHandleIntent runs here on the test thread, between onCreate and onDestroy.
			Robolectric.buildIntentService(Class.forName(service.getComponent().getClassName())
					.asSubclass(IntentService.class), service).create().handleIntent().destroy();
		}
		return actions;
	}

	static ListView trackList(Activity activity) {
		// The activity's content view must hold a ListView as its first child, or this cast fails.
		return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	static List<String> listedTitles(Activity activity) {
		List<String> titles = new ArrayList<>();
		// Each item is cast to String, so the adapter has to hold the titles themselves.
		for (int i = 0; i < trackList(activity).getCount(); i++)
			titles.add((String) trackList(activity).getItemAtPosition(i));
		return titles;
	}
}
