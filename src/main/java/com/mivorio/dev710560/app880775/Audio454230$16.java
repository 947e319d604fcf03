package com.mivorio.dev710560.app880775;

final class Audio454230$16 implements MetadataFetchTask.ResultListener
{
	final Audio454230 outer;
	final AudioItem item;

	Audio454230$16(Audio454230 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata result)
	{
		this.outer.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only codes -3 and -1 record the url as lastFailedUrl, and other errors are ignored.
		if (code == MetadataFetchTask.NOT_A_STATUS_LINE || code == MetadataFetchTask.NOT_A_STATUS_PAGE)
		{
			this.outer.lastFailedUrl = url;
		}
	}
}
