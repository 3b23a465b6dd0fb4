/*
 * Fills the owner's track fields from the audio item alone, then shows dialog 2. Artist, album,
 * genre and comment are set to empty strings, and the animation is queued before the fields
 * change.
 */
package com.dalnetor.jheneaiko;

final class Audioplayer_1590210883_d99fc43e45_ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1590210883_d99fc43e45 owner;
    final AudioItem item;

    Audioplayer_1590210883_d99fc43e45_ShowTrackInfoRunnable(Audioplayer_1590210883_d99fc43e45 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.cleanUp();
        this.owner.enqueueAnimation();
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackGenre = "";
        this.owner.trackComment = "";
        this.owner.trackDescription = this.item.description;
        // Called only after all six track fields have been assigned.
        this.owner.setDisplayFields();
        this.owner.trackInfoShown = true;
        this.owner.showDialog(2);
    }
}
