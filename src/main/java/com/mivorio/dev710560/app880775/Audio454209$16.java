package com.mivorio.dev710560.app880775;

/**
 * Forwards metadata-loader results for one captured item to the enclosing activity.
 */
final class Audio454209$16 implements MetadataFetchTask.ResultListener {
    final Audio454209 activity;
    final AudioItem item;

    Audio454209$16(Audio454209 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata md) {
        this.activity.showTrackInfo(this.item, md);
    }

    @Override
    public final void onError(String url, int reason) {
        // Only reasons -3 and -1 keep the HTML string in lastFailedUrl. Other failures are dropped
        // without any action.
        if (reason == MetadataFetchTask.NOT_A_STATUS_LINE || reason == MetadataFetchTask.NOT_A_STATUS_PAGE) {
            this.activity.lastFailedUrl = url;
        }
    }
}
