package com.mivorio.dev710560.app880775;

// Receives the results of a track metadata request
final class TrackResultCallback implements MetadataFetchTask.ResultListener {
    final Audio454233 owner;
    final AudioItem item;

    TrackResultCallback(Audio454233 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    /**
     * Passes the metadata to the owner unchanged.
     */
    @Override
    public final void onResult(final TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 store the url in lastFailedUrl. Every other code is ignored.
        switch (code) {
            case MetadataFetchTask.NOT_A_STATUS_LINE:
            case MetadataFetchTask.NOT_A_STATUS_PAGE:
                owner.lastFailedUrl = url;
                break;
            default:
                break;
        }
    }
}
