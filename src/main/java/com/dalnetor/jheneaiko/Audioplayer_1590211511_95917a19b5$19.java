package com.dalnetor.jheneaiko;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and tells the user track info could not be fetched.
 */
final class Audioplayer_1590211511_95917a19b5$19
	implements Runnable
{
	final Audioplayer_1590211511_95917a19b5 audioplayer;

	Audioplayer_1590211511_95917a19b5$19(Audioplayer_1590211511_95917a19b5 activity)
	{
		audioplayer = activity;
	}

	@Override
	public final void run()
	{
		audioplayer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
	}
}
