package com.mivorio.dev710560.app880775;

/**
 * Forwards metadata-loader results for one captured item to the enclosing activity.
 */
final class Audio454207$16 implements MetadataFetchTask.ResultListener {
    final Audio454207 this$0;
    final AudioItem val$item;

    Audio454207$16(Audio454207 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata md) {
        this.this$0.onTrackInfoLoaded(this.val$item, md);
    }

    @Override
    public final void onError(String url, int failureReason) {
        // Only failure reasons -3 and -1 keep the URL in lastBadHtml. Other failures are dropped
        // without any action.
        if (failureReason == -3 || failureReason == -1) {
            this.this$0.lastBadHtml = url;
        }
    }
}
