/*
 * Receives the result of a metadata fetch for one captured AudioItem and routes it back to the
 * owning Audio454235: a result is shown together with that item, and some error codes record the
 * url.
 */
package com.mivorio.dev710560.app880775;

final class Audio454235$16
    implements MetadataFetchTask.ResultListener
{

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        // The captured item pairs the metadata with the track it was requested for.
        outer.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 keep the message in lastFailedUrl; every other code is ignored.
        switch (code)
        {
        default:
            return;

        case MetadataFetchTask.NOT_A_STATUS_LINE: 
        case MetadataFetchTask.NOT_A_STATUS_PAGE: 
            outer.lastFailedUrl = url;
            break;
        }
    }

    Audio454235$16(Audio454235 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    final Audio454235 outer;
    final AudioItem item;
}
