/*
 * Closes the owner's dialog with id 3 and shows a long toast saying track info could not be
 * obtained; no track fields are changed.
 */
package com.dalnetor.jheneaiko;

import android.widget.Toast;

final class Audioplayer_1590210883_d99fc43e45_ShowTrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1590210883_d99fc43e45 owner;

    Audioplayer_1590210883_d99fc43e45_ShowTrackInfoErrorRunnable(Audioplayer_1590210883_d99fc43e45 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast, as in the other track-info callbacks.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
