/*
 * Receives one metadata fetch for a single item: a result shows that item's track info, and two
 * specific error codes store the failing url on the shared activity.
 */
package com.mivorio.dev710560.app880775;

final class  Audio454213$16 implements MetadataFetchTask.ResultListener
{
	final Audio454213 audio;
	final AudioItem item;

	Audio454213$16(Audio454213 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

    @Override
    public final void onResult(TrackMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 record the url. Other error codes are ignored.
        if (code == MetadataFetchTask.NOT_A_STATUS_LINE || code == MetadataFetchTask.NOT_A_STATUS_PAGE)
        {
            // Each later matching failure overwrites this url.
            audio.lastFailedUrl = url;
        }
    }

}
