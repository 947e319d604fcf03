/*
 * Passes a successful metadata fetch to the activity's showTrackInfo for the item, and on an error
 * records the URL for two specific error codes.
 */
package com.mivorio.dev710560.app880775;

final class AudioItemResolveListener implements MetadataFetchTask.ResultListener
{
    private final Audio454223 audio;
    private final AudioItem item;

    AudioItemResolveListener(Audio454223 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata)
    {
        this.audio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 store the returned text; any other code leaves lastFailedUrl
        // unchanged.
        if ((code != MetadataFetchTask.NOT_A_STATUS_LINE) && (code != MetadataFetchTask.NOT_A_STATUS_PAGE))
            return;
        this.audio.lastFailedUrl = url;
    }
}
