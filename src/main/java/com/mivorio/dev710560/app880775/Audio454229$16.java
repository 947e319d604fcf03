/*
 * Passes a successful lookup, together with its AudioItem, to the owner's showTrackInfo; on error
 * it records the URL in lastFailedUrl only for the two NOT_A_STATUS codes and ignores every other
 * code.
 */
package com.mivorio.dev710560.app880775;

// Receives the result of a track metadata lookup for the Audio454229 activity.
final class Audio454229$16 implements MetadataFetchTask.ResultListener
{
	final Audio454229 owner;
	final AudioItem item;

	Audio454229$16(Audio454229 owner, AudioItem audioItem)
	{
		this.owner = owner;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackMetadata trackInfo)
	{
		owner.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String url, int errCode)
	{
		if((errCode == MetadataFetchTask.NOT_A_STATUS_LINE) || (errCode == MetadataFetchTask.NOT_A_STATUS_PAGE))
		{
			owner.lastFailedUrl = url;
		}
	}
}
