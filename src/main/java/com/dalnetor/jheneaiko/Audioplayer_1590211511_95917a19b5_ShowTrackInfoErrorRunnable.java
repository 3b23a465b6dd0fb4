/*
 * Reports a failed track-info lookup on the player by removing dialog 3 and showing a long toast
 * with the unable_to_get_track_info text.
 */
package com.dalnetor.jheneaiko;

import android.widget.Toast;

final class Audioplayer_1590211511_95917a19b5_ShowTrackInfoErrorRunnable
	implements Runnable
{
	final Audioplayer_1590211511_95917a19b5 audioplayer;

	Audioplayer_1590211511_95917a19b5_ShowTrackInfoErrorRunnable(Audioplayer_1590211511_95917a19b5 activity)
	{
		audioplayer = activity;
	}

	@Override
	public final void run()
	{
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
