/*
 * Relays a metadata fetch for one audio item back to the activity, where a result goes to
 * showTrackInfo along with that item.
 */
package com.mivorio.dev710560.app880775;

final class Audio454232$16 implements MetadataFetchTask.ResultListener
{
	Audio454232$16(Audio454232 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}


	final AudioItem item;
	final Audio454232 activity;
	
	@Override
	public void onResult(TrackMetadata md)
	{
		activity.showTrackInfo(item, md);
	}

	@Override
	public void onError(String url, int code)
	{
		// Only these two error codes store the URL in lastFailedUrl; any other code is ignored.
		if (code == MetadataFetchTask.NOT_A_STATUS_LINE || code == MetadataFetchTask.NOT_A_STATUS_PAGE)
		{
			activity.lastFailedUrl = url;
		}
	}
}
