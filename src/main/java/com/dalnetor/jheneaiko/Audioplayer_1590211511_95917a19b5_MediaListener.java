/*
 * Passes media callbacks for one audio item back to the player. Each result goes to
 * handleMediaResult with the item captured at construction, and only some status messages are
 * kept, in the player's mediaError field.
 */
package com.dalnetor.jheneaiko;

final class Audioplayer_1590211511_95917a19b5_MediaListener
	implements MediaCallbacks.Listener
{
	final Audioplayer_1590211511_95917a19b5 audioplayer;
	final AudioItem item;

	Audioplayer_1590211511_95917a19b5_MediaListener(Audioplayer_1590211511_95917a19b5 activity, AudioItem audioitem)
	{
		audioplayer = activity;
		item = audioitem;
	}

	@Override
	public final void onResult(MediaResult mediaresult)
	{
		audioplayer.handleMediaResult(item, mediaresult);
	}

	@Override
	public final void onStatus(String s, int i)
	{
		// Only NO_METADATA and CANNOT_OPEN store the message as mediaError; other codes are ignored.
		if(i == MediaResult.NO_METADATA || i == MediaResult.CANNOT_OPEN)
		{
			audioplayer.mediaError = s;
		}
	}
}
