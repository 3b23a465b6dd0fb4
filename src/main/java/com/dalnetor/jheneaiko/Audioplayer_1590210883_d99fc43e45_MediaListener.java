/*
 * Passes media callbacks for one audio item back to the player that created it. Results go to
 * handleMediaResult together with that item, and for two status codes the message is stored in the
 * owner's lastMetadataError.
 */
package com.dalnetor.jheneaiko;

final class Audioplayer_1590210883_d99fc43e45_MediaListener implements MediaCallbacks.Listener {
    final Audioplayer_1590210883_d99fc43e45 owner;
    final AudioItem item;

    Audioplayer_1590210883_d99fc43e45_MediaListener(Audioplayer_1590210883_d99fc43e45 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onResult(MediaResult mediaResult) {
        // The item is the one captured at construction, so the owner can match a result to its
        // request.
        this.owner.handleMediaResult(this.item, mediaResult);
    }

    @Override
    public final void onStatus(String str, int rc) {
        // Only NO_METADATA and CANNOT_OPEN are recorded; other codes are ignored without any report.
        if (rc == MediaResult.NO_METADATA || rc == MediaResult.CANNOT_OPEN) {
            this.owner.lastMetadataError = str;
        }
    }
}
