package com.mivorio.dev710560.app880775;

// Get Metadata
final class Audio454218$16 implements com.mivorio.dev710560.app880775.MetadataFetchTask.ResultListener
{
	final Audio454218 activity;
	final com.mivorio.dev710560.app880775.AudioItem audioItem;

	Audio454218$16(Audio454218 audio, AudioItem item)
	{
		activity = audio;
		audioItem = item;
	}

	@Override
	public final void onResult(com.mivorio.dev710560.app880775.TrackMetadata metadata)
	{
		// Passes the metadata, along with the item captured at construction, to the outer
		// activity.
		activity.showTrackInfo(audioItem, metadata);
	}

	@Override
	public final void onError(String url, int aStatus)
	{
		switch (aStatus)
		{
		// Only these two statuses keep the error text in lastFailedUrl, and the others are ignored.
		case MetadataFetchTask.NOT_A_STATUS_LINE:
		case MetadataFetchTask.NOT_A_STATUS_PAGE:
			activity.lastFailedUrl = url;
			break;
		default:
			break;
		}
	}
}
