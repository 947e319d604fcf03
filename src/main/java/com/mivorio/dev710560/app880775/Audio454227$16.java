/*
 * Listens for a metadata fetch about one audio item: a result goes to the activity's showTrackInfo
 * together with that item, and an error of either status-line type records the failed URL on the
 * activity, while any other error is ignored.
 */
package com.mivorio.dev710560.app880775;

final class Audio454227$16 implements MetadataFetchTask.ResultListener {

    final AudioItem item;

    final Audio454227 activity;

    Audio454227$16(Audio454227 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int errorType) {
        // Only these error types keep the received response
        switch (errorType) {
            case MetadataFetchTask.NOT_A_STATUS_LINE:
            case MetadataFetchTask.NOT_A_STATUS_PAGE:
                this.activity.lastFailedUrl = url;
                return;
            default:
                return;
        }
    }
}
