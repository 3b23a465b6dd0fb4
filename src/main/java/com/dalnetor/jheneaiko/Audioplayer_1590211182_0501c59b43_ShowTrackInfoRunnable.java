/*
 * Runnable that fills the owner's current-track fields from an AudioItem alone, leaving id,
 * description and URLs empty, then refreshes the display fields and shows dialog 2.
 */
package com.dalnetor.jheneaiko;

final class Audioplayer_1590211182_0501c59b43_ShowTrackInfoRunnable implements Runnable {
	final Audioplayer_1590211182_0501c59b43 owner;
	final AudioItem item;
	
	Audioplayer_1590211182_0501c59b43_ShowTrackInfoRunnable(Audioplayer_1590211182_0501c59b43 activity, AudioItem audioItem) { 
		owner=activity; 
		item=audioItem; 
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.cleanUp();
		owner.enqueueAnimation();
		// Only title and type come from the item; the other fields are set to empty strings so
		// nothing left over from an earlier track is shown.
		owner.currentTrackTitle = item.title;
		owner.currentTrackId = "";
		owner.currentTrackDescription = "";
		owner.currentTrackDescriptionUrl = "";
		owner.currentTrackPlayCountUrl = "";
		owner.currentTrackType = item.type;
		owner.setDisplayFieldsWithTrackTypeAndInfo();
		owner.isTrackInfoVisible = true;
		owner.showDialog(2);
	}
}
