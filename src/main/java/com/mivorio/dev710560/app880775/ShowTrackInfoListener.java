/*
 * Receives the result of a metadata fetch for one audio item. A result opens that item's track
 * info on the owner, and a status-line or status-page error records the URL as the owner's last
 * failed one.
 */
package com.mivorio.dev710560.app880775;

final class ShowTrackInfoListener implements MetadataFetchTask.ResultListener
{
    ShowTrackInfoListener(Audio454224 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    final Audio454224 owner;
    final AudioItem item;

    @Override
    public final void onError(String url, int errorType)
    {
        if (errorType == MetadataFetchTask.NOT_A_STATUS_LINE ||
            errorType == MetadataFetchTask.NOT_A_STATUS_PAGE)
        {
            owner.lastFailedUrl = url;
        }
    }

    @Override
    public final void onResult(TrackMetadata metadata)
    {
        owner.showTrackInfo(item, metadata);
    }
}
