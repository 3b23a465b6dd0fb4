/*
 * Callback that, when track info arrives, removes dialog 3, resets the owner and fills its
 * current-track fields from the item's title and type plus the result's id, description and
 * description URL. It then refreshes the display, marks the info as visible and shows dialog 2.
 */
package com.dalnetor.jheneaiko;

final class Audioplayer_1590211182_0501c59b43_TrackInfoListener implements TrackInfoCallback {
	final Audioplayer_1590211182_0501c59b43 owner;
	final AudioItem item;
	Audioplayer_1590211182_0501c59b43_TrackInfoListener(Audioplayer_1590211182_0501c59b43 activity, AudioItem audioItem) { owner=activity; item=audioItem; }

	@Override
	public final void onTrackInfo(TrackInfo result) {
		owner.removeDialog(3);
		owner.cleanUp();
		owner.currentTrackTitle = item.title;
		// A null result does not stop the dialog: id and description fields fall back to empty
		// strings, so only title and type are shown.
		if (result!=null){
			owner.currentTrackId = result.id;
			owner.currentTrackDescription = result.description;
			owner.currentTrackDescriptionUrl = result.descriptionUrl;
		}else{
			owner.currentTrackId = "";
			owner.currentTrackDescription = "";
			owner.currentTrackDescriptionUrl = "";
		}
		owner.currentTrackPlayCountUrl = "";
		owner.currentTrackType = item.type;
		owner.setDisplayFieldsWithTrackTypeAndInfo();
		owner.isTrackInfoVisible = true;
		owner.enqueueAnimation();
		owner.showDialog(2);
	}

}
