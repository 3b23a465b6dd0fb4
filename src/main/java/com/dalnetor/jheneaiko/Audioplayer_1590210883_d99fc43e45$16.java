package com.dalnetor.jheneaiko;

/**
 * Metadata callback bound to one audio item; forwards results to the owner.
 */
final class Audioplayer_1590210883_d99fc43e45$16 implements MediaCallbacks.Listener {
    final Audioplayer_1590210883_d99fc43e45 owner;
    final AudioItem item;

    Audioplayer_1590210883_d99fc43e45$16(Audioplayer_1590210883_d99fc43e45 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onResult(MediaResult mediaResult) {
        Audioplayer_1590210883_d99fc43e45.access$3300(this.owner, this.item, mediaResult);
    }

    @Override
    public final void onStatus(String str, int rc) {
        // Only error codes -3 and -1 are recorded; other codes are ignored without any report.
        if (rc == -3 || rc == -1) {
            this.owner.lastMetadataError = str;
        }
    }
}
