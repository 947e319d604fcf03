package com.mivorio.dev710560.app880775;

/**
 * Forwards metadata-loader results for one captured item to the enclosing activity.
 */
final class Audio454207$16 implements MetadataFetchTask.ResultListener {
    final Audio454207 activity;
    final AudioItem item;

    Audio454207$16(Audio454207 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata md) {
        this.activity.onTrackInfoLoaded(this.item, md);
    }

    @Override
    public final void onError(String url, int failureReason) {
        // Only failure reasons -3 and -1 keep the URL in lastFailedUrl. Other failures are dropped
        // without any action.
        if (failureReason == MetadataFetchTask.NOT_A_STATUS_LINE || failureReason == MetadataFetchTask.NOT_A_STATUS_PAGE) {
            this.activity.lastFailedUrl = url;
        }
    }
}
