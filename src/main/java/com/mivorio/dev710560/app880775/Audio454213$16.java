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
    public final void onError(String reason, int result)
    {
        // Only results -3 and -1 record the reason. Other error codes are ignored.
        if (result == -3 || result == -1)
        {
            audio.lastBadHtml = reason;
        }
    }

}
