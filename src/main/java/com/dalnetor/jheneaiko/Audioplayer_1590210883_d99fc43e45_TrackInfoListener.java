/*
 * Takes track details looked up for one audio item, loads them into the owner and shows dialog 2.
 * Title and description always come from the item. Artist, album and genre come from the lookup
 * when it returns one.
 */
package com.dalnetor.jheneaiko;

final class Audioplayer_1590210883_d99fc43e45_TrackInfoListener implements TrackInfoCallback {
    final Audioplayer_1590210883_d99fc43e45 owner;
    final AudioItem item;

    Audioplayer_1590210883_d99fc43e45_TrackInfoListener(Audioplayer_1590210883_d99fc43e45 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.cleanUp();
        this.owner.trackTitle = this.item.title;
        // A null result blanks artist, album and genre, so values from an earlier track do not
        // carry over.
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackGenre = trackInfo.genre;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackGenre = "";
        }
        this.owner.trackComment = "";
        this.owner.trackDescription = this.item.description;
        this.owner.setDisplayFields();
        this.owner.trackInfoShown = true;
        // Unlike in ShowTrackInfoRunnable, the animation is queued here after the fields are
        // filled.
        this.owner.enqueueAnimation();
        this.owner.showDialog(2);
    }
}
