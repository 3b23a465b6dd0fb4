/*
 * Runnable that removes the owner activity's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string, for when track details cannot be obtained.
 */
package com.dalnetor.jheneaiko;

import android.widget.Toast;

final class Audioplayer_1590211182_0501c59b43_ShowTrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1590211182_0501c59b43 owner;
	Audioplayer_1590211182_0501c59b43_ShowTrackInfoErrorRunnable(Audioplayer_1590211182_0501c59b43 activity) { owner=activity; }
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
