/*
 * Result listener tied to one Audio454237 and one AudioItem. A metadata reading is passed to
 * showTrackInfo for that item, while an error only ever records the failing url in the owner's
 * lastFailedUrl.
 */
package com.mivorio.dev710560.app880775;

final class Audio454237$16 implements MetadataFetchTask.ResultListener {
    final Audio454237 owner;
    final AudioItem item;


    Audio454237$16(final Audio454237 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata reading) {
        this.owner.showTrackInfo(this.item, reading);
    }

    @Override
    public final void onError(String url, int status) {
        // Only statuses -3 and -1 keep the message in lastFailedUrl. Any other error is dropped
        // here.
        if(status == MetadataFetchTask.NOT_A_STATUS_LINE || status == MetadataFetchTask.NOT_A_STATUS_PAGE) {
            this.owner.lastFailedUrl = url;
        }
    }
}
