package com.dalnetor.jheneaiko;

final class Audioplayer_1590211182_0501c59b43_MediaListener implements MediaCallbacks.Listener {
	final Audioplayer_1590211182_0501c59b43 owner;
	final AudioItem item;
	Audioplayer_1590211182_0501c59b43_MediaListener(Audioplayer_1590211182_0501c59b43 activity, AudioItem audioItem) { owner=activity; item=audioItem; }

	@Override
	public final void onResult(MediaResult result) { owner.handleMediaResult(item, result); }

	@Override
	public final void onStatus(String s, final int n) {
		// Only NO_METADATA and CANNOT_OPEN keep their message for the owner; other codes are dropped.
		if (n==MediaResult.NO_METADATA || n==MediaResult.CANNOT_OPEN) owner.lastMediaMessage = s;
	}
}
