/*
 * Receives looked-up track info for one item and shows it on the player. Title and description
 * come from the item; artist, album, year and genre come from the TrackInfo, or are blank when it
 * is null. Dialog 3 is removed first, and dialog 2 is opened last, after the display fields are
 * set and the animation is queued.
 */
package com.dalnetor.jheneaiko;

final class Audioplayer_1590211511_95917a19b5_TrackInfoListener
	implements TrackInfoCallback
{
	final Audioplayer_1590211511_95917a19b5 audioplayer;
	final AudioItem item;

	Audioplayer_1590211511_95917a19b5_TrackInfoListener(Audioplayer_1590211511_95917a19b5 activity, AudioItem audioitem)
	{
		audioplayer = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		audioplayer.removeDialog(3);
		audioplayer.cleanUp();
		audioplayer.infoTitle = item.title;
		if(trackinfo != null)
		{
			audioplayer.infoArtist = trackinfo.artist;
			audioplayer.infoAlbum = trackinfo.album;
			audioplayer.infoYear = trackinfo.year;
			audioplayer.infoGenre = trackinfo.genre;
		} else
		{
			audioplayer.infoArtist = "";
			audioplayer.infoAlbum = "";
			audioplayer.infoYear = "";
			audioplayer.infoGenre = "";
		}
		audioplayer.infoDescription = item.description;
		audioplayer.setDisplayFields();
		audioplayer.showTrackInfo = true;
		audioplayer.enqueueAnimation();
		audioplayer.showDialog(2);
	}
}
