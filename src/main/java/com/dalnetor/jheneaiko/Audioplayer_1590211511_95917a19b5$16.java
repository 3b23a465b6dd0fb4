package com.dalnetor.jheneaiko;

/**
 * Media callback that forwards the result for one audio item to the activity.
 */
final class Audioplayer_1590211511_95917a19b5$16
	implements MediaCallbacks.Listener
{
	final Audioplayer_1590211511_95917a19b5 audioplayer;
	final AudioItem item;

	Audioplayer_1590211511_95917a19b5$16(Audioplayer_1590211511_95917a19b5 activity, AudioItem audioitem)
	{
		audioplayer = activity;
		item = audioitem;
	}

	@Override
	public final void onResult(MediaResult mediaresult)
	{
		Audioplayer_1590211511_95917a19b5.access$3300(audioplayer, item, mediaresult);
	}

	@Override
	public final void onStatus(String s, int i)
	{
		// Only codes -3 and -1 store the message as mediaError; other status codes are ignored.
		if(i == -3 || i == -1)
		{
			audioplayer.mediaError = s;
		}
	}
}
