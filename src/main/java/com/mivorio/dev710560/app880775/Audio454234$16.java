package com.mivorio.dev710560.app880775;

final class Audio454234$16 implements MetadataFetchTask.ResultListener
{
	final Audio454234 owner;

	Audio454234$16(final Audio454234 owner, final AudioItem item_)
	{ 		this.owner = owner;
			item = item_;
		}
	
	final AudioItem item;

	@Override
	public final void onResult(TrackMetadata itemResult)
	{
		{
			owner.showTrackInfo(item, itemResult);
		}
	}

	@Override
	public final void onError(String url, int code) 
	{ 
  		// Only status codes -3 and -1 keep the html; any other count leaves lastFailedUrl unchanged.
  		if (code == MetadataFetchTask.NOT_A_STATUS_LINE || code == MetadataFetchTask.NOT_A_STATUS_PAGE) { owner.lastFailedUrl = url; }
	}
	
}
