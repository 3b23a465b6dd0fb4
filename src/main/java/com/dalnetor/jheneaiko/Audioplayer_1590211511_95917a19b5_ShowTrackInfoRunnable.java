/*
 * Shows track info using only the item's own title and description. Artist, album, year and genre
 * are blanked, the display fields are set, the info is flagged as shown, and dialog 2 is opened
 * after dialog 3 is removed.
 */
package com.dalnetor.jheneaiko;

final class Audioplayer_1590211511_95917a19b5_ShowTrackInfoRunnable
	implements Runnable
{
	final Audioplayer_1590211511_95917a19b5 audioplayer;
	final AudioItem item;

	Audioplayer_1590211511_95917a19b5_ShowTrackInfoRunnable(Audioplayer_1590211511_95917a19b5 activity, AudioItem audioitem)
	{
		audioplayer = activity;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		audioplayer.removeDialog(3);
		audioplayer.cleanUp();
		audioplayer.enqueueAnimation();
		audioplayer.infoTitle = item.title;
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoYear = "";
		audioplayer.infoGenre = "";
		audioplayer.infoDescription = item.description;
		audioplayer.setDisplayFields();
		audioplayer.showTrackInfo = true;
		audioplayer.showDialog(2);
	}
}
