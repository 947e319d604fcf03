package com.mivorio.dev710560.app880775;

/**
 * Forwards metadata-loader results for one captured item to the enclosing activity.
 */
final class Audio454209$16 implements MetadataFetchTask.ResultListener {
    final Audio454209 this$0;
    final AudioItem val$item;

    Audio454209$16(Audio454209 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata md) {
        this.this$0.showTrackInfo(this.val$item, md);
    }

    @Override
    public final void onError(String html, int reason) {
        // Only reasons -3 and -1 keep the HTML string in lastBadHtml. Other failures are dropped
        // without any action.
        if (reason == -3 || reason == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
