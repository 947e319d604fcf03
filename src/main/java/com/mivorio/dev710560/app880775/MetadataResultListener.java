/*
 * Passes fetched metadata to the activity for display; on error it only records the URL, and only
 * for the two status-format error codes.
 */
package com.mivorio.dev710560.app880775;

final class MetadataResultListener implements MetadataFetchTask.ResultListener {
    final private Audio454217 activity;
    final private AudioItem item;

    MetadataResultListener(Audio454217 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Other error codes leave lastFailedUrl unchanged.
        if (code == MetadataFetchTask.NOT_A_STATUS_LINE || code == MetadataFetchTask.NOT_A_STATUS_PAGE) {
            activity.lastFailedUrl = url;
        }
    }
}
