package com.dalnetor.jheneaiko;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
final class Audioplayer_1590210883_d99fc43e45$19 implements Runnable {
    final Audioplayer_1590210883_d99fc43e45 owner;

    Audioplayer_1590210883_d99fc43e45$19(Audioplayer_1590210883_d99fc43e45 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The duration argument 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
