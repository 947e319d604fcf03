/*
 * Passes the result of a metadata fetch for one audio item back to the owning Audio454220 object.
 */
package com.mivorio.dev710560.app880775;

final class Audio454220$16 implements MetadataFetchTask.ResultListener {
	final Audio454220 audio;
	final AudioItem item;
	
	Audio454220$16(Audio454220 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata trackMetadata)
	{
		audio.showTrackInfo(item, trackMetadata);
	}
	
	@Override
	public final void onError(String url, int errorCode)
	{
		// Only these two error codes record the failed URL; any other code is ignored and nothing
		// is shown.
		if (errorCode == MetadataFetchTask.NOT_A_STATUS_LINE ||
			errorCode == MetadataFetchTask.NOT_A_STATUS_PAGE)
		{
			audio.lastFailedUrl = url;
		}
	}
}
